/*
 * Supplies the default for the 货位ID detail field: a zero or negative shelf id becomes 0 and a
 * positive id passes through unchanged, while the completion argument is only null-checked.
 */
package app.order;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

// 货位ID
final class LocationIdDefaulter extends Lambda implements Function2 {
    public static final LocationIdDefaulter INSTANCE = new LocationIdDefaulter();
    LocationIdDefaulter() {
        super(2);
    }

    public final Integer defaultShelfId(int shelfId, DataSupply completion) {
        Intrinsics.checkNotNullParameter(completion, "<anonymous parameter 1>");
        // Example: -3 gives 0, 0 stays 0, and 12 stays 12.
        return shelfId <= 0 ? 0 : shelfId;
    }

    @Override
    public Object invoke(Object p1, Object p2) {
        return defaultShelfId(((Number) p1).intValue(), ((DataSupply) p2));
    }
}
