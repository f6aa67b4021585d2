/*
 * Shows item detail rows and their header in one of several column layouts chosen by the inherited
 * mode value. setFooterValues stores the column key array and writes the header labels. bindItem
 * then reads each row Map by those same keys, so it must be called after setFooterValues. Amount
 * columns show "***" instead of values while showAmount is false. In modes 9, 12 and 8 it fills
 * the header and rows itself, and for other modes it starts from the base class header.
 */
package adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;

import com.fensatra.t1fxzyb.activity.ListItemDetail;

import app.util.AppUtils;
import app.util.BillUtils;

import java.util.Map;

/**
 * 按模式显示明细表头和明细行
 */
public class ItemDetailAdapter extends BaseDetailAdapter {
    /**
     * The constructor's context, kept so bindFooterValues can check whether the adapter is hosted
     * by a ListItemDetail screen.
     */
    private final Context context9;

    public ItemDetailAdapter(Context context) {
        super(context);
        context9 = context;
    }

    /**
     * The base class fills the footer first. Then, only on a ListItemDetail screen with at least
     * one row, footer cell 3 is overwritten with the value stored at key 3 of the cells array.
     */
    @Override
    public void bindFooterValues(SparseArray cells, int row2) {
        super.bindFooterValues(cells, row2);
        if (context9 instanceof ListItemDetail && getCount() > 0) {
            footerCells[3].setText((CharSequence) cells.get(3));
        }
    }

    /**
     * Column keys double as header labels in modes 12, 8 and 9, so the header is written straight
     * from the same array that bindItem later uses to look up row values.
     */
    @Override
    public void setFooterValues(String[] values) {

        // Stored before any header work because every bindItem branch indexes footerValues, and
        // the mode 9 and 12/8 branches reuse it here.
        footerValues = values;
        // Modes 12 and 8 read keys up to index 15, so values needs at least 16 entries here. Keys
        // 11 and 12 are not headers; bindItem joins them under the fixed column 3 label.
        if (mode == 12 || mode == 8) {
            headerCells[0].setText(values[0]);
            headerCells[1].setText(footerValues[1]);
            headerCells[2].setText(footerValues[7]);
            headerCells[3].setText("规格/型号");
            headerCells[4].setText(footerValues[9]);
            headerCells[5].setText(footerValues[8]);
            headerCells[6].setText(footerValues[10]);
            headerCells[7].setText(footerValues[15]);
            // Rows fill eight views (account no, name, company, four text views, today sales), so
            // the ninth header cell is hidden to keep columns aligned.
            headerCells[8].setVisibility(View.GONE);
        } else if (mode == 9) {
            headerCells[0].setText(values[1]);
            headerCells[1].setText(footerValues[2]);
            headerCells[2].setText(footerValues[3]);
            headerCells[3].setText("规格/型号");
            headerCells[4].setText(footerValues[6]);
            headerCells[5].setText(footerValues[7]);
            headerCells[6].setText(footerValues[11]);
            headerCells[7].setText(footerValues[12]);
            headerCells[8].setVisibility(View.GONE);
            // Amounts stay visible only if cost may also be shown. Because this is an AND on the
            // existing flag, a false value stays false on later calls.
            showAmount = showAmount && showCost;
        } else {
            // Other modes keep the base header. Mode 7 only changes the label of column 3.
            super.setFooterValues(values);
            if (mode == 7) {
                headerCells[3].setText("供应商名称");
            }
        }
    }

    /**
     * Each branch must put the same keys under the same columns that setFooterValues labelled for
     * that mode. For any mode not listed, no view is set here.
     */
    @Override
    public void bindItem(BaseDetailAdapter.RowHolder holder, int position) {
        Map item = ((Map) getItem(position));
        // A row that is not a Map entry (null) leaves the holder untouched.
        if (item == null) return;
        if (mode == 12 || mode == 8) {
            holder.accountNoView.setText((CharSequence) item.get(footerValues[0]));
            holder.accountNameView.setText((CharSequence) item.get(footerValues[1]));

            holder.company.setText((CharSequence) item.get(footerValues[7]));
            // Column 3 shows the values of keys 11 and 12 joined by "/", matching the fixed
            // spec/model header.
            holder.textView1.setText(BillUtils.concatObjects((String) item.get(footerValues[11]), "/", (String) item.get(footerValues[12])));
            holder.textView2.setText((CharSequence) item.get(footerValues[9]));
            // Key 8 is formatted with amountScale and key 10 with priceScale. Mode 9 formats its
            // matching column with plain formatAmount.
            holder.textView3.setText(AppUtils.formatAmountScale(item.get(footerValues[8]), BillUtils.amountScale));
            holder.textView4.setText(showAmount ? AppUtils.formatAmountScale(item.get(footerValues[10]), BillUtils.priceScale) : "***");
            holder.todaySales.setText(showAmount ? AppUtils.formatAmount(item.get(footerValues[15])) : "***");
            holder.priceRate.setVisibility(View.GONE);

        } else if (mode == 9) {
            holder.accountNoView.setText((CharSequence) item.get(footerValues[1]));
            holder.accountNameView.setText((CharSequence) item.get(footerValues[2]));

            holder.company.setText((CharSequence) item.get(footerValues[3]));
            holder.textView1.setText(BillUtils.concatObjects((String) item.get(footerValues[4]), "/", (String) item.get(footerValues[5])));
            holder.textView2.setText((CharSequence) item.get(footerValues[6]));
            holder.textView3.setText(AppUtils.formatAmountScale(item.get(footerValues[7]), BillUtils.amountScale));
            holder.textView4.setText(showAmount ? AppUtils.formatAmount(item.get(footerValues[11])) : "***");
            holder.todaySales.setText(showAmount ? AppUtils.formatAmount(item.get(footerValues[12])) : "***");
            holder.priceRate.setVisibility(View.GONE);

        } else if (mode == 16) {
            holder.accountNoView.setText((CharSequence) item.get(footerValues[0]));
            holder.accountNameView.setText((CharSequence) item.get(footerValues[1]));

            holder.company.setText((CharSequence) item.get(footerValues[2]));
            holder.textView1.setText((CharSequence) item.get(footerValues[3]));
            holder.textView2.setText(showAmount ? AppUtils.formatAmount(item.get(footerValues[4])) : "***");
            holder.textView3.setText(showAmount ? AppUtils.formatAmount(item.get(footerValues[5])) : "***");
            holder.textView4.setText(showAmount ? AppUtils.formatAmount(item.get(footerValues[6])) : "***");
            holder.todaySales.setVisibility(View.GONE);
            holder.priceRate.setVisibility(View.GONE);
        } else if (mode == 6 || mode == 7) {
            holder.accountNoView.setText((CharSequence) item.get(footerValues[0]));
            holder.accountNameView.setText((CharSequence) item.get(footerValues[1]));

            holder.company.setText((CharSequence) item.get(footerValues[2]));
            holder.textView1.setText((CharSequence) item.get(footerValues[3]));
            holder.textView2.setText(showAmount ? AppUtils.formatAmount(item.get(footerValues[4])) : "***");
            holder.textView3.setText(showAmount ? AppUtils.formatAmount(item.get(footerValues[5])) : "***");
            holder.textView4.setText(showAmount ? AppUtils.formatAmount(item.get(footerValues[6])) : "***");
            holder.todaySales.setVisibility(View.GONE);
            holder.priceRate.setVisibility(View.GONE);
        } else if (mode == 13) {
            holder.accountNoView.setText((CharSequence) item.get(footerValues[0]));
            holder.accountNameView.setText((CharSequence) item.get(footerValues[1]));

            holder.company.setText((CharSequence) item.get(footerValues[2]));
            holder.textView1.setText((CharSequence) item.get(footerValues[3]));
            holder.textView2.setText(showAmount ? AppUtils.formatAmount(item.get(footerValues[4])) : "***");
            holder.textView3.setText(showAmount ? AppUtils.formatAmount(item.get(footerValues[5])) : "***");
            holder.textView4.setText(showAmount ? AppUtils.formatAmount(item.get(footerValues[6])) : "***");
            holder.todaySales.setVisibility(View.GONE);
            holder.priceRate.setVisibility(View.GONE);

        }

    }
}
