/*
 * Lists purchased goods in four equal columns and opens a goods purchase detail screen for the
 * tapped row. setFooterValues stores the column keys and labels headers 1 to 4 from values 1 to 4.
 * bindItem fills the name, text, quantity and amount cells from keys 1 to 4. onRowSelected sends
 * key 0 as the goods id, together with the query type and date set beforehand through the setters.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.view.View;

import com.fensatra.t1fxzyb.activity.ListItemDetail;

import app.util.AppUtils;
import app.util.BillUtils;

import java.util.Map;

public class PurchaseGoodsAdapter extends BaseDetailAdapter {
    private final Context context4;
    private int queryType;
    private String date;

    public PurchaseGoodsAdapter(Context context) {
        super(context);
        context4 = context;
    }

    @Override
    public void onRowSelected(int position) {
        super.onRowSelected(position);
        Map item = (Map) getItem(position);
        if (item == null) return;

        Intent intent = new Intent(context4, ListItemDetail.class);
        // mode, queryType and date are forwarded unchanged; queryType is 0 and date null until
        // their setters are called.
        intent.putExtra("type", mode);
        intent.putExtra("queryType", queryType);
        intent.putExtra("date", date);
        intent.putExtra("title", "商品采购明细");
        // Only an empty string skips the goodsid extra. A null value passes this check and still
        // reaches AppUtils.toInt.
        if (!"".equals(item.get(footerValues[0]))) {
            intent.putExtra("goodsid", AppUtils.toInt(item.get(footerValues[0])));
        }
        context4.startActivity(intent);
    }

    @Override
    public void bindFooterValues(SparseArray footerValues, int columnCount) {
        super.bindFooterValues(footerValues, columnCount);
        // Cells below columnCount get a quarter of the screen and the rest are hidden; e.g.
        // columnCount 3 keeps cells 0 to 2 and hides cell 3 onward.
        for (int i = 0; i < footerCells.length; i++) {
            if (i < columnCount)
                footerCells[i].setWidth(screenWidth / 4);
            else
                footerCells[i].setVisibility(View.GONE);
        }
        // Text is written only when the list has rows.
        if (getCount() > 0)
            footerCells[1].setText((CharSequence) footerValues.get(1));
    }

    @Override
    public void setFooterValues(String[] values) {
        // The base method is not called here; header text, widths and visibility are all set in
        // this loop.
        footerValues = values;
        headerCells[0].setVisibility(View.GONE);
        for (int i = 1; i < headerCells.length; i++) {
            if (i <= 4) {
                headerCells[i].setText(values[i]);
                headerCells[i].setWidth(screenWidth / 4);
            } else {
                headerCells[i].setVisibility(View.GONE);
            }
        }
        // Amounts stay masked unless cost viewing is allowed as well.
        showAmount &= showCost;
    }

    @Override
    public void bindItem(RowHolder holder, int position) {
        Map item = (Map) getItem(position);
        if (item == null) return;

        holder.accountNoView.setVisibility(View.GONE);
        holder.accountNameView.setText((CharSequence) item.get(footerValues[1]));
        holder.company.setText((CharSequence) item.get(footerValues[2]));
        holder.company.setWidth(screenWidth / 4);
        // Quantity is formatted with BillUtils.amountScale and is never masked; only the column-4
        // amount below honours showAmount.
        holder.textView1.setText(AppUtils.formatAmountScale(item.get(footerValues[3]), BillUtils.amountScale));
        holder.textView1.setWidth(screenWidth / 4);
        holder.textView2.setText(showAmount ? AppUtils.formatAmount(item.get(footerValues[4])) : "***");
        holder.textView2.setWidth(screenWidth / 4);
        holder.textView3.setVisibility(View.GONE);
        holder.textView4.setVisibility(View.GONE);
        holder.todaySales.setVisibility(View.GONE);
        holder.priceRate.setVisibility(View.GONE);
    }

    public void setQueryType(int queryType) {
        this.queryType = queryType;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
