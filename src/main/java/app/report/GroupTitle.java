/*
 * Value object for a group heading whose identity is only its title string.
 */
package app.report;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class GroupTitle extends ResourceBase {
    @NotNull
    private final String title;

    @NotNull
    public final String getTitle() {
        return this.title;
    }

    public GroupTitle(@NotNull String title) {
        // The title goes to the base class with null as the second argument.
        super(title, null);
        Intrinsics.checkNotNullParameter(title, "title");
        this.title = title;
    }

    /**
     * Two instances are equal when their titles match, which agrees with hashCode using the
     * title's hash.
     */
    public boolean equals(Object other) {
        if (this != other) {
            if (!(other instanceof GroupTitle)) {
                return false;
            } else {
                return Intrinsics.areEqual(this.title, ((GroupTitle)other).title);
            }
        } else {
            return true;
        }
    }

    public int hashCode() {
        return this.title.hashCode();
    }

    @NotNull
    public String toString() {
        return "GroupTitle(title=" + this.title + ')';
    }
}
