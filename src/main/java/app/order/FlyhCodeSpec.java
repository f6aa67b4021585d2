/*
 * A stateless, single-instance function that returns the fixed code "FLYH" for whatever item it
 * receives; BillFormPage passes it to the JSON builder's call step.
 */
package app.order;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class FlyhCodeSpec extends Lambda implements Function1 {
   public static final FlyhCodeSpec INSTANCE = new FlyhCodeSpec();

   FlyhCodeSpec() {
      super(1);
   }

   public final String getCode(TextJsonItem item) {
      Intrinsics.checkNotNullParameter(item, "$this$call");
      return "FLYH";
   }

   @Override
   public Object invoke(Object o) {
      return this.getCode((TextJsonItem)o);
   }
}
