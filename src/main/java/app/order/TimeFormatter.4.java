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

    /**
     * Formats as a 24-hour time of day, e.g. 14:05:09, with no date part. A new SimpleDateFormat
     * per call keeps the non-thread-safe formatter unshared. The continuation is unused.
     */
    public final Object formatTime(final Object it, final Continuation continuation) {
        Intrinsics.checkNotNullParameter(it, "it");
        Intrinsics.checkNotNullParameter(continuation, "<anonymous parameter 1>");
        final String format = new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(it);
        Intrinsics.checkNotNullExpressionValue(format, "SimpleDateFormat(\"HH:mm:… Locale.CHINA).format(it)");
        return format;
    }

    @Override
    public Object invoke(final Object o, final Object o2) {
        return this.formatTime(o, (Continuation) o2);
    }
}
