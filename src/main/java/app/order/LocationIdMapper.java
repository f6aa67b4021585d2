/*
 * Clamps a row's 货位ID value to zero or above. A positive id passes through, while 0 or any
 * negative id becomes 0, e.g. -3 gives 0.
 */
package app.order;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class LocationIdMapper extends Lambda implements Function2 {
    public static final LocationIdMapper INSTANCE = new LocationIdMapper();

    LocationIdMapper() {
        super(2);
    }

    public final Integer invoke2(int i, DataSupply context) {
        Intrinsics.checkNotNullParameter(context, "<anonymous parameter 1>");
        return Integer.valueOf(i > 0 ? i : 0);
    }

    @Override
    public Object invoke(Object num, Object context) {
        return invoke2(((Number) num).intValue(), (DataSupply) context);
    }
}
