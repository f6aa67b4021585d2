/*
 * Shows a stock list with a name and an amount per row, read from each row map by footerValues[0]
 * and footerValues[1]. setFooterValues relabels header cells 1 and 3 with those same keys and
 * blanks cell 2. bindItem blanks the company and textView2 views, so only the name and amount
 * carry text.
 */
package adapter;

import android.content.Context;
import android.view.View;

import com.fensatra.t1fxzyb.activity.StockList;

import app.util.AppUtils;

import java.util.Map;

public class StockListAdapter extends BaseDetailAdapter {
    private Context context8;

    public StockListAdapter(Context context) {
        super(context);
        this.context8 = context;
    }

    @Override
    public void setFooterValues(String[] values) {
        super.setFooterValues(values);

        // 现存量分析单独赋值
        if (context8 instanceof StockList) {
            // Only inside the StockList activity does the amount also need showCost; elsewhere the
            // showAmount from super stands.
            showAmount = showAmount && showCost;
        }

        footerValues = values;
        // Only cells 0 to 3 are touched; any later header cells keep what super set.
        for (int i = 0; i < headerCells.length; ++i) {
            if (i < 4) {
                headerCells[i].setVisibility(View.VISIBLE);
                // 0-3列需要显示的数据
                if (i == 1) {
                    headerCells[i].setText(values[0]);
                } else if (i == 3){
                    headerCells[i].setText(values[1]);
                } else {
                    headerCells[i].setText("");
                }
            }
        }

        // 隐藏首列
        headerCells[0].setVisibility(View.GONE);
    }

    @Override
    public void bindItem(RowHolder holder, int position) {
        Map item = (Map) getItem(position);
        if (null == item) {
            return;
        }

        holder.accountNoView.setVisibility(View.GONE);
        holder.accountNameView.setText((CharSequence) item.get(footerValues[0]));
        holder.company.setText("");
        holder.textView1.setText(showAmount ? AppUtils.formatAmount(item.get(footerValues[1])) : "***");
        holder.textView2.setText("");

        holder.textView3.setVisibility(View.GONE);
        holder.textView4.setVisibility(View.GONE);
        holder.todaySales.setVisibility(View.GONE);
        holder.priceRate.setVisibility(View.GONE);
    }
}
