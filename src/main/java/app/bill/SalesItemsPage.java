/*
 * Detail page whose list rows are drawn by SalesItemHolder and filled from AccountChoose. Its
 * adapter picks the fee or account labels by order type and passes the page to each holder.
 * onClick opens the chooser from either add button. loadDetailSettings trims the shared detail
 * layout and shows the preferential block only for order types 100 and 101. showSummary writes the
 * total, with the preferential amount included, and the row count.
 */
package app.bill;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import adapter.ListRecyclerAdapter;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.AccountChoose;

import entry.BillAmounts;

import app.util.AppUtils;
import app.util.BillUtils;
import app.util.DialogUtils;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import java.math.BigDecimal;
import java.util.List;

public class SalesItemsPage extends BaseDetailFragment<MapBackedItem, BillItem, BillPresenter> implements BillDetailView {

    public List getItems() {
        return CollectionsKt.emptyList();
    }

    @Override
    public ListRecyclerAdapter createAdapter() {
        return createAdapter4();
    }

    private final ListRecyclerAdapter createAdapter4() {
        return new ListRecyclerAdapter() {
            @Override
            public ListRecyclerAdapter.ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
                Intrinsics.checkNotNullParameter(parent, "parent");
                SalesItemsPage salesItemsPage = SalesItemsPage.this;
                String name;
                String code;
                // Fee bills label their rows as fees, the others as accounts
                if (ArraysKt.contains(new int[]{102, 103}, salesItemsPage.getQueryModel().getOrdertypeid())) {
                    name = "费用名称";
                    code = "费用编码";
                } else {
                    name = "账户名称";
                    code = "账户编码";
                }
                // Label array for the holder: index 0 is the name label and 1 the code label;
                // order types 102 and 103 get the fee labels.
                String[] strArr = {name, code, "备注", "金额"};
                View view = LayoutInflater.from(salesItemsPage.getContext()).inflate(R.layout.business_docadd_item, parent, false);
                return new SalesItemHolder(view, salesItemsPage, strArr);
            }
        };
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // A null view maps to id 0, which matches neither add button, so only super.onClick runs.
        int id = v != null ? v.getId() : 0;
        if (id == R.id.multadd || id == R.id.singleadd) {
            // Unless the order type is 102 or 105, a partner (partnerid above 0) must be chosen
            // first. Otherwise a toast is shown and no chooser opens.
            if (!ArraysKt.contains(new int[]{102, 105}, getQueryModel().getOrdertypeid()) && getQueryModel().getPartnerid() <= 0) {
                DialogUtils.showToast(getContext(), "请先选择往来单位!");
                return;
            }
            Intent intent = new Intent(getActivity(), AccountChoose.class);
            intent.putExtra("ordertypeid", getQueryModel().getOrdertypeid());
            intent.putExtra("partnerid", getQueryModel().getPartnerid());
            Intrinsics.checkNotNull(v);
            // multiChoice is true only for the multadd button.
            intent.putExtra("multiChoice", v.getId() == R.id.multadd);
            intent.putExtra("isFyBill", ArraysKt.contains(new int[]{102, 103}, getQueryModel().getOrdertypeid()));
            // payorin is 1 for order type 100 and 0 for every other type.
            intent.putExtra("payorin", getQueryModel().getOrdertypeid() == 100 ? 1 : 0);
            // The id here is multadd or singleadd, so the request code is 2 for multadd and 0 for
            // singleadd.
            startActivityForCode(intent, v.getId() != R.id.singleadd ? 2 : 0);
            return;
        }
    }

    public void refresh(int position) {
        getLayoutManager().scrollToPosition(position);
        getAdapter().notifyItemChanged(position);
    }

    @Override
    public boolean loadDetailSettings() {
        getBinding().scan.setVisibility(8);
        getBinding().textView21.setText("科目");
        // The child at index 1 is removed only when at least two children exist, so a single child
        // stays.
        if (getBinding().actionLayout.getChildCount() > 1) {
            getBinding().actionLayout.removeViewAt(1);
        }
        int orderTypeId = getQueryModel().getOrdertypeid();
        // Types other than 100 and 101 hide both the preferential and points blocks. For 100 and
        // 101 only the preferential block is made visible, and the points block keeps its current
        // state.
        if (orderTypeId != 100 && orderTypeId != 101) {
            getBinding().preferentialLayout.setVisibility(8);
            getBinding().pointsLayout.setVisibility(8);
        } else {
            getBinding().preferentialLayout.setVisibility(0);
        }
        ((BillPresenter) getBasePresenter()).applyPreferential("preferential");
        // The extension view's root is taken out of the relative layout for every order type.
        getBinding().relativeLayout.removeView(getExtension().getRoot());
        return true;
    }

    @Override
    public void showSummary(BillAmounts info) {
        Intrinsics.checkNotNullParameter(info, "info");
        TextView textView = getBinding().totalMoney;
        String text;
        if (getShowAmount()) {
            // The shown total is the discounted total plus the query model's preferential amount,
            // e.g. 100.00 + 5.00 gives 105.00, formatted by AppUtils.formatAmount.
            BigDecimal add = info.getTotalDisMoney().add(getQueryModel().getPreferential());
            Intrinsics.checkNotNullExpressionValue(add, "this.add(other)");
            text = "金额合计:" + AppUtils.formatAmount(add);
        } else {
            text = BillUtils.concatObjects("金额合计", ':', "***");
        }
        textView.setText(text);
        // The count is the adapter's item count, so 3 rows display 条目数量: followed by 3 as
        // formatted by AppUtils.formatNumber.
        getBinding().countNum.setText("条目数量:" + AppUtils.formatNumber(Integer.valueOf(getAdapter().getItemCount()), 0, true));
    }
}
