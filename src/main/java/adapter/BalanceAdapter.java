/*
 * Renders a three-column balance list by reading each row map through the column keys in
 * footerValues, so setFooterValues must run before bindItem. In mode 4 the middle column holds a
 * money value and the last one holds stored text. In other modes the two swap roles. A money value
 * shows as "***" when it is hidden.
 */
package adapter;

import android.content.Context;
import android.view.View;

import app.util.AppUtils;
import app.util.BillUtils;

import java.util.Map;

public class BalanceAdapter extends BaseDetailAdapter {
    public BalanceAdapter(Context context) {
        super(context);
        super.columnCount = 3;
    }

    @Override
    protected void bindFooter(View v) {
        super.bindFooter(v);
        // Each width is an integer share of the screen, e.g. 1080 / 3 = 360 pixels.
        footerCells[0].setWidth(screenWidth / columnCount);
        footerCells[1].setWidth(screenWidth / columnCount);
    }

    @Override
    public void setFooterValues(String[] values) {
        super.setFooterValues(values);

        footerValues = values;
        headerCells[0].setVisibility(View.GONE);
        // Mode 4 builds the money header from the column-2 key followed by a currency unit suffix.
        if (mode == 4) {
            headerCells[2].setText(BillUtils.concatObjects(footerValues[2], "(元)"));
        }
        if (mode == 5) {
            // &= can only clear showAmount, so in mode 5 amounts stay masked once cost viewing is
            // off, until showAmount is set true again elsewhere.
            showAmount &= showCost;
        }
        headerCells[2].setWidth(screenWidth / columnCount);
        headerCells[3].setWidth(screenWidth / columnCount);
    }

    @Override
    public void bindItem(RowHolder holder, int position) {
        Map item = (Map) getItem(position);
        if (item == null) return;
        String[] footerValues = this.footerValues;
        boolean showAmount = this.showAmount;

        holder.accountNameView.setText((CharSequence) item.get(footerValues[1]));
        holder.company.setWidth(screenWidth / columnCount);
        if (mode == 4) {
            // In mode 4 the column-2 value is money and needs both showAmount and showCost to be
            // shown. The column-3 value is shown as stored.
            holder.company.setText(showAmount & showCost ? AppUtils.formatAmount(item.get(footerValues[2])) : "***");
            holder.textView1.setText((CharSequence) item.get(footerValues[3]));
        } else {
            holder.company.setText((CharSequence) item.get(footerValues[2]));
            // Outside mode 4 only showAmount guards the column-3 amount.
            holder.textView1.setText(showAmount ? AppUtils.formatAmount(item.get(footerValues[3])) : "***");
        }
        holder.textView1.setWidth(screenWidth / columnCount);
        holder.textView2.setVisibility(View.GONE);
        holder.textView3.setVisibility(View.GONE);
        holder.accountNoView.setVisibility(View.GONE);
        holder.textView4.setVisibility(View.GONE);
        holder.todaySales.setVisibility(View.GONE);
        holder.priceRate.setVisibility(View.GONE);
    }
}
