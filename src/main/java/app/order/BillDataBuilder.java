package app.order;

import com.fensatra.t1fxzyb.activity.BaseApplication;

import app.util.BillUtils;

import java.util.Date;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

/**
 * Builds the metadata for BillFormPage, reading the page's AutoID and bill type each time it
 * runs.
 */
final class BillDataBuilder extends Lambda implements Function1 {
   final BillFormPage page;

   public final void buildBillData(JsonArrayElement mData) {
      Intrinsics.checkNotNullParameter(mData, "$this$mData");
      // Ties the block to the page's AutoID, negated when the bill is deleted.
      mData.addValue(this.page.getAutoId(), this.page.getSignedAmountMapper());
      mData.addString("fl_BillSn");
      mData.addString("fl_order_date");
      // orderdatetime becomes an HH:mm:ss string through TimeFormatter.
      mData.addAny("orderdatetime", (Function2)TimeFormatter.INSTANCE);
      mData.addString("fl_notes");
      mData.addValue(this.page.getOrderType());
      mData.addValue(1);
      mData.addInt("fl_staffid");
      mData.addValue(BaseApplication.getID());
      // Stamped with the current time when the request is built, not when the page was opened.
      mData.addValue(BillUtils.dateFormat.format(new Date()));
      mData.addInt("confim");
      mData.addValue(BaseApplication.getUserID());
      mData.addValue("Android");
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
