/*
 * Formats BigDecimal and double amounts to i decimal places by delegating to
 * AppUtils.formatAmountScale, with Kotlin null checks on the receiver and the result. The
 * WithDefault variants take a mask in i2: when bit 0 is set, BillUtils.rateScale replaces i.
 */
package app.util;

import java.math.BigDecimal;

import kotlin.jvm.internal.Intrinsics;

public abstract class NumberFormatKt {
    public static final String formatDecimal(BigDecimal bigDecimal, int i) {
        Intrinsics.checkNotNullParameter(bigDecimal, "<this>");
        String formatString = AppUtils.formatAmountScale(bigDecimal, i);
        Intrinsics.checkNotNullExpressionValue(formatString, "formatString(this,decimal)");
        return formatString;
    }

    public static String formatBigDecimal(BigDecimal bigDecimal, int i) {
        return formatDecimal(bigDecimal, i);
    }

    /**
     * Example: i2 = 1 ignores i and formats at rateScale, while i2 = 0 formats at i.
     */
    public static String formatDecimalWithDefault(BigDecimal bigDecimal, int i, int i2, Object obj) {
        if ((i2 & 1) != 0) {
            i = BillUtils.rateScale;
        }
        return formatDecimal(bigDecimal, i);
    }

    public static final String formatDouble(double d, int i) {
        String format = AppUtils.formatAmountScale(d, i);
        Intrinsics.checkNotNullExpressionValue(format, "format");
        return format;
    }

    public static String formatDoubleWithDefault(double d, int i, int i2, Object obj) {
        if ((i2 & 1) != 0) {
            i = BillUtils.rateScale;
        }
        return formatDouble(d, i);
    }
}
