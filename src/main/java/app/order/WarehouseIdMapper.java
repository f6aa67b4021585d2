/*
 * Fills a detail row's 仓库ID when the incoming id is 0 or less, based on the task's order type and
 * the row index captured at construction.
 */
package app.order;

import kotlin.collections.ArraysKt;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class WarehouseIdMapper extends Lambda implements Function2 {
    final OrderSubmitTask orderSubmitTask;
    final int index;

    WarehouseIdMapper(OrderSubmitTask orderSubmitTask, int index) {
        super(2);
        this.orderSubmitTask = orderSubmitTask;
        this.index = index;
    }

    public final Integer invoke2(int warehouseId, DataSupply context) {
        Intrinsics.checkNotNullParameter(context, "<anonymous parameter 1>");
        if (warehouseId <= 0) {
            // Types 1, 7 and 3, and the first row (index 0) of type 14, fall back to
            // getPayChannel(). Every other case, including later type-14 rows, uses getSortMode(),
            // and a positive id is kept as is.
            warehouseId = ArraysKt.contains(new int[]{1, 7, 3}, orderSubmitTask.getOrderType()) || (orderSubmitTask.getOrderType() == 14 && index == 0) ? orderSubmitTask.getPayChannel() : orderSubmitTask.getSortMode();
        }
        return Integer.valueOf(warehouseId);
    }

    @Override
    public Object invoke(Object num, Object context) {
        return invoke2(((Number) num).intValue(), (DataSupply) context);
    }
}
