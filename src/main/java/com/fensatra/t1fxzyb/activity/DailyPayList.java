/*
 * Shows one day's payables report as a paged list that can be filtered by keyword, summing
 * payable, paid and balance into a three-cell footer. The day comes from the intent extra "date",
 * or today's date formatted by BillUtils.dateFormat. loadData6 sends a positional request for the
 * current page. onDataLoaded adds each returned row to the adapter and to the totals, then moves
 * the page forward. onLoadMore asks for the next page, while the filter dialog sets a new keyword,
 * clears rows and totals, and restarts from page 1.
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

import adapter.DailyPayAdapter;

import app.util.AppUtils;
import app.util.BillUtils;

import com.fensatra.lite.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class DailyPayList extends BaseListActivity {


    /**
     * Holds every row loaded so far and the footer cells that onDataLoaded fills.
     */
    private DailyPayAdapter listAdapter;
    private int pageSize = 20;
    private String keyword = "";
    /**
     * Raised only when a page is processed in onDataLoaded, so repeated load-more calls before a
     * response ask for the same page.
     */
    private int pageIndex = 1;
    private String date;

    /**
     * Running sums over all loaded pages, reset together with pageIndex and the adapter rows.
     */
    private BigDecimal totalPayable = BigDecimal.ZERO;
    private BigDecimal totalPaid = BigDecimal.ZERO;
    private BigDecimal totalBalance = BigDecimal.ZERO;

    /**
     * The totals and pageIndex are reset before the reload, because onDataLoaded adds each page
     * onto them.
     */
    private void onFilterConfirmed(EditText text, DialogInterface d, int w) {
        keyword = text.getText().toString();
        pageIndex = 1;
        totalBalance = BigDecimal.ZERO;
        totalPaid = BigDecimal.ZERO;
        totalPayable = BigDecimal.ZERO;
        listAdapter.clearItems();
        loadData6();
    }

    /**
     * The request reads pageIndex and keyword as they are now, so the reset in onFilterConfirmed
     * must come before this call.
     */
    private void loadData6() {
        // query id, page size, page index, keyword, date, user id
        List<Object> params = new ArrayList<>();
        params.add(27);
        params.add(pageSize);
        params.add(pageIndex);
        params.add(keyword);
        params.add(date);
        params.add(BaseApplication.getUserID());
        presenter.load(this, params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleText = "应付日报列表";
        showSelectLayout = false;
        loadMoreEnabled = true;
        listAdapter = new DailyPayAdapter(this);
        final Bundle args = this.getIntent().getExtras();
        // The default is used only if "date" is absent from the extras; the same date is given to
        // the adapter and sent with each request.
        date = args.getString("date", BillUtils.dateFormat.format(new Date()));
        listAdapter.setDate(date);
        listAdapter.setMode(7);
        helpText = this.getString(R.string.daily_pay);
        totalPayable = BigDecimal.ZERO;
        totalPaid = BigDecimal.ZERO;
        totalBalance = BigDecimal.ZERO;
        // Requests the first page; later pages come through onLoadMore.
        loadData6();
    }

    @Override
    protected void onFilterClicked() {
        super.onFilterClicked();
        View v = View.inflate(this, R.layout.listfilter, null);
        TextView textView = v.findViewById(R.id.textView);
        EditText accountno = v.findViewById(R.id.accountno);
        textView.setText("供应商名或编码");
        accountno.setHint("输入编码或名称查询");
        LinearLayout layout = v.findViewById(R.id.ordername);
        layout.setVisibility(View.GONE);
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setView(v);
        b.setTitle("选择查询");
        b.setPositiveButton("确定", (d, w) ->
            onFilterConfirmed(accountno, d, w));
        b.setNegativeButton("取消", null);
        b.show();

    }


    @Override
    public void onSearchKeys(String[] branch) {
        super.onSearchKeys(branch);
        // Only the adapter keeps these keys, because onDataLoaded reads the key array passed in
        // with each page.
        listAdapter.setFooterValues(branch);
    }

    @Override
    protected void onLoadMore() {
        super.onLoadMore();
        loadData6();
    }

    @Override
    protected void loadData() {
        listAdapter.attachToListView(listView, true);
        listView.setAdapter(listAdapter);
    }

    @Override
    public void onDataLoaded(List mapList, String[] branch, boolean branch1) {
        super.onDataLoaded(mapList, branch, branch1);
        // When branch1 is true, rows and pageIndex stay as they are, but the footer below is
        // rebound with the existing totals.
        if (!branch1) {
            pageIndex++;
            for (Map map : (List<Map>) mapList) {
                // branch[1..3] name the payable, paid and balance columns. Example: rows with
                // payable values 100 and 25.5 add 125.5 to totalPayable.
                totalPayable = totalPayable.add(AppUtils.toBigDecimal(map.get(branch[1])));
                totalPaid = totalPaid.add(AppUtils.toBigDecimal(map.get(branch[2])));
                totalBalance = totalBalance.add(AppUtils.toBigDecimal(map.get(branch[3])));
                listAdapter.addItem(map);
            }
        }
        // Footer cells 0–2 hold payable, paid and balance; 3 is the cell count passed with them.
        SparseArray<String> array = new SparseArray<>();
        array.put(0, AppUtils.formatAmount(totalPayable));
        array.put(1, AppUtils.formatAmount(totalPaid));
        array.put(2, AppUtils.formatAmount(totalBalance));
        listAdapter.bindFooterValues(array, 3);
    }

}
