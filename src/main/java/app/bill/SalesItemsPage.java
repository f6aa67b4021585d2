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

public class SalesItemsPage extends BaseDetailFragment<MapBackedItem, BillItem, BillPresenter> implements ItemsContract {

    @Override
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
            public ListRecyclerAdapter.ItemViewHolder createViewHolder(ViewGroup parent, int viewType) {
                Intrinsics.checkNotNullParameter(parent, "parent");
                SalesItemsPage salesItemsPage = SalesItemsPage.this;
                String name;
                String code;
                // Fee bills label their rows as fees, the others as accounts
                if (salesItemsPage.getQueryModel().isFeeBill()) {
                    name = "费用名称";
                    code = "费用编码";
                } else {
                    name = "账户名称";
                    code = "账户编码";
                }
                String[] strArr = {name, code, "备注", "金额"};
                View view = LayoutInflater.from(salesItemsPage.getContext()).inflate(R.layout.business_docadd_item, parent, false);
                return new SalesItemHolder(view, salesItemsPage, strArr);
            }
        };
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v != null ? v.getId() : 0;
        if (id == R.id.multadd || id == R.id.singleadd) {
            if (!ArraysKt.contains(new int[]{102, 105}, getQueryModel().getOrderTypeId()) && getQueryModel().getCount() <= 0) {
                DialogUtils.showToast(getContext(), "请先选择往来单位!");
                return;
            }
            Intent intent = new Intent(getActivity(), AccountChoose.class);
            intent.putExtra("ordertypeid", getQueryModel().getOrderTypeId());
            intent.putExtra("partnerid", getQueryModel().getPartnerId());
            Intrinsics.checkNotNull(v);
            intent.putExtra("multiChoice", v.getId() == R.id.multadd);
            intent.putExtra("isFyBill", ArraysKt.contains(new int[]{102, 103}, getQueryModel().getOrderTypeId()));
            intent.putExtra("payorin", getQueryModel().getOrderTypeId() == 100 ? 1 : 0);
            startActivityForCode(intent, v.getId() != R.id.singleadd ? 2 : 0);
            return;
        }
        super.onClick(v);
    }

    @Override
    public void refresh(int position) {
        getLayoutManager().notifyView(position);
        getAdapter().notifyItemChanged(position);
    }

    @Override
    public boolean initToolbar() {
        getBinding().subjectRow.setVisibility(8);
        getBinding().subjectLabel.setText("科目");
        if (getBinding().contentLayout.getChildCount() > 1) {
            getBinding().contentLayout.removeViewAt(1);
        }
        int orderTypeId = getQueryModel().getOrderTypeId();
        if (orderTypeId != 100 && orderTypeId != 101) {
            getBinding().feeRow.setVisibility(8);
            getBinding().discountRow.setVisibility(8);
        } else {
            getBinding().feeRow.setVisibility(0);
        }
        ((BillPresenter) getBasePresenter()).applyPreferential("preferential");
        getBinding().rootLayout.removeView(getExtension().getView());
        return true;
    }

    @Override
    public void showSummary(BillAmounts info) {
        Intrinsics.checkNotNullParameter(info, "info");
        TextView textView = getBinding().summaryLabel;
        String text;
        if (getShowAmount()) {
            BigDecimal add = info.getTotalDisMoney().add(getQueryModel().getOtherMoney());
            Intrinsics.checkNotNullExpressionValue(add, "this.add(other)");
            text = "金额合计:" + AppUtils.formatAmount(add);
        } else {
            text = BillUtils.concatObjects("金额合计", ':', "***");
        }
        textView.setText(text);
        getBinding().countLabel.setText("条目数量:" + AppUtils.formatNumber(Integer.valueOf(getAdapter().getItemCount()), 0, true));
    }
}
