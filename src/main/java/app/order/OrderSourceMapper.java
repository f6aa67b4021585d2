/*
 * Maps the ordersource header field. Only the value 2 passes through; every other value, including
 * 0 and negatives, becomes 1. The DataSupply argument is only null-checked.
 */
package app.order;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class OrderSourceMapper extends Lambda implements Function2 {
    public static final OrderSourceMapper INSTANCE = new OrderSourceMapper();

    OrderSourceMapper() {
        super(2);
    }

    public final Integer invoke2(int i, DataSupply context) {
        Intrinsics.checkNotNullParameter(context, "<anonymous parameter 1>");
        return Integer.valueOf(i == 2 ? i : 1);
    }

    @Override
    public Object invoke(Object num, Object context) {
        return invoke2(((Number) num).intValue(), (DataSupply) context);
    }
}
