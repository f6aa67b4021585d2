/*
 * Renders one row of a bill table. Each cell of a row holder shows the value stored under the
 * column label at the same index in footerValues, formatted by the FieldType that keys maps that
 * label to. Cells with no matching label are hidden. Price and cost columns fall back to a mask
 * depending on the adapter's showAmount and showCost flags.
 */
package app.order;

import android.widget.TextView;

import adapter.BaseDetailAdapter;

import app.util.AppUtils;
import app.util.BillUtils;

import com.fensatra.t1fxzyb.activity.BaseActivity;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class BillListAdapter extends BaseDetailAdapter {
    /**
     * Maps column label to FieldType; labels missing from it are shown as raw text from the row
     * map.
     */
    final Map keys;

    BillListAdapter(Map keys, BaseActivity context) {
        super(context);
        this.keys = keys;
    }

    @Override
    public void bindItem(BaseDetailAdapter.RowHolder viewHolder, int i) {
        CharSequence text;
        Intrinsics.checkNotNullParameter(viewHolder, "viewHolder");
        // Rows are maps keyed by column label; a null row returns early and leaves the holder's
        // cells showing whatever text they last had.
        Map rowData = (Map) getItem(i);
        if (rowData == null) {
            return;
        }
        TextView[] textViewArr = viewHolder.cells;
        Intrinsics.checkNotNullExpressionValue(textViewArr, "viewHolder.columns");
        TextView[] textViewArr2 = textViewArr;
        int i2 = 0;
        int i3 = 0;
        int length = textViewArr2.length;
        while (i2 < length) {
            int i4 = i3 + 1;
            TextView textView = textViewArr2[i2];
            i2++;
            // i3 is the column index of the current cell. With six labels and eight cells, for
            // example, cells 6 and 7 get visibility 8 (View.GONE).
            if (i3 < this.footerValues.length) {
                Map keysMap = this.keys;
                FieldType fieldType = (FieldType) keysMap.get(this.footerValues[i3]);
                if (fieldType == null) {
                    // The cast assumes the row value is a CharSequence; the rows built in
                    // BillPriceGuard hold strings.
                    text = (CharSequence) rowData.get(this.footerValues[i3]);
                } else {
                    // Prices and costs are masked unless the matching visibility flag is set
                    switch (fieldType) {
                        case Number:
                            // Number uses amountScale, while Price, CostPrice and CostMoney use
                            // priceScale; Money goes through formatAmount with no scale argument.
                            text = AppUtils.formatAmountScale(rowData.get(this.footerValues[i3]), BillUtils.amountScale);
                            break;
                        case Money:
                            text = AppUtils.formatAmount(rowData.get(this.footerValues[i3]));
                            break;
                        case Price:
                            text = this.showAmount ? AppUtils.formatAmountScale(rowData.get(this.footerValues[i3]), BillUtils.priceScale) : "***";
                            break;
                        case CostPrice:
                            // CostPrice needs both flags, whereas CostMoney below needs only
                            // showCost.
                            text = (this.showAmount && this.showCost) ? AppUtils.formatAmountScale(rowData.get(this.footerValues[i3]), BillUtils.priceScale) : "***";
                            break;
                        case CostMoney:
                            text = this.showCost ? AppUtils.formatAmountScale(rowData.get(this.footerValues[i3]), BillUtils.priceScale) : "***";
                            break;
                        default:
                            text = (CharSequence) rowData.get(this.footerValues[i3]);
                            break;
                    }
                }
                textView.setText(text);
            } else {
                textView.setVisibility(8);
            }
            i3 = i4;
        }
    }
}
