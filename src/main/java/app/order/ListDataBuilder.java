/*
 * A two-argument function that BillFormPage passes to addDataArray. On each call it lays out one
 * row's fields on the given builder: a row id and the page's AutoID, both routed through the
 * page's signed amount mapper, then string fields and a double field scaled by
 * BillUtils.amountScale.
 */
package app.order;

import app.util.BillUtils;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

final class ListDataBuilder extends Lambda implements Function2 {
   final BillFormPage page;

   public final void buildListData(JsonArrayElement builder, int index) {
      Intrinsics.checkNotNullParameter(builder, "$this$dData1");
      // Each row carries its _List_ID and the page's AutoID, both negated when the bill is deleted.
      builder.addInt("_List_ID", this.page.getSignedAmountMapper());
      // The AutoID is read from the page on every call, so each row gets the page's current value.
      builder.addValue(this.page.getAutoId(), this.page.getSignedAmountMapper());
      builder.addString("GUIdentity");
      builder.addDouble("验货数量", BillUtils.amountScale);
      builder.addString("验货时间");
      builder.addString("已选序列号");
      builder.addString("notes");
   }

   ListDataBuilder(BillFormPage page) {
      super(2);
      this.page = page;
   }

   @Override
   public Object invoke(Object o, Object o1) {
      this.buildListData((JsonArrayElement)o, ((Number)o1).intValue());
      return Unit.INSTANCE;
   }
}
