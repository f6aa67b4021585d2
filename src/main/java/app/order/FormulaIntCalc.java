/*
 * Evaluates its key as an arithmetic expression against the data supply and truncates the result
 * toward zero with intValue (7/2 gives 3.50000000, then 3). It passes that int and the supply
 * through the inherited converter.
 */
package app.order;

import kotlin.jvm.internal.Intrinsics;

public final class FormulaIntCalc extends ObjectConvert {
   public FormulaIntCalc(String key) {
      super(key);
      Intrinsics.checkNotNullParameter(key, "key");
   }

   @Override
   public Integer convert(DataSupply dataSupply) {
      Intrinsics.checkNotNullParameter(dataSupply, "dataSupply");
      return (Integer)this.getConverter().invoke(Integer.valueOf((new ExpressionParser(this.getKey(), dataSupply)).evaluate().intValue()), dataSupply);
   }
}
