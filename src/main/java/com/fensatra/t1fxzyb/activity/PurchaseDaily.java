package com.fensatra.t1fxzyb.activity;

import android.os.Bundle;
import android.util.SparseArray;

import adapter.PurchaseGoodsAdapter;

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
 * Top ten purchased goods of a day, opened from the purchase ranking of the daily report. It is
 * the purchase counterpart of the sales top ten (DailySalesList): the same columns and footer, with
 * the purchase query and the purchase goods list.
 */
public class PurchaseDaily extends BaseListActivity {
    private PurchaseGoodsAdapter adapter;
    private final int pageSize = 10;
    private String date;
    private BigDecimal totalAmount = BigDecimal.ZERO;
    private BigDecimal totalCost = BigDecimal.ZERO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleText = "采购前十";
        loadMoreEnabled = false;
        filterVisible = false;
        adapter = new PurchaseGoodsAdapter(this);
        // Row taps open the goods' purchase detail (ListItemDetail type 9), which lists the purchase
        // lines of the row's goods on that date.
        adapter.setMode(9);
        // Without a "date" extra, the device's current date is used.
        date = getIntent().getStringExtra("date");
        if (date == null) {
            date = BillUtils.dateFormat.format(new Date());
        }
        adapter.setDate(date);
        adapter.setColumnCount(3);
        helpText = getString(R.string.purchase_daily);
        reloadData();
    }

    private void reloadData() {
        adapter.setQueryType(selectedIndex);
        // Positional parameters: 33 (the list behind the chart's Call 32, as 30 is behind 29), page
        // size, keyword (none), date, selectedIndex (the period tab), user ID.
        List<Object> parameters = new ArrayList<>();
        parameters.add(33);
        parameters.add(pageSize);
        parameters.add("");
        parameters.add(date);
        parameters.add(selectedIndex);
        parameters.add(BaseApplication.getUserID());
        presenter.loadList(this, parameters);
    }

    @Override
    public void showAlertMessage(String message) {
        if (adapter.getCount() > 0) return;
        DialogUtils.showToast(this, message);
        bindTotals();
    }

    @Override
    public void onSearchKeys(String[] keys) {
        super.onSearchKeys(keys);
        adapter.setFooterValues(keys);
    }

    @Override
    protected void loadData() {
        adapter.attachToListView(listView, true);
        listView.setAdapter(adapter);
    }

    @Override
    protected void refreshAdapterState() {
        super.refreshAdapterState();
        totalAmount = totalCost = BigDecimal.ZERO;
        adapter.clearItems();
        reloadData();
    }

    @Override
    public void onDataLoaded(List resultList, String[] fields, boolean empty) {
        super.onDataLoaded(resultList, fields, empty);
        // The quantity comes from fields[3] and the amount from fields[4], the columns
        // PurchaseGoodsAdapter shows.
        if (!empty) {
            for (Map<String, Object> item : (List<Map<String, Object>>) resultList) {
                totalAmount = totalAmount.add(AppUtils.toBigDecimal(item.get(fields[4])));
                totalCost = totalCost.add(AppUtils.toBigDecimal(item.get(fields[3])));
                adapter.addItem(item);
            }
        }
        bindTotals();
    }

    private void bindTotals() {
        SparseArray<String> footer = new SparseArray<>();
        footer.put(0, "");
        footer.put(1, AppUtils.formatAmountScale(totalCost, BillUtils.amountScale));
        footer.put(2, AppUtils.formatAmount(totalAmount));
        adapter.bindFooterValues(footer, 3);
    }
}
