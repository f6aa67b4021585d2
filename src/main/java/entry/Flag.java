/*
 * Wraps a long bit mask and combines it with other Flags, ShowType bits or ClickType bits. Each
 * call returns a new Flag and never changes this one. plus sets bits with OR, and minus leaves
 * clearing to ViewUtilsKt.clearLongFlag.
 */
package entry;

import kotlin.jvm.internal.Intrinsics;

import app.order.ViewUtilsKt;

public final class Flag {
    private final long flag;

    public Flag(long flag) {
        this.flag = flag;
    }

    public final long getFlag() {
        return this.flag;
    }

    public final Flag minus(Flag flag) {
        Intrinsics.checkNotNullParameter(flag, "flag");
        return new Flag(ViewUtilsKt.clearLongFlag(this.flag, flag.flag));
    }

    public final Flag plus(Flag flag) {
        Intrinsics.checkNotNullParameter(flag, "flag");
        return new Flag(this.flag | flag.flag);
    }

    public final Flag minus(ShowType flag) {
        Intrinsics.checkNotNullParameter(flag, "flag");
        return new Flag(ViewUtilsKt.clearLongFlag(this.flag, flag.getFlag()));
    }

    public final Flag plus(ShowType flag) {
        Intrinsics.checkNotNullParameter(flag, "flag");
        return new Flag(this.flag | flag.getFlag());
    }

    public final Flag minus(ClickType flag) {
        Intrinsics.checkNotNullParameter(flag, "flag");
        return new Flag(ViewUtilsKt.clearLongFlag(this.flag, flag.getFlag()));
    }

    public final Flag plus(ClickType flag) {
        Intrinsics.checkNotNullParameter(flag, "flag");
        // For example, new Flag(8).plus(ClickType.PARTNER) yields 520, since 8 | 512 sets both
        // bits. Adding a bit that is already set leaves the mask unchanged.
        return new Flag(this.flag | flag.getFlag());
    }
}
