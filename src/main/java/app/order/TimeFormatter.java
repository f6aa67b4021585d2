/*
 * Formats the orderdatetime header value as a 24-hour HH:mm:ss string under the China locale,
 * dropping the date part.
 */
package app.order;

import java.text.SimpleDateFormat;
import java.util.Locale;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class TimeFormatter extends Lambda implements Function2 {
    public static final TimeFormatter INSTANCE = new TimeFormatter();

    TimeFormatter() {
        super(2);
    }

    public final Object invoke2(Object it, DataSupply context) {
        Intrinsics.checkNotNullParameter(it, "it");
        Intrinsics.checkNotNullParameter(context, "<anonymous parameter 1>");
        // A new formatter is built on every call, so no instance of the non-thread-safe
        // SimpleDateFormat is shared. format throws IllegalArgumentException when it is neither a
        // Date nor a Number.
        String format = new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(it);
        Intrinsics.checkNotNullExpressionValue(format, "SimpleDateFormat(\"HH:mm:… Locale.CHINA).format(it)");
        return format;
    }

    @Override
    public Object invoke(Object obj, Object context) {
        return invoke2(obj, (DataSupply) context);
    }
}
