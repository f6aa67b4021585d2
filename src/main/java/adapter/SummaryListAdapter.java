/*
 * Shows a two-column summary: the name from footerValues[0] and the amount from footerValues[2].
 * The amount is written into the company view and masked as "***" when showAmount is false.
 */
package adapter;

import android.content.Context;
import android.view.View;

import app.util.AppUtils;

import java.util.Map;

public class SummaryListAdapter extends BaseDetailAdapter {
    @Override
    public void setFooterValues(String[] values) {
        super.setFooterValues(values);
        headerCells[0].setVisibility(View.GONE);
        // Header cell 2 and each row's company view both take half of screenWidth, keeping the
        // amount column aligned; for example, 1080 gives 540 each.
        headerCells[2].setWidth(screenWidth / 2);
    }

    @Override
    public void bindItem(RowHolder holder, int position) {
        Map item = (Map) getItem(position);
        if (null == item) {
            return;
        }
        holder.accountNameView.setText((CharSequence) item.get(footerValues[0]));
        holder.company.setWidth(screenWidth / 2);
        holder.company.setText(showAmount ? AppUtils.formatAmount(
                item.get(footerValues[2])) : "***");

        holder.textView1.setVisibility(View.GONE);
        holder.textView2.setVisibility(View.GONE);
        holder.textView3.setVisibility(View.GONE);
        holder.accountNoView.setVisibility(View.GONE);
        holder.textView4.setVisibility(View.GONE);
        holder.todaySales.setVisibility(View.GONE);
        holder.priceRate.setVisibility(View.GONE);
    }

    public SummaryListAdapter(Context context) {
        super(context);
    }
}
