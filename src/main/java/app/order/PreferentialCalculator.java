/*
 * OrderDataFiller hands this calculator to addDouble for its first preferential field, together
 * with BillUtils.rateScale. invoke unboxes the first argument to a double and casts the second to
 * DataSupply.
 */
package app.order;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

/** Adds the order's total money to the given preferential value. */
final class PreferentialCalculator extends Lambda implements Function2 {
    final PaymentOrderSubmit order;

    PreferentialCalculator(final PaymentOrderSubmit order) {
        super(2);
        this.order = order;
    }

    public final Double calculate(final double value, final DataSupply continuation) {
        // For example, a total money of 120.5 and a value of 10 give 130.5. The total is read at
        // call time, so later changes to the order are reflected.
        return order.getTotalMoney().doubleValue() + value;
    }

    @Override
    public Object invoke(final Object o, final Object o2) {
        return this.calculate(((Number) o).doubleValue(), (DataSupply) o2);
    }
}
