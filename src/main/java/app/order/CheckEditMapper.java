package app.order;

import l6.Function2;

import m6.Intrinsics;
import m6.Lambda;

final class CheckEditMapper extends Lambda implements Function2 {
    final OrderSubmitTask orderSubmitTask;

    CheckEditMapper(OrderSubmitTask orderSubmitTask) {
        super(2);
        this.orderSubmitTask = orderSubmitTask;
    }

    /**
     * While getAccountId() is 0 the value is forced to 0. Otherwise it passes through unchanged.
     */
    public final Long invoke2(long l, FieldContext context) {
        Intrinsics.checkNotNullParameter(context, "<anonymous parameter 1>");
        return orderSubmitTask.getAccountId() == 0 ? 0L : l;
    }

    @Override
    public Object invoke(Object l, Object context) {
        return invoke2(((Number) l).longValue(), (FieldContext) context);
    }
}
