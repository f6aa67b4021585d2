/*
 * Clamps a row's 货位ID1 value the same way LocationIdMapper clamps 货位ID. Positive ids pass through
 * unchanged, and 0 or negative ids become 0. The DataSupply argument is only null-checked.
 */
package app.order;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class LocationIdMapperAlt extends Lambda implements Function2 {
    public static final LocationIdMapperAlt INSTANCE = new LocationIdMapperAlt();

    LocationIdMapperAlt() {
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
