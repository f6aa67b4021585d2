package app.order;

import l6.Function2;

import m6.Intrinsics;
import m6.Lambda;

// Singleton lambda for the orderdatetime field
final class TimeFormatter extends Lambda implements Function2 {
    public static final TimeFormatter INSTANCE = new TimeFormatter();
    TimeFormatter() {
        super(2);
    }

    public final Object formatTime(Object orderTime, Continuation completion) {
        Intrinsics.checkNotNullParameter(orderTime, "it");
        Intrinsics.checkNotNullParameter(completion, "<anonymous parameter 1>");
        // A new formatter is made per call because SimpleDateFormat is not thread-safe. Output is
        // 24-hour in the default time zone, e.g. 14:05:09.
        java.text.SimpleDateFormat timeFormatter = new java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.CHINA);
        return timeFormatter.format(orderTime);
    }

    @Override
    public Object invoke(Object p1, Object p2) {
        return formatTime(p1, ((Continuation) p2));
    }
}
