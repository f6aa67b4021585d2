/*
 * Bill fragment that shows an import control opening a branch order query screen, and puts the
 * single and multiple add buttons behind validateWarehouse. onClick builds the query intent from
 * the query model and permissions. validateWarehouse checks permission, branch and store in order
 * before any add reaches the base class.
 */
package app.bill;

import android.content.Intent;
import android.view.View;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity;

import app.util.DialogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import app.report.OrderQueryFragment2;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;


public final class DeliveryOrderListFragment extends BaseBillFragment<BillPresenter5> implements BaseMarker {
    @Override
    public void onClick(View view) {
        int id = view != null ? view.getId() : 0;
        if (id == R.id.importDdLayout) {
            Intent intent = new Intent(getContext(), BaseFragmentActivity.class);
            intent.putExtra("name", "机构订单查询");
            intent.putExtra("id", getQueryModel().getOrdertypeid());
            intent.putExtra("targetTypeId", 150);
            intent.putExtra("branchid", getQueryModel().getBranchid());
            intent.putExtra("branch", getQueryModel().getBranch());
            Object obj = getPermission().get("不允许超订单执行");
            Intrinsics.checkNotNullExpressionValue(obj, "permission[\"不允许超订单执行\"]");
            // The permission flag becomes an int extra, 1 when set and 0 otherwise; a missing
            // permission entry fails the not-null check.
            intent.putExtra("overLimit", ((Boolean) obj).booleanValue() ? 1 : 0);
            intent.putExtra("className", OrderQueryFragment2.class.getCanonicalName());
            Collection list12 = getQueryModel().getList1();
            Collection arrayList = new ArrayList();
            // Only items with a positive list ID are collected, and their IDs are sent as a String
            // array, so items with IDs 12, 0 and 7 give ["12", "7"].
            for (Object obj2 : list12) {
                if (((BillItem) obj2).getList_ID() > 0) {
                    arrayList.add(obj2);
                }
            }
            Collection arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(arrayList, 10));
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                arrayList2.add(String.valueOf(((BillItem) it.next()).getList_ID()));
            }
            Object[] array = arrayList2.toArray(new String[0]);
            intent.putExtra("listIDs", (String[]) array);
            intent.putExtra("orderDate", getQueryModel().getOrderdate());
            startActivityForCode(intent, 0);
            return;
        }
        if (id == R.id.multadd || id == R.id.singleadd) {
            // The add is stopped here when validation fails; validateWarehouse has already shown
            // the toast.
            if (!validateWarehouse()) {
                return;
            }
            super.onClick(view);
            return;
        }
        super.onClick(view);
    }

    @Override
    public boolean loadDetailSettings() {
        // Visibility 0 is View.VISIBLE, so the import control appears before the base settings
        // load.
        getBinding().importDdLayout.setVisibility(0);
        getBinding().importDd.setText("调入机构发货单");
        return super.loadDetailSettings();
    }

    @Override
    public boolean validateWarehouse() {
        boolean z = false;
        Object obj = getPermission().get("机构收货单必须使用机构发货单");
        Intrinsics.checkNotNullExpressionValue(obj, "permission[\"机构收货单必须使用机构发货单\"]");
        // When this permission is set, validation fails at once, before the branch and store
        // checks run.
        if (((Boolean) obj).booleanValue()) {
            DialogUtils.showToast(getActivity(), "必须调单关联执行！");
            return false;
        }
        // A branch ID of 0 means no branch is chosen; after that, a store ID above 0 must resolve
        // from the query model and bill type.
        if (getQueryModel().getBranchid() == 0) {
            DialogUtils.showToast(getActivity(), "请选择发货机构!");
            return false;
        }
        if (OrderNavigator.getStoreId(null, getQueryModel(), getBillType()) > 0) {
            z = true;
        }
        if (!z) {
            DialogUtils.showToast(getActivity(), "请选择仓库!");
        }
        return z;
    }
}
