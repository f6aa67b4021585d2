/*
 * Runs a bill screen whose import button opens a BaseFragmentActivity hosting OrderQueryFragment2.
 * That activity is passed the order type, target type 159, the branch, the order date, an
 * over-limit flag from a permission, and the List_IDs already linked in list1. The single and
 * multi add buttons go through validateWarehouse first, which checks a permission, the branch and
 * the store and returns false with a toast on the first check that fails. loadDetailSettings shows
 * the import row and sets its label before the base settings load.
 */
package app.bill;

import android.content.Intent;
import android.view.View;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity;

import kotlin.collections.CollectionsKt;

import app.report.OrderQueryFragment2;

import app.util.AppUtils;
import app.util.DialogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public final class InstOrderQueryFragment extends BaseBillFragment<BillPresenter5> implements BaseMarker {
   @Override
   public void onClick(View view) {
      int id;
      // A null view maps to id 0, which ends in super.onClick.
      if (view != null) {
         id = view.getId();
      } else {
         id = 0;
      }

      if (id != R.id.importDdLayout) {
         // Single and multi add reach the base handler only after validateWarehouse passes.
         if (id != R.id.multadd && id != R.id.singleadd) {
            super.onClick(view);
         } else {
            if (!this.validateWarehouse()) {
               return;
            }

            super.onClick(view);
         }
      } else {
         Intent intent = new Intent(this.getContext(), BaseFragmentActivity.class);
         intent.putExtra("name", "\u673a\u6784\u8ba2\u5355\u67e5\u8be2");
         intent.putExtra("id", this.getQueryModel().getOrdertypeid());
         intent.putExtra("targetTypeId", AppUtils.toInt(Integer.valueOf(159)));
         intent.putExtra("branchid", this.getQueryModel().getBranchid());
         intent.putExtra("branch", this.getQueryModel().getBranch());
         Object overLimit = ((HashMap) this.getPermission()).get("\u4e0d\u5141\u8bb8\u8d85\u8ba2\u5355\u6267\u884c");
         // The permission is passed as an int extra: 1 when set, 0 otherwise.
         intent.putExtra("overLimit", ((Boolean) overLimit).booleanValue() ? 1 : 0);
         intent.putExtra("className", OrderQueryFragment2.class.getCanonicalName());
         // Only items with a positive List_ID are collected, and their IDs are passed as strings;
         // for example, items with List_ID 0, 12 and 7 give ["12", "7"].
         Iterable items = (Iterable) this.getQueryModel().getList1();
         ArrayList selected = new ArrayList<>();
         for (Object item : items) {
            if (((BillItem) item).getList_ID() > 0) {
               selected.add(item);
            }
         }

         Collection listIds = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(selected, 10));
         Iterator iterator = selected.iterator();
         while (iterator.hasNext()) {
            listIds.add(String.valueOf(((BillItem) iterator.next()).getList_ID()));
         }

         intent.putExtra("listIDs", (String[]) listIds.toArray(new String[0]));
         intent.putExtra("orderDate", this.getQueryModel().getOrderdate());
         // Launched with request code 0.
         this.startActivityForCode(intent, 0);
      }

   }

   @Override
   public boolean loadDetailSettings() {
      // 0 is View.VISIBLE, so the import row is shown before the base settings load.
      this.getBinding().importDdLayout.setVisibility(0);
      this.getBinding().importDd.setText("\u8c03\u5165\u8981\u8d27\u786e\u8ba4\u5355");
      return super.loadDetailSettings();
   }

   @Override
   public boolean validateWarehouse() {
      // Returns false when this permission is set, or when the branch or stock check below
      // fails.
      Object mustUseConfirm = ((HashMap) this.getPermission()).get("\u5fc5\u987b\u4f7f\u7528\u673a\u6784\u8981\u8d27\u786e\u8ba4\u5355");
      if ((Boolean) mustUseConfirm) {
         DialogUtils.showToast(this.getActivity(), "\u5fc5\u987b\u8c03\u5355\u5173\u8054\u6267\u884c\uff01");
         return false;
      }

      if (this.getQueryModel().getBranchid() == 0) {
         DialogUtils.showToast(this.getActivity(), "\u8bf7\u9009\u62e9\u6536\u8d27\u673a\u6784!");
         return false;
      }

      // The store id worked out from the query model and bill type must be positive.
      if (OrderNavigator.getStoreId(null, this.getQueryModel(), this.getBillType()) <= 0) {
         DialogUtils.showToast(this.getActivity(), "\u8bf7\u9009\u62e9\u4ed3\u5e93!");
         return false;
      }

      return true;
   }
}
