/*
 * Shows a four-column daily receivable or payable list and opens a detail screen for the tapped
 * row. setFooterValues stores the column-key array and labels the headers for the mode (6, 7 or
 * 30). bindItem reads a name from key 0 and three values from keys 1 to 3. onRowSelected sends the
 * row's key-4 value together with the date given to setDate. setEnabled turns that navigation off,
 * and setRawValues makes the three value cells show stored text instead of formatted, maskable
 * amounts.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.fensatra.t1fxzyb.activity.DailyPayInItemDetail;
import com.fensatra.t1fxzyb.activity.TrafficStatistics;

import app.util.AppUtils;
import app.util.BillUtils;

import java.util.Map;

public class DailyPayAdapter extends BaseDetailAdapter {
    /**
     * Kept to start the detail activity and to test whether the host screen is TrafficStatistics.
     */
    private Context context6;
    private boolean enabled = true;
    private String date;
    private boolean rawValues;

    public DailyPayAdapter(Context context) {
        super(context);
        context6 = context;
        columnCount = 4;
    }

    @Override
    public void onRowSelected(int position) {
        super.onRowSelected(position);
        Map item = (Map) getItem(position);
        if (item == null) return;

        // When disabled, a tap still reaches the base handler but opens nothing.
        if (enabled) {
            Intent intent = new Intent(context6, DailyPayInItemDetail.class);
            intent.putExtra("type", mode);
            // Mode 7 is the supplier payable view; every other mode gets the customer receivable
            // title.
            if (mode == 7) {
                intent.putExtra("title", "供应商应付明细");
            } else {
                intent.putExtra("title", "客户应收明细");
            }
            intent.putExtra("date", date);
            // The cast expects a String at key 4; any other value type throws ClassCastException.
            intent.putExtra("keyword", (String) item.get(footerValues[4]));
            context6.startActivity(intent);
        }
    }

    @Override
    protected void bindFooter(View v) {
        super.bindFooter(v);
        footerCells[0].setWidth(screenWidth / columnCount);
        footerCells[1].setWidth(screenWidth / columnCount);
        footerCells[2].setWidth(screenWidth / columnCount);
        footerCells[3].setWidth(screenWidth / columnCount);
    }

    @Override
    public void setFooterValues(String[] values) {
        super.setFooterValues(values);

        // This is assigned after the super call, so within TrafficStatistics amounts are unmasked
        // once this method returns.
        if (context6 instanceof TrafficStatistics) {
            showAmount = true;
        }
        footerValues = values;
        headerCells[0].setVisibility(View.GONE);
        headerCells[1].setText(values[0]);
        headerCells[2].setWidth(screenWidth / columnCount);
        headerCells[4].setText(values[3]);
        if (mode == 6) {
            // substring(0, 2) keeps the first two characters of each label, so a label shorter
            // than two characters throws StringIndexOutOfBoundsException.
            headerCells[2].setText(BillUtils.concatObjects("当日", values[1].substring(0, 2)));
            headerCells[3].setText(BillUtils.concatObjects("当日", values[2].substring(0, 2)));
        } else if (mode == 7) {
            headerCells[2].setText("当日应付");
            headerCells[3].setText("当日已付");
            // Mode 7 overwrites header 4, which was set from values[3] just above.
            headerCells[4].setText("应付余额");
        }
        headerCells[3].setWidth(screenWidth / columnCount);
        headerCells[4].setVisibility(View.VISIBLE);
        headerCells[4].setWidth(screenWidth / columnCount);
        // This block runs after the generic labelling, so in mode 30 headers 1 to 4 end up showing
        // values 0 to 3 exactly as given.
        if (mode == 30) {
            headerCells[1].setText(values[0]);
            headerCells[2].setText(values[1]);
            headerCells[3].setText(values[2]);
            headerCells[4].setText(values[3]);
        }
    }

    @Override
    public void bindItem(RowHolder holder, int i) {
        Map item = (Map) getItem(i);
        if (item == null) return;
        String[] footerValues = this.footerValues;
        holder.accountNameView.setText((CharSequence) item.get(footerValues[0]));
        // Raw mode shows the three values as stored and ignores showAmount. Otherwise each value
        // is formatted and shown as "***" when amounts are hidden.
        if (rawValues) {
            holder.company.setText((CharSequence) item.get(footerValues[1]));
            holder.textView1.setText((CharSequence) item.get(footerValues[2]));
            holder.textView2.setText((CharSequence) item.get(footerValues[3]));
        } else {
            holder.company.setText(showAmount ? AppUtils.formatAmount(item.get(footerValues[1])) : "***");
            holder.textView1.setText(showAmount ? AppUtils.formatAmount(item.get(footerValues[2])) : "***");
            holder.textView2.setText(showAmount ? AppUtils.formatAmount(item.get(footerValues[3])) : "***");
        }
        holder.company.setWidth(screenWidth / columnCount);
        holder.textView1.setWidth(screenWidth / columnCount);
        holder.textView2.setWidth(screenWidth / columnCount);
        // Only the name and three value cells stay visible, matching the four footer cells sized
        // in bindFooter.
        holder.textView3.setVisibility(View.GONE);
        holder.accountNoView.setVisibility(View.GONE);
        holder.textView4.setVisibility(View.GONE);
        holder.todaySales.setVisibility(View.GONE);
        holder.priceRate.setVisibility(View.GONE);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setRawValues(boolean value) {
        this.rawValues = value;
    }
}
