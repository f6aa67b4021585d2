package app.order;

import java.text.SimpleDateFormat;
import java.util.Locale;

import l6.Function2;

import m6.Intrinsics;
import m6.Lambda;

final class TimeFormatter extends Lambda implements Function2 {
   public static final TimeFormatter INSTANCE = new TimeFormatter();

   public final Object formatTime(Object it, DataSupply supply) {
      Intrinsics.checkNotNullParameter(it, "it");
      Intrinsics.checkNotNullParameter(supply, "<anonymous parameter 1>");
      // A new formatter is made per call because SimpleDateFormat is not thread-safe. The value
      // must be a Date or a millisecond Number, otherwise format throws IllegalArgumentException.
      // The result looks like 14:05:09, and the data supply is not read.
      SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
      String formatted = formatter.format(it);
      Intrinsics.checkNotNullExpressionValue(formatted, "SimpleDateFormat(\"HH:mm:… Locale.CHINA).format(it)");
      return formatted;
   }

   TimeFormatter() {
      super(2);
   }

   @Override
   public Object invoke(Object o, Object o1) {
      return this.formatTime(o, (DataSupply)o1);
   }
}
