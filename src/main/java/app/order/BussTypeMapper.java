/*
 * Maps the first bussType header value. It passes through only when ModeFlags.isModeTwo() is true
 * and the value is positive. Otherwise it becomes -1, so 0 or -5 give -1, as does any value while
 * the flag is false.
 */
package app.order;

import app.util.ModeFlags;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class BussTypeMapper extends Lambda implements Function2 {
    public static final BussTypeMapper INSTANCE = new BussTypeMapper();

    BussTypeMapper() {
        super(2);
    }

    public final Integer invoke2(int i, DataSupply context) {
        Intrinsics.checkNotNullParameter(context, "<anonymous parameter 1>");
        return Integer.valueOf(ModeFlags.isModeTwo() && i > 0 ? i : -1);
    }

    @Override
    public Object invoke(Object num, Object context) {
        return invoke2(((Number) num).intValue(), (DataSupply) context);
    }
}
