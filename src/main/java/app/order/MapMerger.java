/*
 * Fold step for permission maps. It copies the second map's entries into the first and returns
 * that same first map, so a fold accumulates into one map and a later map's value wins on a
 * duplicate key.
 */
package app.order;

import app.util.BillLoader;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class MapMerger extends Lambda implements Function2 {
    public static final MapMerger INSTANCE = new MapMerger();

    MapMerger() {
        super(2);
    }

    public final BillLoader.PermissionMap merge(BillLoader.PermissionMap initial, BillLoader.PermissionMap item) {
        Intrinsics.checkNotNullParameter(initial, "m1");
        Intrinsics.checkNotNullParameter(item, "m2");
        initial.putAll(item);
        return initial;
    }

    /**
     * Untyped entry point used as a Function2; arguments that are not PermissionMaps fail the
     * cast.
     */
    @Override
    public Object invoke(Object initial, Object item) {
        return merge((BillLoader.PermissionMap) initial, (BillLoader.PermissionMap) item);
    }
}
