/*
 * Clamps an integer id to zero or above through a shared two-argument function that ignores its
 * context; the detail rows use it for the position id.
 */
package app.order;

import kotlin.jvm.functions.Function2;

// 确保值大于0，否则返回0
final class PositiveOrZero implements Function2 {
    public static final PositiveOrZero INSTANCE = new PositiveOrZero();

    @Override
    public Object invoke(Object p1, Object p2) {
        return f_id(((Number) p1).intValue(), (DataSupply) p2);
    }

    PositiveOrZero() {
    }

    public final Integer f_id(int amount, DataSupply context) {
        // For example, -3 and 0 give 0, while 7 stays 7.
        if (amount <= 0) {
            return Integer.valueOf(0);
        }
        return Integer.valueOf(amount);
    }
}
