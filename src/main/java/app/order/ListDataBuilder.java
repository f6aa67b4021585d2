package app.order;

import app.util.BillUtils;

import l6.Function2;

import m6.Intrinsics;
import m6.Lambda;

import z5.Unit;

/**
 * Builds each data-array row. Every row holds the same fields whatever its index.
 */
final class ListDataBuilder extends Lambda implements Function2 {
   final BillFormPage page;

   public final void buildListData(JsonArrayElement builder, int index) {
      Intrinsics.checkNotNullParameter(builder, "$this$dData1");
      // Each row carries the page's list id both under _List_ID and together with the AutoID.
      builder.addInt("_List_ID", this.page.getListId());
      builder.addValue(this.page.getAutoId(), this.page.getListId());
      JsonArrayElement.addEmpty$default(builder, "GUIdentity", null, 2, (Object)null);
      // The 验货数量 value is formatted to BillUtils.amountScale, and the remaining fields are sent
      // empty.
      JsonArrayElement.addFormatted$default(builder, "验货数量", BillUtils.amountScale, null, 4, (Object)null);
      JsonArrayElement.addEmpty$default(builder, "验货时间", null, 2, (Object)null);
      JsonArrayElement.addEmpty$default(builder, "已选序列号", null, 2, (Object)null);
      JsonArrayElement.addEmpty$default(builder, "notes", null, 2, (Object)null);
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
