package app.order;

import l6.Function2;

import m6.Intrinsics;
import m6.Lambda;

final class LocationIdMapper extends Lambda implements Function2 {
    public static final LocationIdMapper INSTANCE = new LocationIdMapper();

    LocationIdMapper() {
        super(2);
    }

    public final Integer invoke(int value, DataSupply supply) {
        Intrinsics.checkNotNullParameter(supply, "<anonymous parameter 1>");
        // Non-positive location IDs collapse to 0 and positive ones pass through. For example, -3
        // becomes 0 and 7 stays 7.
        return value <= 0 ? 0 : value;
    }

    @Override
    public Object invoke(Object value, Object supply) {
        return this.invoke(((Number)value).intValue(), (DataSupply) supply);
    }
}
