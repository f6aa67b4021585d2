package app.order;

import com.fensatra.t1fxzyb.activity.BaseApplication;

import app.util.BillUtils;

import java.util.Date;

import l6.Function1;
import l6.Function2;

import m6.Intrinsics;
import m6.Lambda;

import z5.Unit;

/**
 * Builds the metadata for BillFormPage, reading the page's AutoID, list id and bill number each
 * time it runs.
 */
final class BillDataBuilder extends Lambda implements Function1 {
   final BillFormPage page;

   public final void buildBillData(JsonArrayElement mData) {
      Intrinsics.checkNotNullParameter(mData, "$this$mData");
      // Ties the block to the page's AutoID and list id.
      mData.addValue(this.page.getAutoId(), this.page.getListId());
      JsonArrayElement.addEmpty$default(mData, "fl_BillSn", null, 2, (Object)null);
      JsonArrayElement.addEmpty$default(mData, "fl_order_date", null, 2, (Object)null);
      // orderdatetime becomes an HH:mm:ss string through TimeFormatter.
      mData.addAny("orderdatetime", (Function2)TimeFormatter.INSTANCE);
      JsonArrayElement.addEmpty$default(mData, "fl_notes", null, 2, (Object)null);
      JsonArrayElement.addText$default(mData, this.page.getBillNumber(), null, 2, (Object)null);
      JsonArrayElement.addText$default(mData, 1, null, 2, (Object)null);
      JsonArrayElement.addKey$default(mData, "fl_staffid", null, 2, (Object)null);
      JsonArrayElement.addText$default(mData, BaseApplication.getID(), null, 2, (Object)null);
      // Stamped with the current time when the request is built, not when the page was opened.
      JsonArrayElement.addText$default(mData, BillUtils.dateFormat.format(new Date()), null, 2, (Object)null);
      JsonArrayElement.addKey$default(mData, "confim", null, 2, (Object)null);
      JsonArrayElement.addText$default(mData, BaseApplication.getUserID(), null, 2, (Object)null);
      JsonArrayElement.addText$default(mData, "Android", null, 2, (Object)null);
   }

   BillDataBuilder(BillFormPage page) {
      super(1);
      this.page = page;
   }

   @Override
   public Object invoke(Object o) {
      this.buildBillData((JsonArrayElement)o);
      return Unit.INSTANCE;
   }
}
