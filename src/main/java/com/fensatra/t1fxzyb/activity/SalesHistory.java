package com.fensatra.t1fxzyb.activity;

import android.os.Bundle;
import android.view.Gravity;

import adapter.BalanceAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Past selling prices of one goods (历史售价), opened from the goods sales ranking and from a bill
 * line's menu: extras 商品ID, title, storeId and partnerid; Call 98 lists the sales of that goods,
 * newest first, for the partner (0 = every partner) and the warehouse.
 */
public class SalesHistory extends BaseListActivity {

    private BalanceAdapter adapter;
    private final int pageSize = 20;
    private int pageNo = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadMoreEnabled = true;
        titleText = getIntent().getStringExtra("title");
        adapter = new BalanceAdapter(this);
        adapter.setColumnCount(4);
        adapter.setGravity(Gravity.LEFT);
        loadHistory();
    }

    /** The columns of Call 98 head the list: bill number (hidden), date, partner, price. */
    @Override
    public void onSearchKeys(String[] keys) {
        super.onSearchKeys(keys);
        adapter.setFooterValues(keys);
    }

    @Override
    protected void onLoadMore() {
        super.onLoadMore();
        loadHistory();
    }

    @Override
    protected void loadData() {
        adapter.attachToListView(listView, true);
        listView.setAdapter(adapter);
    }

    private void loadHistory() {
        List<Object> params = new ArrayList<>();
        params.add(98);
        params.add(pageSize);
        params.add(pageNo);
        params.add(getIntent().getIntExtra("商品ID", 0));
        params.add(getIntent().getIntExtra("storeId", 0));
        params.add(getIntent().getIntExtra("partnerid", 0));
        params.add(BaseApplication.getUserID());
        presenter.loadDaily(this, params);
    }

    @Override
    public void onDataLoaded(List list, String[] keys, boolean empty) {
        super.onDataLoaded(list, keys, empty);
        if (!empty) {
            pageNo++;
            for (Object item : list) {
                adapter.addItem((Map) item);
            }
        }
    }
}
