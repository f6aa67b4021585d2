package com.fensatra.t1fxzyb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import adapter.BaseListAdapter;

import com.fensatra.lite.R;

import app.util.AppUtils;
import app.util.BillUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Picks one row of a basic list: the Call in the "callno" extra gives the list (62 warehouses, 63
 * staff, 64 departments, 113 trays of a warehouse, 196 regions) and "title" the screen title. The
 * chosen row goes back with result code callno, each of its columns as a string extra under the
 * column's name. Rows show their first two columns (code, name); the search box filters them.
 */
public class EDchoiceActivility extends SearchMenuActivity {
    private final int pageSize = 20;
    private int callNo;
    /**
     * 0-based, as the lists take it. It advances after each appended page.
     */
    private int page = 0;
    private String keyword = "";
    private BaseListAdapter adapter;

    /**
     * The Calls read their parameters by position. 62 takes the shape the stock-limit screens send
     * (keyword, in/out, user authorisation, include stopped, user, page size, page, 1); 113 the
     * shape of the bill screens (page size, page, warehouse, goods, keyword, stopped trays, 0,
     * user); the others keyword, include stopped, user, page size and page.
     */
    private void loadPage() {
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        // Some callers pass includestop as text ("1"), the others as a number.
        int includeStop = AppUtils.toInt(extras.get("includestop"));
        List<Object> params = new ArrayList<>();
        params.add(callNo);
        if (callNo == 62) {
            params.add(keyword);
            params.add(extras.getInt("inorout", 0));
            params.add(extras.getInt("userAuth", 0));
            params.add(includeStop);
            params.add(BaseApplication.getUserID());
            params.add(pageSize);
            params.add(page);
            params.add(1);
        } else if (callNo == 113) {
            params.add(pageSize);
            params.add(page);
            params.add(extras.getInt("stockid", 0));
            params.add(extras.getInt("goodsid", 0));
            params.add(keyword);
            params.add(extras.getInt("isStop", 0));
            params.add(0);
            params.add(BaseApplication.getUserID());
        } else {
            params.add(keyword);
            params.add(includeStop);
            params.add(BaseApplication.getUserID());
            params.add(pageSize);
            params.add(page);
        }
        presenter.load(this, params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callNo = getIntent().getIntExtra("callno", 62);
        titleText = BillUtils.nullToEmpty(getIntent().getStringExtra("title"));
        titleClickable = false;
        actionVisible = false;
        pullRefreshEnabled = false;
    }

    @Override
    protected void initViews() {
        adapter = new BaseListAdapter(this) {
            @Override
            public void bindViewHolder(ViewHolder holder, int position) {
                Map row = (Map) getItem(position);
                String[] labels = getLabels();
                if (row == null || labels == null) {
                    return;
                }
                holder.findView(R.id.indicator).setVisibility(View.GONE);
                TextView number = (TextView) holder.findView(R.id.number);
                TextView name = (TextView) holder.findView(R.id.name);
                number.setText(BillUtils.concatObjects(labels[0], ':', BillUtils.nullToEmpty(row.get(labels[0]))));
                if (labels.length > 1) {
                    name.setText(BillUtils.concatObjects(labels[1], ':', BillUtils.nullToEmpty(row.get(labels[1]))));
                }
            }

            @Override
            public int getItemLayoutId() {
                return R.layout.edchoice;
            }
        };
        listView.setAdapter(adapter);
        setSearchHint("输入编码或名称查询");
        loadPage();
    }

    @Override
    public void onSearchKeys(String[] keys) {
        super.onSearchKeys(keys);
        adapter.setLabels(keys);
    }

    @Override
    public void onDataLoaded(List data, String[] labels, boolean isEmpty) {
        super.onDataLoaded(data, labels, isEmpty);
        if (!isEmpty) {
            if (adapter.isDistinct()) {
                adapter.replaceAll(data);
                page = 1;
            } else {
                adapter.addAll(data);
                page++;
            }
        }
        // A refresh replaces the rows once; the next page is appended again.
        adapter.setDistinct(false);
    }

    @Override
    protected void onListItemClick(int index) {
        super.onListItemClick(index);
        Map row = (Map) adapter.getItem(index);
        if (row == null) {
            return;
        }
        Intent data = new Intent();
        for (Object key : row.keySet()) {
            Object value = row.get(key);
            data.putExtra(String.valueOf(key), value == null ? null : String.valueOf(value));
        }
        setResult(callNo, data);
        finish();
    }

    /**
     * Footer tap or pull-up: the next page.
     */
    @Override
    protected void onHeaderClick() {
        super.onHeaderClick();
        loadPage();
    }

    /**
     * Pull-down: the first page again, replacing the rows.
     */
    @Override
    protected void onLoadMore() {
        super.onLoadMore();
        int nextPage = page;
        page = 0;
        adapter.setDistinct(true);
        loadPage();
        page = nextPage;
    }

    /**
     * A search starts again from the first page with the typed text.
     */
    @Override
    protected void checkSearchInput() {
        super.checkSearchInput();
        keyword = searchText.getText().toString().trim();
        page = 0;
        adapter.clearItems();
        loadPage();
    }
}
