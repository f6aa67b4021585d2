/*
 * Holds shared number matchers: Regex objects built once from the AppUtils float and int patterns,
 * and two NumberSignFormat instances created with true and false. Static getters hand out the same
 * instances to every caller.
 */
package app.bill;

import kotlin.text.Regex;

import app.util.AppUtils;

public abstract class NumberMatchers {
   private static final Regex floatPattern = new Regex(AppUtils.FLOAT_PATTERN);
   private static final Regex intPattern = new Regex(AppUtils.INT_PATTERN);
   private static final NumberSignFormat signedFormat = new NumberSignFormat(true);
   private static final NumberSignFormat unsignedFormat = new NumberSignFormat(false);

   public static final Regex getFloatPattern() {
      return floatPattern;
   }

   public static final NumberSignFormat getUnsignedFormat() {
      return unsignedFormat;
   }

   public static final Regex getIntPattern() {
      return intPattern;
   }

   public static final NumberSignFormat getSignedFormat() {
      return signedFormat;
   }
}
