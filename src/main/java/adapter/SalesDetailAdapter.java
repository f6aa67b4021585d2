/*
 * Shows a four-column sales summary and opens a detail screen for the tapped row. setFooterValues
 * labels header cells 1 to 4 with footerValues 0, 1, 5 and 2. bindItem reads the row map with
 * those same keys into the name, company, textView1 and textView2 views, and every sized header
 * and row cell gets a quarter of screenWidth. The setters for mode, fetch type, date and query
 * type only store values. They must be called before a row is tapped, because onRowSelected copies
 * them into the Intent along with the row's footerValues[6] entry as the search keyword.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.view.View;

import com.fensatra.t1fxzyb.activity.ListItemDetail;

import app.util.AppUtils;
import app.util.BillUtils;

import java.util.Map;

public class SalesDetailAdapter extends BaseDetailAdapter {
    private Context context7;

    /**
     * Set through setMode and sent as the "type" extra; stays 0 if setMode is never called.
     */
    private int type = 0;
    private String date;
    private int fetchType;
    private int queryType;

    @Override
    public void onRowSelected(int position) {
        super.onRowSelected(position);
        Map item = (Map) getItem(position);
        if (null == item) {
            return;
        }

        // 跳转到明细页面
        Intent intent = new Intent(context7, ListItemDetail.class);
        intent.putExtra("type", type);
        // footerValues[1] must contain "编号". Otherwise indexOf returns -1 and substring(0, -1)
        // throws. A label such as "X编号" yields the title "X销售明细".
        intent.putExtra("title", BillUtils.concatObjects(new String[]{
                footerValues[1].substring(0, footerValues[1].indexOf("编号")),
                "销售明细"
        }));
        intent.putExtra("date", date);
        intent.putExtra("Gettype", fetchType);
        intent.putExtra("queryType", queryType);
        // The keyword is the row's value under footerValues[6], a key that is never shown in the
        // row itself.
        intent.putExtra("keyword", (String) item.get(footerValues[6]));
        context7.startActivity(intent);
    }

    public SalesDetailAdapter(Context context) {
        super(context);
        this.context7 = context;
        // Four equal columns: with screenWidth 1080, each sized cell below gets 1080 / 4 = 270.
        this.columnCount = 4;
    }

    @Override
    public void bindFooterValues(SparseArray values, int position) {
        super.bindFooterValues(values, position);
        // Footer widths are set even when the list is empty, so the footer stays in step with the
        // header columns.
        footerCells[0].setWidth(screenWidth / columnCount);
        footerCells[1].setWidth(screenWidth / columnCount);
        footerCells[2].setWidth(screenWidth / columnCount);

        if (getCount() > 0) {
            footerCells[1].setText((CharSequence) values.get(1));
        }
    }

    @Override
    public void setFooterValues(String[] values) {
        super.setFooterValues(values);

        // Header cell 0 is hidden to match the hidden accountNoView in each row, and cells 5 and 6
        // are hidden to match the hidden textView3 and textView4.
        headerCells[0].setVisibility(View.GONE);
        headerCells[1].setText(values[0]);
        headerCells[2].setText(values[1]);
        headerCells[2].setWidth(screenWidth / columnCount);
        headerCells[3].setText(values[5]);
        headerCells[3].setWidth(screenWidth / columnCount);
        headerCells[4].setText(values[2]);
        headerCells[4].setWidth(screenWidth / columnCount);

        headerCells[5].setVisibility(View.GONE);
        headerCells[6].setVisibility(View.GONE);
    }

    @Override
    public void bindItem(RowHolder holder, int position) {
        Map item = (Map) getItem(position);
        if (null == item) {
            return;
        }

        holder.accountNoView.setVisibility(View.GONE);
        holder.accountNameView.setText((CharSequence) item.get(footerValues[0]));
        holder.company.setText((CharSequence) item.get(footerValues[1]));
        holder.company.setWidth(screenWidth / columnCount);
        holder.textView1.setText(AppUtils.formatAmountScale(item.get(footerValues[5]), BillUtils.amountScale));
        holder.textView1.setWidth(screenWidth / columnCount);
        holder.textView2.setText(showAmount ? AppUtils.formatAmount(item.get(footerValues[2])) : "***");
        holder.textView2.setWidth(screenWidth / columnCount);

        holder.textView3.setVisibility(View.GONE);
        holder.textView4.setVisibility(View.GONE);
        holder.todaySales.setVisibility(View.GONE);
        holder.priceRate.setVisibility(View.GONE);
    }

    @Override
    public void setMode(int type) {
        this.type = type;
    }

    public void setFetchType(int fetchType) {
        this.fetchType = fetchType;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setQueryType(int queryType) {
        this.queryType = queryType;
    }
}
