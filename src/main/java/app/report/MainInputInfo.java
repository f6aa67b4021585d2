/*
 * Pairs a fixed name with a mutable open flag and compares by value: equals and hashCode both use
 * the name and the flag together.
 */
package app.report;

import kotlin.jvm.internal.Intrinsics;

public final class MainInputInfo {
    private final String name;

    private boolean open;

    public MainInputInfo(String name, boolean open) {
        Intrinsics.checkNotNullParameter(name, "name");
        this.name = name;
        this.open = open;
    }

    public final String getName() {
        return this.name;
    }

    public final boolean isOpen() {
        return this.open;
    }

    public final void setOpen(boolean open) {
        this.open = open;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof MainInputInfo)) {
            return false;
        }
        MainInputInfo mainInputInfo = (MainInputInfo)other;
        // Because open takes part in equality, calling setOpen on an instance stored in a
        // hash-based set or map key changes its hash, and later lookups will miss it.
        return (!Intrinsics.areEqual(this.name, mainInputInfo.name)) ? false : ((this.open == mainInputInfo.open));
    }

    public int hashCode() {
        int result = this.name.hashCode();
        result *= 31;
        // For example, the open and closed entries for one name hash to h*31+1 and h*31.
        return result + (this.open ? 1 : 0);
    }

    public String toString() {
        return "MainInputInfo(name=" + this.name + ", open=" + this.open + ')';
    }
}
