package com.fensatra.t1fxzyb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import adapter.ItemDetailAdapter;

import app.util.AppUtils;
import app.util.DialogUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The goods lines of one bill, opened from a row of the receivable and sales document lists. The
 * bill is given by its number ("keyword"), its type name ("ordertype") and its date ("orderdate");
 * "queryType" and "category" are the period and the list mode of the list it was opened from.
 * Each line shows code, name, specification, unit, quantity, price and amount; the footer sums
 * quantity and amount over the loaded pages.
 */
public class SalesOrderDetail extends BaseListActivity {
    private ItemDetailAdapter adapter;
    private final int pageSize = 20;
    private int pageIndex = 1;
    private String billNo;
    private String orderType;
    private String orderDate;
    private int queryType;
    private int category;
    private BigDecimal totalQuantity = BigDecimal.ZERO;
    private BigDecimal totalAmount = BigDecimal.ZERO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showSelectLayout = false;
        loadMoreEnabled = true;
        filterVisible = false;
        Intent intent = getIntent();
        titleText = intent.getStringExtra("title");
        billNo = intent.getStringExtra("keyword");
        orderType = intent.getStringExtra("ordertype");
        orderDate = intent.getStringExtra("orderdate");
        queryType = intent.getIntExtra("queryType", 0);
        category = intent.getIntExtra("category", 0);
        helpText = "单据编号:" + billNo + "\n单据类型:" + orderType + "\n单据日期:" + orderDate;
        adapter = new ItemDetailAdapter(this);
        // Mode 16 shows seven columns, the last three as amounts.
        adapter.setMode(16);
        adapter.setColumnCount(5);
        loadLines();
    }

    private void loadLines() {
        // Positional parameters: 26, page size, page, bill number, bill type name, bill date,
        // queryType, category, user ID.
        List<Object> params = new ArrayList<>();
        params.add(26);
        params.add(pageSize);
        params.add(pageIndex);
        params.add(billNo);
        params.add(orderType);
        params.add(orderDate);
        params.add(queryType);
        params.add(category);
        params.add(BaseApplication.getUserID());
        presenter.load(this, params);
    }

    @Override
    protected void loadData() {
        adapter.attachToListView(listView, true);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onLoadMore() {
        super.onLoadMore();
        loadLines();
    }

    @Override
    public void showAlertMessage(String message) {
        super.showAlertMessage(message);
        if (adapter.getCount() <= 0) {
            DialogUtils.showToast(this, message);
        }
    }

    @Override
    public void onSearchKeys(String[] keys) {
        super.onSearchKeys(keys);
        adapter.setFooterValues(keys);
    }

    @Override
    public void onDataLoaded(List list, String[] keys, boolean empty) {
        super.onDataLoaded(list, keys, empty);
        if (!empty) {
            pageIndex++;
            for (Object row : list) {
                Map item = (Map) row;
                totalQuantity = totalQuantity.add(AppUtils.toBigDecimal(item.get(keys[4])));
                totalAmount = totalAmount.add(AppUtils.toBigDecimal(item.get(keys[6])));
                adapter.addItem(item);
            }
        }
        // Footer cells 0..4 sit under the columns 2..6: quantity under column 4, amount under 6.
        SparseArray<String> footer = new SparseArray<>();
        footer.put(0, "");
        footer.put(1, "");
        footer.put(2, AppUtils.formatAmount(totalQuantity));
        footer.put(3, "");
        footer.put(4, AppUtils.formatAmount(totalAmount));
        adapter.bindFooterValues(footer, 5);
    }
}
