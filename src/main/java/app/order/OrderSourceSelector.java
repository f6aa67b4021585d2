/*
 * Maps the incoming order source to the value sent: 2 is kept and every other value becomes 1,
 * through a shared two-argument function that ignores its context.
 */
package app.order;

import kotlin.jvm.functions.Function2;

// 订单来源选择器
final class OrderSourceSelector implements Function2 {
    public static final OrderSourceSelector INSTANCE = new OrderSourceSelector();

    @Override
    public Object invoke(Object p1, Object p2) {
        return s_ordersource(((Number) p1).intValue(), (DataSupply) p2);
    }

    OrderSourceSelector() {
    }

    public final Integer s_ordersource(int checkEdit, DataSupply context) {
        // For example 0 or 3 gives 1, while 2 stays 2.
        if (checkEdit != 2) {
            return Integer.valueOf(1);
        }
        return Integer.valueOf(checkEdit);
    }
}
