package app.order;

import l6.Function2;

import m6.Intrinsics;
import m6.Lambda;

final class LocationIdMapper extends Lambda implements Function2 {
    public static final LocationIdMapper INSTANCE = new LocationIdMapper();

    LocationIdMapper() {
        super(2);
    }

    /**
     * Clamps 货位ID: zero and negatives become 0, positive IDs pass through.
     */
    public final Integer invoke2(int i, FieldContext context) {
        Intrinsics.checkNotNullParameter(context, "<anonymous parameter 1>");
        return Integer.valueOf(i > 0 ? i : 0);
    }

    @Override
    public Object invoke(Object num, Object context) {
        return invoke2(((Number) num).intValue(), (FieldContext) context);
    }
}
