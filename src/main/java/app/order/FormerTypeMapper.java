/*
 * Maps a detail row's Former_Type by combining the row value with the import bill type held in the
 * OrderSubmitTask's page data.
 */
package app.order;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class FormerTypeMapper extends Lambda implements Function2 {
    final OrderSubmitTask orderSubmitTask;

    FormerTypeMapper(OrderSubmitTask orderSubmitTask) {
        super(2);
        this.orderSubmitTask = orderSubmitTask;
    }

    public final Integer invoke2(int importBllType, DataSupply context) {
        Intrinsics.checkNotNullParameter(context, "<anonymous parameter 1>");
        // Yields -1 only when both values are zero or negative; otherwise it yields the larger,
        // e.g. a row value of 0 with an import type of 5 gives 5.
        return importBllType <= 0 && orderSubmitTask.getData().getImportBllType() <= 0 ? -1 : Integer.valueOf(Math.max(importBllType, orderSubmitTask.getData().getImportBllType()));
    }

    @Override
    public Object invoke(Object num, Object context) {
        return invoke2(((Number) num).intValue(), (DataSupply) context);
    }
}
