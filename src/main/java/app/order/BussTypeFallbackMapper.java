package app.order;

import app.util.ModeFlags;

import l6.Function2;

import m6.Intrinsics;
import m6.Lambda;

final class BussTypeFallbackMapper extends Lambda implements Function2 {
    public static final BussTypeFallbackMapper INSTANCE = new BussTypeFallbackMapper();

    BussTypeFallbackMapper() {
        super(2);
    }

    /**
     * Second bussType entry: mode two passes any value through, 0 and negatives included.
     * Otherwise it is always 3.
     */
    public final Integer invoke2(int i, FieldContext context) {
        Intrinsics.checkNotNullParameter(context, "<anonymous parameter 1>");
        return Integer.valueOf(ModeFlags.isModeTwo() ? i : 3);
    }

    @Override
    public Object invoke(Object num, Object context) {
        return invoke2(((Number) num).intValue(), (FieldContext) context);
    }
}
