/*
 * Lists stock balance amounts for one date, twenty rows per page, with a footer showing the total
 * amount so far. The date comes from the "date" extra, or today if it is missing, and each request
 * sends it with the page number and current page title. Each non-empty page is appended, advances
 * the page and adds its amounts to the total. A refresh clears the list, title, total and page
 * before requesting again.
 */
package com.fensatra.t1fxzyb.activity;

import android.os.Bundle;
import android.util.SparseArray;

import adapter.StockListAdapter;

import app.util.AppUtils;
import app.util.BillUtils;

import com.fensatra.lite.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class StockList extends BaseListActivity {
    private StockListAdapter adapter;
    private String queryDate;
    private int pageSize = 20;
    private int pageNo = 1;
    /**
     * Sum of the amount column over every page loaded since the last refresh.
     */
    private BigDecimal totalAmount = BigDecimal.ZERO;

    private void requestList() {
        // Positional request: code 18, page size, page number, page title, user ID, then date. The
        // order must match what the presenter expects.
        List params = new ArrayList<>();
        params.add(18);
        params.add(this.pageSize);
        params.add(this.pageNo);
        params.add(this.pageTitle);
        params.add(BaseApplication.getUserID());
        params.add(this.queryDate);
        this.presenter.request(this, params);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        showSelectLayout = false;
        titleText = "结存金额汇总";
        filterVisible = false;
        loadMoreEnabled = true;
        adapter = new StockListAdapter(this);
        helpText = this.getString(R.string.stockhelp);
        String date = this.getIntent().getStringExtra("date");
        this.queryDate = date != null ? date : BillUtils.DATE_FORMAT.format(new Date());
        this.requestList();
    }

    @Override
    public void onSearchKeys(String[] values) {
        super.onSearchKeys(values);
        this.adapter.setFooterValues(values);
    }

    @Override
    protected void onLoadMore() {
        super.onLoadMore();
        this.requestList();
    }

    @Override
    protected void loadData() {
        this.adapter.attachToListView(this.listView, true);
        this.listView.setAdapter(this.adapter);
    }

    @Override
    protected void refreshAdapterState() {
        super.refreshAdapterState();
        this.adapter.clearItems();
        // The title and total are reset before the request, so the first page rebuilds the footer
        // sum from zero.
        this.pageTitle = "";
        this.totalAmount = BigDecimal.ZERO;
        this.pageNo = 1;
        this.requestList();
    }

    @Override
    public void onDataLoaded(List list, String[] columns, boolean noData) {
        super.onDataLoaded(list, columns, noData);
        if (!noData) {
            ++this.pageNo;
            for (Map row : (List<Map>) list) {
                this.totalAmount = this.totalAmount.add(AppUtils.toBigDecimal(row.get("金额")));
            }

            this.adapter.addAll(list);
        }

        // The footer is rebuilt even when no data came back, so after a refresh with no rows it
        // shows a total of zero.
        SparseArray footer = new SparseArray<>();
        footer.put(0, "");
        footer.put(1, AppUtils.formatAmount(this.totalAmount));
        this.adapter.bindFooterValues(footer, 2);
    }
}
