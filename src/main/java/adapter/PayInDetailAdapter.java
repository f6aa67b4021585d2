/*
 * Shows pay-in detail rows in two layouts chosen by the inherited mode value: mode 13 or any other
 * mode. setFooterValues hides the first header cell and relabels the rest. bindItem reads each row
 * Map by the stored column keys and masks amounts with "***" while showAmount is false. In mode
 * 13, selecting a row opens DailyPayInItemDetail for that row's key-0 value.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.fensatra.t1fxzyb.activity.DailyPayInItemDetail;

import app.util.AppUtils;
import app.util.BillUtils;

import java.util.Map;

public class PayInDetailAdapter extends BaseDetailAdapter {

    /**
     * Used both to build the Intent and to start the activity on row selection.
     */
    private Context context10;

    public PayInDetailAdapter(Context context) {
        super(context);
        context10 = context;
    }

    /**
     * 模式 13 下点击行时打开该行的应收总账明细
     */
    @Override
    public void onRowSelected(int currentRowNum) {
        super.onRowSelected(currentRowNum);
        Map map = ((Map) getItem(currentRowNum));
        // Only mode 13 opens a detail screen, and only when the selected row exists as a Map.
        if (mode == 13 && map != null) {
            Intent intent = new Intent(context10, DailyPayInItemDetail.class);
            intent.putExtra("type", 13);
            intent.putExtra("title", "应收总账明细");
            // The keyword passed on is the row's value under key 0, which is never displayed
            // because the account number column is hidden.
            intent.putExtra("keyword", (String) map.get(footerValues[0]));
            context10.startActivity(intent);
        }
    }

    @Override
    public void setFooterValues(String[] values) {
        super.setFooterValues(values);
        // Column 0 is always hidden to match bindItem, which always hides accountNoView.
        headerCells[0].setVisibility(View.GONE);
        // The mode 13 column 3 label is fixed, while columns 2, 4 and 5 add a currency suffix to
        // keys 3, 5 and 6. Key 4's value is shown under that fixed label.
        if (mode == 13) {
            headerCells[1].setText(values[2]);
            headerCells[2].setText(BillUtils.concatObjects(values[3], "(元)"));
            headerCells[3].setText("本期应收(元)");
            headerCells[4].setText(BillUtils.concatObjects(values[5], "(元)"));
            headerCells[5].setText(BillUtils.concatObjects(values[6], "(元)"));
            headerCells[6].setVisibility(View.GONE);
        } else {
            // Keys 0 to 5 shift right by one header cell because cell 0 is hidden.
            headerCells[1].setText(values[0]);
            headerCells[2].setText(values[1]);
            headerCells[3].setText(values[2]);
            headerCells[4].setText(values[3]);
            headerCells[5].setText(values[4]);
            // Cells 5 and 6 are made visible again, so a header earlier set up in mode 13 shows
            // them once the mode changes.
            headerCells[5].setVisibility(View.VISIBLE);
            headerCells[6].setText(values[5]);
            headerCells[6].setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void bindItem(BaseDetailAdapter.RowHolder holder, int position) {
        Map item = ((Map) getItem(position));
        // A null row returns before any visibility change, leaving the recycled holder as it was.
        if (item == null) return;
        if (mode == 13) {
            holder.accountNameView.setText((CharSequence) item.get(footerValues[2]));
            holder.company.setText(showAmount ? AppUtils.formatAmount(item.get(footerValues[3])) : "***");
            holder.textView1.setText(showAmount ? AppUtils.formatAmount(item.get(footerValues[4])) : "***");
            holder.textView2.setText(showAmount ? AppUtils.formatAmount(item.get(footerValues[5])) : "***");
            holder.textView3.setText(showAmount ? AppUtils.formatAmount(item.get(footerValues[6])) : "***");
            // Mode 13 uses only four value columns, so the fifth is hidden.
            holder.textView4.setVisibility(View.GONE);
        } else {
            holder.accountNameView.setText((CharSequence) item.get(footerValues[0]));
            holder.company.setText((CharSequence) item.get(footerValues[1]));
            holder.textView1.setText((CharSequence) item.get(footerValues[2]));
            holder.textView2.setText(showAmount ? AppUtils.formatAmount(item.get(footerValues[3])) : "***");
            holder.textView3.setText(showAmount ? AppUtils.formatAmount(item.get(footerValues[4])) : "***");
            holder.textView4.setText(showAmount ? AppUtils.formatAmount(item.get(footerValues[5])) : "***");
            // Shown again because a recycled holder may last have been bound in mode 13, which hid
            // it.
            holder.textView4.setVisibility(View.VISIBLE);
        }
        // Hidden in both modes, matching the header cell 0 that setFooterValues always hides.
        holder.accountNoView.setVisibility(View.GONE);
        holder.todaySales.setVisibility(View.GONE);
        holder.priceRate.setVisibility(View.GONE);
    }
}
