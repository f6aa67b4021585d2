/*
 * Binds price list rows from maps keyed by footerValues entries 0 to 6, while the base class
 * labels the header. Entry 5 is formatted with BillUtils.amountScale and entry 6 with
 * formatAmount. Entry 6 is masked as "***" unless showAmount holds.
 */
package adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;

import app.util.AppUtils;
import app.util.BillUtils;

import java.util.Map;

public class PriceListAdapter extends BaseDetailAdapter {
    @Override
    public void bindFooterValues(SparseArray values, int position) {
        super.bindFooterValues(values, position);
        if (getCount() > 0) {
            // Footer cell 3 is written only when rows exist; an empty list keeps what super bound.
            footerCells[3].setText((CharSequence) values.get(3));
        }
    }

    @Override
    public void setFooterValues(String[] values) {
        super.setFooterValues(values);
        // Narrows showAmount after super has set it, so in mode 22 a row amount appears only when
        // both showAmount and showCost are true; this can never turn masking off.
        if (mode == 22) {
            showAmount = showAmount && showCost;
        }
    }

    @Override
    public void bindItem(RowHolder holder, int position) {
        Map item = (Map) getItem(position);
        if (null == item) {
            return;
        }

        holder.accountNoView.setText((CharSequence) item.get(footerValues[0]));
        holder.accountNameView.setText((CharSequence) item.get(footerValues[1]));
        holder.company.setText((CharSequence) item.get(footerValues[2]));
        holder.textView1.setText((CharSequence) item.get(footerValues[3]));
        holder.textView2.setText((CharSequence) item.get(footerValues[4]));
        holder.textView3.setText(AppUtils.formatAmountScale(item.get(footerValues[5]), BillUtils.amountScale));
        if (showAmount) {
            holder.textView4.setText(AppUtils.formatAmount(item.get(footerValues[6])));
        } else {
            holder.textView4.setText("***");
        }

        holder.todaySales.setVisibility(View.GONE);
        holder.priceRate.setVisibility(View.GONE);
    }

    public PriceListAdapter(Context context) {
        super(context);
    }
}
