package app.order;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class CheckEditMapper extends Lambda implements Function2 {
    final OrderSummary orderSubmitTask;

    CheckEditMapper(OrderSummary orderSubmitTask) {
        super(2);
        this.orderSubmitTask = orderSubmitTask;
    }

    /**
     * While getAccountId() is 0 the value is forced to 0. Otherwise it passes through unchanged.
     * The account id is read when the mapper runs, not when it is built.
     */
    public final Long invoke2(long l, DataSupply context) {
        Intrinsics.checkNotNullParameter(context, "<anonymous parameter 1>");
        return orderSubmitTask.getAccountId() == 0 ? 0L : l;
    }

    @Override
    public Object invoke(Object l, Object context) {
        return invoke2(((Number) l).longValue(), (DataSupply) context);
    }
}
