/*
 * Bill entry page that keeps the AutoID read from its bundle and exposes it to the metadata and
 * row builders it creates. Validation demands a non-empty bill number (fl_BillSn) before running
 * the parent checks. createView hands JsonFactory a block that sets the fixed code "FLYH", then
 * adds the BillDataBuilder metadata, then a data array built by ListDataBuilder, each bound to
 * this page.
 */
package app.order;

import android.os.Bundle;

import app.util.AppUtils;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

public class BillFormPage extends OrderSummary {
   private int autoId;

   public BillFormPage(Bundle bundle) {
      super(bundle);
      Intrinsics.checkNotNullParameter(bundle, "bundle");
      // autoId is assigned only here, so the builders see the AutoID the page was opened with, not
      // later changes to the bundle.
      this.autoId = AppUtils.toInt(bundle.get("AutoID"));
   }

   @Override
   public void validate() {
      boolean missing = false;
      // A missing key yields the empty default and is rejected the same as an empty number.
      CharSequence billSn = this.getBundle().getString("fl_BillSn", "");
      if (billSn != null && billSn.length() != 0) {
         missing = false;
      } else {
         missing = true;
      }

      if (missing) {
         throw new IllegalArgumentException("请录入编号");
      } else {
         super.validate();
      }
   }

   public final int getAutoId() {
      return this.autoId;
   }

   @Override
   public JsonBuilder createView() {
      final class JsonBlock extends Lambda implements Function1 {
         public final void build(JsonBuilder json) {
            Intrinsics.checkNotNullParameter(json, "$this$json");
            json.addCall(FlyhCodeSpec.INSTANCE);
            json.addMetaData((Function1)(new BillDataBuilder(BillFormPage.this)));
            json.addDataArray(1, (Function2)(new ListDataBuilder(BillFormPage.this)));
         }

         JsonBlock() {
            super(1);
         }

         @Override
         public Object invoke(Object o) {
            this.build((JsonBuilder)o);
            return Unit.INSTANCE;
         }
      }

      return JsonFactory.create(this.getBundle(), (Function1)(new JsonBlock()));
   }
}
