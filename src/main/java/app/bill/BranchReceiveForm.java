/*
 * Drives a branch-receipt bill fragment that shows an import row opening an order query screen and
 * guards the add buttons with header checks. Tapping the import row packs the query model's order
 * type, branch and order date into an intent for BaseFragmentActivity hosting OrderQueryFragment2.
 * The intent also carries an over-limit permission flag and the list IDs of items already linked.
 * The add buttons reach super.onClick only after validateWarehouse passes, and every other click
 * goes straight to super.
 */
package app.bill;

import android.content.Intent;
import android.view.View;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity;

import kotlin.collections.CollectionsKt;

import app.util.DialogUtils;

import app.report.OrderQueryFragment2;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public final class BranchReceiveForm extends BaseBillFragment<BillPresenter5> implements BaseMarker {
    @Override
    public void onClick(View view) {
        // A null view keeps the id at 0, which matches none of the branches below, so the click is
        // handed to super.onClick.
        int i = 0;
        if (view != null) {
            i = view.getId();
        }
        if (i != R.id.importDdLayout) {
            if (i == R.id.multadd || i == R.id.singleadd) {
                // A failed check has already shown its toast, so the click is swallowed and super
                // never sees the add request.
                if (!validateWarehouse()) {
                    return;
                }
            } else {
                super.onClick(view);
                return;
            }
        } else {
            Intent intent = new Intent(getContext(), BaseFragmentActivity.class);
            intent.putExtra("name", "机构订单查询");
            intent.putExtra("id", getQueryModel().getOrdertypeid());
            intent.putExtra("targetTypeId", 151);
            intent.putExtra("branchid", getQueryModel().getBranchid());
            intent.putExtra("branch", getQueryModel().getBranch());
            String canonicalName = OrderQueryFragment2.class.getCanonicalName();
            // checkNotNullExpressionValue throws if the permission map lacks this key, so
            // permissions must be loaded before the import row is tapped.
            Object obj = ((HashMap) getPermission()).get("不允许超订单执行");
            Intrinsics.checkNotNullExpressionValue(obj, "permission[\"不允许超订单执行\"]");
            // passed on as an int flag: 1 = limited, 0 = not limited
            intent.putExtra("overLimit", ((Boolean) obj).booleanValue() ? 1 : 0);
            intent.putExtra("className", canonicalName);
            Iterable iterable = (Iterable) getQueryModel().getList1();
            Collection arrayList = new ArrayList();
            Iterator it = iterable.iterator();
            while (it.hasNext()) {
                Object next = it.next();
                // Items whose list ID is 0 or below are skipped; for example, IDs 5, 0 and 12
                // produce the string array {"5", "12"}.
                if (((BillItem) next).getList_ID() > 0) {
                    arrayList.add(next);
                }
            }
            Iterable iterable2 = (Iterable) arrayList;
            Collection arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable2, 10));
            Iterator it2 = iterable2.iterator();
            while (it2.hasNext()) {
                arrayList2.add(String.valueOf(((BillItem) it2.next()).getList_ID()));
            }
            String[] strArr = (String[]) arrayList2.toArray(new String[0]);
            intent.putExtra("listIDs", strArr);
            intent.putExtra("orderDate", getQueryModel().getOrderdate());
            // Launched for a result with request code 0; the return avoids falling through to the
            // trailing super.onClick.
            startActivityForCode(intent, 0);
            return;
        }
        super.onClick(view);
    }

    @Override
    public boolean loadDetailSettings() {
        // 0 is View.VISIBLE, so this form always exposes the import row.
        getBinding().importDdLayout.setVisibility(0);
        getBinding().importDd.setText("调入机构收货单");
        return super.loadDetailSettings();
    }

    @Override
    public boolean validateWarehouse() {
        // Checks stop at the first failure, in this order: the linked-import permission blocks
        // manual adding outright, then a sending branch must be chosen, then a store.
        Object obj = ((HashMap) getPermission()).get("机构收货退货单必须使用机构收货单");
        Intrinsics.checkNotNullExpressionValue(obj, "permission[\"机构收货退货单必须使用机构收货单\"]");
        if (((Boolean) obj).booleanValue()) {
            DialogUtils.showToast(getActivity(), "必须调单关联执行！");
            return false;
        }
        boolean z = true;
        if (!(getQueryModel().getBranchid() != 0)) {
            DialogUtils.showToast(getActivity(), "请选择发货机构!");
            return false;
        }
        // A store id of 0 or less counts as no store chosen.
        if (OrderNavigator.getStoreId(null, getQueryModel(), getBillType()) <= 0) {
            z = false;
        }
        if (!z) {
            DialogUtils.showToast(getActivity(), "请选择仓库!");
        }
        return z;
    }
}
