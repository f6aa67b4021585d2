/*
 * Binds report rows from maps read by the keys in footerValues 0 to 6. Entries 5 and 6 are both
 * formatted with BillUtils.amountScale, and entry 6 becomes "***" when showAmount is false.
 */
package adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;

import app.util.AppUtils;
import app.util.BillUtils;

import java.util.Map;

public class ReportListAdapter extends BaseDetailAdapter {
    @Override
    public void bindFooterValues(SparseArray values, int position) {
        super.bindFooterValues(values, position);
        if (getCount() > 0) {
            // Only footer cell 3 is overwritten, and only when there are rows, so an empty report
            // keeps the footer the base class produced.
            footerCells[3].setText((CharSequence) values.get(3));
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

        // Unlike the price list, the last column keeps a fixed scale here instead of formatAmount.
        holder.textView4.setText(showAmount ? AppUtils.formatAmountScale(item.get(footerValues[6]), BillUtils.amountScale) : "***");
        holder.todaySales.setVisibility(View.GONE);
        holder.priceRate.setVisibility(View.GONE);
    }

    public ReportListAdapter(Context context) {
        super(context);
    }
}
