package app.order;

import l6.Function1;

import m6.Intrinsics;
import m6.Lambda;

// Singleton lambda for call
final class OrderTypeCode extends Lambda implements Function1 {
    public static final OrderTypeCode INSTANCE = new OrderTypeCode();
    OrderTypeCode() {
        super(1);
    }

    @Override
    public Object invoke(Object p1) {
        return getCode((CallContext) p1);
    }

    /**
     * Always returns "DD" whatever the context holds, but the context must still be non-null.
     */
    public final String getCode(CallContext $this$call) {
        Intrinsics.checkNotNullParameter($this$call, "$this$call");
        return "DD";
    }
}
