package app.order;

import l6.Function1;

import m6.Intrinsics;
import m6.Lambda;

final class DdCodeProvider extends Lambda implements Function1 {

    public static final DdCodeProvider INSTANCE = new DdCodeProvider();

    DdCodeProvider() {
        super(1);
    }

    /**
     * Always returns "DD", whatever item it is given.
     */
    public final String getDdCode(final TextJsonItem call) {
        Intrinsics.checkNotNullParameter(call, "$this$call");
        return "DD";
    }

    @Override
    public Object invoke(Object p1) {
        return getDdCode((TextJsonItem) p1);
    }
}
