/*
 * Lists sales documents with a number, a name and four amounts. In modes 18 and 21 a tap loads
 * order-type permissions before opening the document detail. onRowSelected looks up the order type
 * for the row's column-2 type name, and BillLoader fetches the permissions. handleAction then
 * either starts SalesOrderDetail or shows a toast refusing the action. Amounts in rows and in the
 * footer show as "***" when showAmount is false.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.view.View;

import com.fensatra.t1fxzyb.activity.BaseActivity;
import com.fensatra.t1fxzyb.activity.SalesOrderDetail;

import app.network.PriceSourceFactory;
import app.util.AppUtils;
import app.util.BillLoader;
import app.util.BillUtils;
import app.util.DialogUtils;

import java.util.Map;

public class SalesOrderAdapter extends BaseDetailAdapter {
    public SalesOrderAdapter(Context context) {
        super(context);
    }

    @Override
    public void onRowSelected(int position) {
        super.onRowSelected(position);
        // Other modes do nothing beyond the base handler.
        if (mode == 18 || mode == 21) {
            final Map item = (Map) getItem(position);
            if (item == null) return;
            // context2 is cast to BaseActivity, so in these modes the adapter needs a BaseActivity
            // context or the cast throws ClassCastException.
            BillLoader loader = new BillLoader((BaseActivity) context2, "order_type_conf");
            loader.setRepository(PriceSourceFactory.create((BaseActivity) context2, 3));
            // Column 2 holds the document type name, used as the key into
            // BillUtils.getBillTypes().
            loader.setOrderType((Integer) BillUtils.getBillTypes().get(item.get(footerValues[2])));
            // The row is captured as final so the callback can still use it once permissions
            // arrive.
            loader.load(permissions -> handleAction(item, permissions));
        }
    }

    private void handleAction(final Map item, BillLoader.PermissionMap permissions) {
        // The 查看 (view) permission decides between opening the detail and a toast saying the user
        // lacks permission.
        if (permissions.get("查看")) {
            Intent intent = new Intent(context2, SalesOrderDetail.class);
            intent.putExtra("keyword", (String) item.get(footerValues[1]));
            // Type, number and date come from columns 2, 1 and 0. queryType is fixed at 0, and the
            // mode is passed as category.
            intent.putExtra("ordertype", (String) item.get(footerValues[2]));
            intent.putExtra("orderdate", (String) item.get(footerValues[0]));
            intent.putExtra("queryType", 0);
            intent.putExtra("category", mode);
            intent.putExtra("title", "销售单据明细");
            context2.startActivity(intent);
        } else {
            DialogUtils.showToast(context2, "你没有权限执行该行为");
        }
    }

    @Override
    public void bindFooterValues(SparseArray footerValues, int columnCount) {
        // The SparseArray parameter shadows the String[] field, and no text is written when the
        // list is empty.
        super.bindFooterValues(footerValues, columnCount);

        // The footer total is masked whenever the row amounts are masked.
        if (getCount() > 0) {
            footerCells[2].setText(
                    !showAmount ? "***"
                            : (CharSequence) footerValues.get(2));
        }
    }

    @Override
    public void setFooterValues(String[] values) {
        super.setFooterValues(values);

        // Header 5 is relabelled as the balance, and headers 6 and 7 are hidden.
        headerCells[5].setText("余额");
        headerCells[6].setVisibility(View.GONE);
        headerCells[7].setVisibility(View.GONE);
    }

    @Override
    public void bindItem(RowHolder holder, int i) {
        final Map item = (Map) getItem(i);
        if (item == null) return;
        boolean showAmount = this.showAmount;
        String[] footerValues = this.footerValues;

        // Column 0 goes to the number cell and column 1 to the name. Columns 2 to 5 are amounts,
        // all masked together by showAmount.
        holder.accountNoView.setText((CharSequence) item.get(footerValues[0]));
        holder.accountNameView.setText((CharSequence) item.get(footerValues[1]));
        holder.company.setText(showAmount ? AppUtils.formatAmount(item.get(footerValues[2])) : "***");
        holder.textView1.setText(showAmount ? AppUtils.formatAmount(item.get(footerValues[3])) : "***");
        holder.textView2.setText(showAmount ? AppUtils.formatAmount(item.get(footerValues[4])) : "***");
        holder.textView3.setText(showAmount ? AppUtils.formatAmount(item.get(footerValues[5])) : "***");
        holder.textView4.setVisibility(View.GONE);
        holder.todaySales.setVisibility(View.GONE);
        holder.priceRate.setVisibility(View.GONE);
    }
}
