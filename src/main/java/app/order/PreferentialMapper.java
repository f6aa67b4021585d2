package app.order;

import l6.Function2;

import m6.Intrinsics;
import m6.Lambda;

final class PreferentialMapper extends Lambda implements Function2 {
    final OrderSubmitTask orderSubmitTask;

    PreferentialMapper(OrderSubmitTask orderSubmitTask) {
        super(2);
        this.orderSubmitTask = orderSubmitTask;
    }

    /**
     * Replaces preferential with tax-inclusive money minus it, in double arithmetic. For example,
     * 100.00 and 5 give 95.0.
     */
    public final Double invoke2(double preferential, FieldContext context) {
        Intrinsics.checkNotNullParameter(context, "<anonymous parameter 1>");
        return orderSubmitTask.getIncTaxMoney().doubleValue() - preferential;
    }

    @Override
    public Object invoke(Object o, Object context) {
        return invoke2(((Number) o).doubleValue(), (FieldContext) context);
    }
}
