/*
 * Maps the invoice header field. The incoming value passes through when ModeFlags.isModeTwo() is
 * true; otherwise it is replaced by 1. The DataSupply argument is only null-checked.
 */
package app.order;

import app.util.ModeFlags;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class InvoiceTypeMapper extends Lambda implements Function2 {
    public static final InvoiceTypeMapper INSTANCE = new InvoiceTypeMapper();

    InvoiceTypeMapper() {
        super(2);
    }

    public final Integer invoke2(int i, DataSupply context) {
        Intrinsics.checkNotNullParameter(context, "<anonymous parameter 1>");
        return Integer.valueOf(ModeFlags.isModeTwo() ? i : 1);
    }

    @Override
    public Object invoke(Object num, Object context) {
        return invoke2(((Number) num).intValue(), (DataSupply) context);
    }
}
