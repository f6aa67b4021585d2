/*
 * Defaults the header ordersource field, replacing every value except 2 with 1, so the result is
 * always 1 or 2; the completion argument is only null-checked.
 */
package app.order;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

// Singleton lambda for ordersource flag
final class OrderSourceDefaulter extends Lambda implements Function2 {
    public static final OrderSourceDefaulter INSTANCE = new OrderSourceDefaulter();
    OrderSourceDefaulter() {
        super(2);
    }

    public final Integer defaultSource(int orderSource, DataSupply completion) {
        Intrinsics.checkNotNullParameter(completion, "<anonymous parameter 1>");
        // Example: 0 gives 1, 5 gives 1, and 2 stays 2.
        return orderSource != 2 ? 1 : orderSource;
    }

    @Override
    public Object invoke(Object p1, Object p2) {
        return defaultSource(((Number) p1).intValue(), ((DataSupply) p2));
    }
}
