/*
 * Shows order detail lines in the shared detail row layout, using footerValues as the list of map
 * keys for each column. setFooterValues must run before bindItem. It stores those keys and writes
 * the same strings into the header cells, so each header names the field whose value sits beneath
 * it. bindItem then reads each row map by those keys and masks the price and amount columns with
 * "***" when showAmount is off.
 */
package adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;

import app.util.AppUtils;
import app.util.BillUtils;

import java.util.Map;

public class OrderDetailAdapter extends BaseDetailAdapter {
    @Override
    public void bindFooterValues(SparseArray values, int position) {
        super.bindFooterValues(values, position);
        // Only footer cell 2 is overwritten, and only when there are rows, so an empty list keeps
        // the footer the base class bound.
        if (getCount() > 0) {
            footerCells[2].setText((CharSequence) values.get(2));
        }
    }

    @Override
    public void setFooterValues(String[] values) {
        // The keys are assigned here without calling super, so only the header setup below
        // applies.
        footerValues = values;
        headerCells[0].setVisibility(View.GONE);
        headerCells[1].setText(values[7]);
        headerCells[2].setText("规格/型号");
        headerCells[3].setText(values[9]);
        headerCells[4].setText(values[8]);
        headerCells[5].setText(values[10]);
        headerCells[6].setText("折后金额");

        headerCells[7].setVisibility(View.GONE);
        headerCells[8].setVisibility(View.GONE);
    }

    @Override
    public void bindItem(RowHolder holder, int position) {
        Map item = (Map) getItem(position);
        if (null == item) {
            return;
        }

        holder.accountNoView.setVisibility(View.GONE);
        holder.accountNameView.setText((CharSequence) item.get(footerValues[7]));
        holder.company.setText(BillUtils.concatObjects(new String[]{
                (String) item.get(footerValues[11]), "/",
                (String) item.get(footerValues[12])
        }));
        holder.textView1.setText((CharSequence) item.get(footerValues[9]));
        holder.textView2.setText(AppUtils.formatAmountScale(item.get(footerValues[8]), BillUtils.amountScale));
        holder.textView3.setText(showAmount ? AppUtils.formatAmountScale(item.get(footerValues[10]), BillUtils.priceScale) : "***");
        holder.textView4.setText(showAmount ? AppUtils.formatAmount(item.get(footerValues[15])) : "***");

        holder.todaySales.setVisibility(View.GONE);
        holder.priceRate.setVisibility(View.GONE);
    }

    public OrderDetailAdapter(Context context) {
        super(context);
    }
}
