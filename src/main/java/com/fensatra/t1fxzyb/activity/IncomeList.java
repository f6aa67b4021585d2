/*
 * Loads the income daily report page by page through presenter.loadDaily and appends each page's
 * rows to a five-column BalanceAdapter. It adds the keys[3] value of every row to total, which
 * feeds the footer. pageNo and total are the shared state. A non-empty load moves pageNo forward,
 * and refreshAdapterState resets both before reloading from page 1.
 */
package com.fensatra.t1fxzyb.activity;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;

import adapter.BalanceAdapter;

import com.fensatra.lite.R;

import app.util.AppUtils;
import app.util.BillUtils;
import app.util.DialogUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Paged income daily report, opened from the income analysis of the daily report. It mirrors the
 * cost daily list: the footer shows a running total over every loaded page.
 */
public class IncomeList extends BaseListActivity {

    private String queryDate;
    private BalanceAdapter adapter;
    private final int pageSize = 20;
    /**
     * The next page to request. It advances only after a non-empty load, so an empty page is
     * requested again on the next load-more.
     */
    private int pageNo = 1;
    private BigDecimal total = BigDecimal.ZERO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showSelectLayout = true;
        loadMoreEnabled = true;
        // A missing "date" defaults to today, formatted with BillUtils.dateFormat.
        queryDate = getIntent().getStringExtra("date");
        if (queryDate == null) {
            queryDate = BillUtils.dateFormat.format(new Date());
        }
        titleText = "收入日报统计";
        adapter = new BalanceAdapter(this);
        adapter.setColumnCount(5);
        adapter.setGravity(Gravity.LEFT);
        helpText = getString(R.string.income_daily);
        loadIncome();
    }

    @Override
    public void showAlertMessage(String message) {
        super.showAlertMessage(message);
        // On top of what the base class does, the toast appears only while no rows are listed.
        if (adapter.getCount() <= 0) {
            DialogUtils.showToast(this, message);
        }
    }

    @Override
    public void onSearchKeys(String[] keys) {
        super.onSearchKeys(keys);
        // The column keys sent by the server are passed on to the adapter's footer.
        adapter.setFooterValues(keys);
    }

    @Override
    protected void onLoadMore() {
        super.onLoadMore();
        loadIncome();
    }

    @Override
    protected void loadData() {
        adapter.attachToListView(listView, true);
        listView.setAdapter(adapter);
    }

    @Override
    protected void refreshAdapterState() {
        super.refreshAdapterState();
        // Paging and the total restart before the reload. Otherwise the footer would count the old
        // rows twice and the request would skip past page 1.
        total = BigDecimal.ZERO;
        pageNo = 1;
        adapter.clearItems();
        loadIncome();
    }

    private void loadIncome() {
        // Positional parameters in the order the cost daily list sends them: 37, page size, page
        // number, 0, date, selectedIndex (the period tab), user ID.
        List<Object> params = new ArrayList<>();
        params.add(37);
        params.add(pageSize);
        params.add(pageNo);
        params.add(0);
        params.add(queryDate);
        params.add(selectedIndex);
        params.add(BaseApplication.getUserID());
        presenter.loadDaily(this, params);
    }

    @Override
    public void onDataLoaded(List list, String[] keys, boolean empty) {
        super.onDataLoaded(list, keys, empty);
        if (!empty) {
            pageNo++;
            for (Object item : list) {
                Map map = (Map) item;
                // keys[3] names the summed column. For example, pages whose rows sum to 100 and
                // then 50 leave total at 150.
                total = total.add(AppUtils.toBigDecimal(map.get(keys[3])));
                adapter.addItem(map);
            }
        }
        // The footer is rebuilt even after an empty load, so it keeps showing the running total in
        // slot 1.
        SparseArray<String> footer = new SparseArray<>();
        footer.put(1, AppUtils.formatAmount(total));
        adapter.bindFooterValues(footer, 2);
    }
}
