/*
 * Paged list of one customer's arrears, with the customer id read from the "keyword" extra.
 * loadArrearsData sends query 46 with the page size, page, customer id, current date, user id and
 * query type, and onLoadMore requests the next page the same way. onDataLoaded appends the rows,
 * adds columns 1 and 2 into running totals and redraws a two-cell footer with them.
 */
package com.fensatra.t1fxzyb.activity;

import android.os.Bundle;
import android.util.SparseArray;

import adapter.OrderRecordAdapter;

import app.util.AppUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*
 * 客户欠款排行列表
 */
public class RankingMostArrears extends BaseListActivity {
    private OrderRecordAdapter adapter;
    private BigDecimal totalAmount;
    /**
     * Both totals start at zero and add up every page loaded so far, so the footer shows the sum
     * of all rows that have been appended.
     */
    private BigDecimal totalBalance = totalAmount = BigDecimal.ZERO;
    private int pageSize = 20;
    private int page = 1;
    private String keyword;

    // 创建页面
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        filterVisible = false;
        showSelectLayout = false;
        loadMoreEnabled = true;
        titleText = getIntent().getStringExtra("title");
        keyword = getIntent().getStringExtra("keyword");
        // The query type from the intent goes to the adapter and is also sent as the last query
        // parameter.
        selectedIndex = getIntent().getIntExtra("queryType", 0);

        adapter = new OrderRecordAdapter(this);
        adapter.setMode(16);
        adapter.setQueryType(selectedIndex);
        helpText = "取自系统往来单位应收应付统计+往来单位回款统计 ，默认取当天到期的应收数据。触击行可以联查到其对应的明细列表";
        loadArrearsData();
    }

    @Override
    public void onSearchKeys(String[] labels) {
        super.onSearchKeys(labels);
        adapter.setFooterValues(labels);
    }

    @Override
    protected void onLoadMore() {
        super.onLoadMore();
        loadArrearsData();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void loadData() {
        adapter.attachToListView(listView, true);
        listView.setAdapter(adapter);
    }

    // 加载客户欠款列表并累计合计值
    @Override
    public void onDataLoaded(List list, String[] labels, boolean error) {
        super.onDataLoaded(list, labels, error);
        if (!error) {
            // The page advances only after a successful load, so a failed load is requested again
            // at the same page.
            page++;
            for (Iterator<Map<String, String>> it = (Iterator<Map<String, String>>) list.iterator(); it.hasNext(); ) {
                Map<String, String> item = it.next();
                totalAmount = totalAmount.add(AppUtils.toBigDecimal(item.get(labels[1])));
                totalBalance = totalBalance.add(AppUtils.toBigDecimal(item.get(labels[2])));
            }
            adapter.addAll(list);
        }
        // 添加聚合数据
        SparseArray<Object> aggvs = new SparseArray<Object>();
        aggvs.put(0, AppUtils.formatAmount(totalAmount));
        aggvs.put(1, AppUtils.formatAmount(totalBalance));
        adapter.bindFooterValues(aggvs, 2);
    }

    private void loadArrearsData() {
        // When the parsed customer id is 0 or negative, no request is sent, so the list stays
        // empty and the page never advances.
        int key = AppUtils.toInt(keyword);
        if (key > 0) {
            List<Object> params = new ArrayList<>();
            // The presenter reads the parameters by position: query id, page size, page, customer
            // id, current date, user id, query type.
            params.add(46);
            params.add(pageSize);
            params.add(page);
            params.add(key);
            params.add(new Date());
            params.add(BaseApplication.getUserID());
            params.add(selectedIndex);
            presenter.queryList(this, params);
        }
    }

    @Override
    protected void onFilterClicked() {
        super.onFilterClicked();
    }

}
