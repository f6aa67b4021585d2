package app.util;

import java.math.BigDecimal;

import m6.m_2;

public abstract class NumberFormatKt {
    public static final String formatDecimal(BigDecimal bigDecimal, int i) {
        m_2.ˈ(bigDecimal, "<this>");
        String formatString = AppUtils.formatAmountScale(bigDecimal, i);
        m_2.ˆ(formatString, "formatString(this,decimal)");
        return formatString;
    }

    public static String formatDecimalWithDefault(BigDecimal bigDecimal, int i, int i2, Object obj) {
        // When bit 0 of i2 is set the scale argument was omitted, and BillUtils.rateScale is used.
        // obj is ignored.
        if ((i2 & 1) != 0) {
            i = BillUtils.rateScale;
        }
        return formatDecimal(bigDecimal, i);
    }

    public static final String formatDouble(double d, int i) {
        String format = AppUtils.formatAmountScale(d, i);
        m_2.ˆ(format, "format");
        return format;
    }

    public static String formatDoubleWithDefault(double d, int i, int i2, Object obj) {
        // Same default rule as formatDecimalWithDefault.
        if ((i2 & 1) != 0) {
            i = BillUtils.rateScale;
        }
        return formatDouble(d, i);
    }
}
