/*
 * Maps the second preferential header entry to the task's tax-included total minus the incoming
 * preferential, computed in double, e.g. 100.00 and 15.5 give 84.5. getIncTaxMoney() is read on
 * each call, not at construction.
 */
package app.order;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class PreferentialMapper extends Lambda implements Function2 {
    final OrderSubmitTask orderSubmitTask;

    PreferentialMapper(OrderSubmitTask orderSubmitTask) {
        super(2);
        this.orderSubmitTask = orderSubmitTask;
    }

    public final Double invoke2(double preferential, DataSupply context) {
        Intrinsics.checkNotNullParameter(context, "<anonymous parameter 1>");
        return orderSubmitTask.getIncTaxMoney().doubleValue() - preferential;
    }

    @Override
    public Object invoke(Object o, Object context) {
        return invoke2(((Number) o).doubleValue(), (DataSupply) context);
    }
}
