package app.order;

import java.text.SimpleDateFormat;
import java.util.Locale;

import l6.Function2;

import m6.Intrinsics;
import m6.Lambda;

final class TimeFormatter extends Lambda implements Function2 {
    public static final TimeFormatter INSTANCE = new TimeFormatter();

    TimeFormatter() {
        super(2);
    }

    public final Object invoke(Object it, DataSupply supply) {
        Intrinsics.checkNotNullParameter(it, "it");
        Intrinsics.checkNotNullParameter(supply, "<anonymous parameter 1>");
        // A new formatter is made per call because SimpleDateFormat is not thread-safe. The output
        // is a 24-hour time only, such as "14:05:09".
        String formatted = (new SimpleDateFormat("HH:mm:ss", Locale.CHINA)).format(it);
        Intrinsics.checkNotNullExpressionValue(formatted, "SimpleDateFormat(\"HH:mm:\u2026 Locale.CHINA).format(it)");
        return formatted;
    }

    @Override
    public Object invoke(Object value, Object supply) {
        return this.invoke(value, (DataSupply) supply);
    }
}
