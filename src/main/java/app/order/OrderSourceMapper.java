package app.order;

import l6.Function2;

import m6.Intrinsics;
import m6.Lambda;

final class OrderSourceMapper extends Lambda implements Function2 {
    public static final OrderSourceMapper INSTANCE = new OrderSourceMapper();

    OrderSourceMapper() {
        super(2);
    }

    /**
     * Only 2 is kept. Every other value, including 0 and negatives, is sent as 1.
     */
    public final Integer invoke2(int i, FieldContext context) {
        Intrinsics.checkNotNullParameter(context, "<anonymous parameter 1>");
        return Integer.valueOf(i == 2 ? i : 1);
    }

    @Override
    public Object invoke(Object num, Object context) {
        return invoke2(((Number) num).intValue(), (FieldContext) context);
    }
}
