/*
 * Resolves the detail row's 仓库ID. A positive id is kept; otherwise it is replaced from the
 * request, by the pay channel for order type 6 and by the sort mode for any other type.
 */
package app.order;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

// 仓库ID
final class WarehouseIdResolver extends Lambda implements Function2 {
    final OrderSubmitRequest orderSubmitRequest;

    WarehouseIdResolver(OrderSubmitRequest orderSubmitRequest) {
        super(2);
        this.orderSubmitRequest = orderSubmitRequest;
    }

    public final Integer resolveWarehouseId(int defaultId, DataSupply completion) {
        Intrinsics.checkNotNullParameter(completion, "<anonymous parameter 1>");
        // Example: 0 with order type 6 returns getPayChannel(), while 7 is returned unchanged. The
        // replacement is not checked again, so it can itself be non-positive.
        if (defaultId <= 0) {
            if (this.orderSubmitRequest.getOrderType() == 6) {
                defaultId = this.orderSubmitRequest.getPayChannel();
            } else {
                defaultId = this.orderSubmitRequest.getSortMode();
            }
        }
        return defaultId;
    }

    @Override
    public Object invoke(Object p1, Object p2) {
        return resolveWarehouseId(((Number) p1).intValue(), ((DataSupply) p2));
    }
}
