/*
 * Shows a paged list from presenter.loadPage, with a footer holding the running sum of one column
 * across every loaded page. pageIndex advances by one after each non-empty page. A search or a
 * refresh resets the page, the loaded rows and the total before requesting again. callNo comes
 * from the "Callno" extra and also picks the help text.
 */
package com.fensatra.t1fxzyb.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import adapter.StockListAdapter;

import com.fensatra.lite.R;

import app.util.AppUtils;
import app.util.BillUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TodayIncome extends BaseListActivity {

    private StockListAdapter adapter;
    private int pageSize = 20;
    private int pageIndex = 1;
    private String orderName = "";
    private String accountNo = "";
    private String orderNo = "";
    private String date;
    /**
     * 19 selects the today_incom help text, and any other value selects today_pay.
     */
    private int callNo = 19;
    private BigDecimal totalAmount = BigDecimal.ZERO;

    /**
     * Restarts at page 1 with no rows and a zero total, so the footer sums only results for the
     * new filter.
     */
    private void onSearchConfirm(EditText editText, DialogInterface dialog, int which) {
        pageIndex = 1;
        adapter.clearItems();
        totalAmount = BigDecimal.ZERO;
        accountNo = editText.getText().toString();
        requestPage();
    }

    /**
     * The parameter list is positional: call number, page size, page index, account filter, order
     * name, order number, date, selectedIndex and user id. Reordering it changes the request.
     */
    private void requestPage() {
        List params = new ArrayList();
        params.add(callNo);
        params.add(pageSize);
        params.add(pageIndex);
        params.add(accountNo);
        params.add(orderName);
        params.add(orderNo);
        params.add(date);
        params.add(selectedIndex);
        params.add(BaseApplication.getUserID());
        presenter.loadPage(this, params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadMoreEnabled = true;
        titleText = getIntent().getStringExtra("title");
        callNo = getIntent().getIntExtra("Callno", 19);
        String dateExtra = getIntent().getStringExtra("date");
        // Without a "date" extra, the list uses today's date formatted with BillUtils.dateFormat.
        date = dateExtra != null ? dateExtra : BillUtils.dateFormat.format(new Date());
        adapter = new StockListAdapter(this);
        if (callNo == 19) {
            helpText = getString(R.string.today_incom);
        } else {
            helpText = getString(R.string.today_pay);
        }
        totalAmount = BigDecimal.ZERO;
        requestPage();
    }

    @Override
    protected void onFilterClicked() {
        super.onFilterClicked();
        View dialogView = View.inflate(TodayIncome.this, R.layout.listfilter, null);
        TextView label = (TextView) dialogView.findViewById(R.id.textView);
        EditText searchInput = (EditText) dialogView.findViewById(R.id.accountno);
        label.setText("名称或编码");
        searchInput.setHint("输入客户名称查询");
        ((LinearLayout) dialogView.findViewById(R.id.ordername)).setVisibility(View.GONE);
        AlertDialog.Builder filterDialog = new AlertDialog.Builder(TodayIncome.this);
        filterDialog.setView(dialogView);
        filterDialog.setPositiveButton("确定", (dialog, which) -> onSearchConfirm(searchInput, dialog, which));
        filterDialog.setTitle("选择查询");
        filterDialog.setNegativeButton("取消", null);
        filterDialog.show();
    }

    @Override
    public void onSearchKeys(String[] keys) {
        super.onSearchKeys(keys);
        adapter.setFooterValues(keys);
    }

    @Override
    protected void onLoadMore() {
        super.onLoadMore();
        requestPage();
    }

    @Override
    protected void loadData() {
        adapter.attachToListView(listView, true);
        listView.setAdapter(adapter);
    }

    /**
     * Unlike a search, a refresh also drops every text filter.
     */
    @Override
    protected void refreshAdapterState() {
        super.refreshAdapterState();
        adapter.clearItems();
        pageIndex = 1;
        accountNo = "";
        orderName = "";
        orderNo = "";
        totalAmount = BigDecimal.ZERO;
        requestPage();
    }

    @Override
    public void onDataLoaded(List data, String[] footerKeys, boolean noData) {
        super.onDataLoaded(data, footerKeys, noData);
        // footerKeys[1] names the summed column. Values are added as BigDecimal, e.g. 12.50 and
        // 7.50 bring the total to 20.00. When noData is true, the page index stays put and the
        // footer is redrawn with the unchanged total.
        if (!noData) {
            pageIndex++;
            Iterator dataIterator = data.iterator();
            Map item = null;
            while (dataIterator.hasNext()) {
                item = (Map) dataIterator.next();
                totalAmount = totalAmount.add(AppUtils.toBigDecimal(item.get(footerKeys[1])));
            }
            adapter.addAll(data);
        }
        // Footer row: empty label cell followed by the running total
        SparseArray footerField = new SparseArray();
        footerField.put(0, "");
        footerField.put(1, AppUtils.formatAmount(totalAmount));
        adapter.bindFooterValues(footerField, 2);
    }
}
