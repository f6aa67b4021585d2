/*
 * Resolves the store id for a detail row. A positive row value is kept; otherwise it falls back to
 * the builder's pay channel for order type 6, or to its sort mode for other types. A result of 0
 * or below becomes -1.
 */
package app.order;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class StoreIdResolver extends Lambda implements Function2 {
    final OrderBuilder orderBuilder;

    StoreIdResolver(final OrderBuilder $receiver) {
        super(2);
        this.orderBuilder = $receiver;
    }

    public final Integer invoke(int value, DataSupply supply) {
        Intrinsics.checkNotNullParameter(supply, "<anonymous parameter 1>");

        // For example, value 0, type 6 and pay channel 4 give 4, while value 0, type 1 and sort
        // mode 0 give -1.
        int storeId = value <= 0 ? (this.orderBuilder.getOrderType() == 6 ? this.orderBuilder.getPayChannel() : this.orderBuilder.getSortMode()) : value;
        return storeId <= 0 ? -1 : storeId;
    }

    @Override
    public Object invoke(Object value, Object supply) {
        return this.invoke(((Number)value).intValue(), (DataSupply) supply);
    }
}
