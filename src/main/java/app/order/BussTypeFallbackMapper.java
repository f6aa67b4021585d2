/*
 * Maps the int sent as the second bussType header field. It passes through when
 * ModeFlags.isModeTwo() is true; otherwise it becomes 3. The DataSupply argument is only
 * null-checked.
 */
package app.order;

import app.util.ModeFlags;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class BussTypeFallbackMapper extends Lambda implements Function2 {
    public static final BussTypeFallbackMapper INSTANCE = new BussTypeFallbackMapper();

    BussTypeFallbackMapper() {
        super(2);
    }

    public final Integer invoke2(int i, DataSupply context) {
        Intrinsics.checkNotNullParameter(context, "<anonymous parameter 1>");
        return Integer.valueOf(ModeFlags.isModeTwo() ? i : 3);
    }

    @Override
    public Object invoke(Object num, Object context) {
        // Unboxes the Number argument to int before delegating to invoke2; any other argument type
        // throws ClassCastException.
        return invoke2(((Number) num).intValue(), (DataSupply) context);
    }
}
