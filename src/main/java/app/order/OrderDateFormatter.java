/*
 * Formats an order date-time value as a 24-hour "HH:mm:ss" string through a shared two-argument
 * function instance; the context argument is not read.
 */
package app.order;

import java.text.SimpleDateFormat;
import java.util.Locale;

import kotlin.jvm.functions.Function2;

final class OrderDateFormatter implements Function2 {
public static final OrderDateFormatter INSTANCE = new OrderDateFormatter();

@Override
public Object invoke(Object p1, Object p2) {
    return f_orderdatetime(p1, (DataSupply) p2);
}

OrderDateFormatter() {
}

public final String f_orderdatetime(Object it, DataSupply context) {
    String format;
    // A new SimpleDateFormat is built on every call, so no formatter state is shared between
    // calls.
    format = new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(it);
    return format;
}
}
