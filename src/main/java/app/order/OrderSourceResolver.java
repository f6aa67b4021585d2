/*
 * A two-argument lambda that OrderDataFiller uses to convert the ordersource field: a value of 2
 * is kept and any other value becomes 1.
 */
package app.order;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class OrderSourceResolver extends Lambda implements Function2 {
    public static final OrderSourceResolver INSTANCE = new OrderSourceResolver();

    OrderSourceResolver() {
        super(2);
    }

    public final Integer resolveOrderSource(final int i, final DataSupply continuation) {
        Intrinsics.checkNotNullParameter(continuation, "<anonymous parameter 1>");
        // For example, 2 returns 2, while 0, 3 or -1 each return 1. The DataSupply argument is
        // only null-checked.
        return (Integer) ((i == 2) != false ? (Object) i : 1);
    }

    @Override
    public Object invoke(final Object o, final Object o2) {
        return this.resolveOrderSource(((Number) o).intValue(), (DataSupply) o2);
    }
}
