/*
 * Member query list that requests query 47 with the page size, page, current date, user id and the
 * "queryType" extra when created, then appends each successful result to the adapter and advances
 * the page.
 */
package com.fensatra.t1fxzyb.activity;

import android.os.Bundle;

import adapter.OrderRecordAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/*
 * 排行榜——会员查询列表
 */
public class RankingNewMember extends BaseListActivity {
    private OrderRecordAdapter adapter;
    private int pageSize = 20;
    /**
     * Advanced after each successful load, but in this class loadMemberData is called only from
     * onCreate, so only the first page is requested here.
     */
    private int page = 1;

    // 创建页面
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionVisible = true;
        filterVisible = false;
        showSelectLayout = false;
        titleText = getIntent().getStringExtra("title");
        selectedIndex = getIntent().getIntExtra("queryType", 0);

        adapter = new OrderRecordAdapter(this);
        adapter.setMode(17);
        helpText = "会员查询";
        loadMemberData();
    }

    @Override
    public void onSearchKeys(String[] labels) {
        super.onSearchKeys(labels);
        adapter.setFooterValues(labels);
    }

    @Override
    protected void loadData() {
        adapter.attachToListView(listView, false);
        listView.setAdapter(adapter);
    }

    // 会员查询list加载数据
    @Override
    public void onDataLoaded(List list, String[] labels, boolean error) {
        super.onDataLoaded(list, labels, error);
        if (!error) {
            page++;
            adapter.addAll(list);
        }
    }

    private void loadMemberData() {
        // The presenter reads the parameters by position: query id, page size, page, current date,
        // user id, query type.
        List<Object> params = new ArrayList<>();
        params.add(47);
        params.add(pageSize);
        params.add(page);
        params.add(new Date());
        params.add(BaseApplication.getUserID());
        params.add(selectedIndex);
        presenter.queryList(this, params);
    }
}
