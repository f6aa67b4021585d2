/*
 * Shows the detail rows behind one ranking entry, keeping only the loaded rows whose date and type
 * columns equal the "datelimit" and "typename" intent extras. onCreate configures the ranking
 * adapter from the extras and calls loadRankingData, which queries with callNo, the constant 5,
 * the current date and the user id. onDataLoaded adds the matching rows, sums two of their columns
 * into running totals and writes those totals into a footer. callNo decides which columns are
 * matched and summed, and callNo together with typeName decides how many footer cells there are.
 */
package com.fensatra.t1fxzyb.activity;

import android.os.Bundle;
import android.util.SparseArray;

import adapter.RankingAdapter;

import app.util.AppUtils;
import app.util.BillUtils;
import app.util.DialogUtils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*
 * 排行榜更多明细列表
 */
public class RankingMore extends BaseListActivity {
    private RankingAdapter adapter;
    private BigDecimal totalAmount;
    /**
     * Both totals start at zero, since the initialiser sets totalAmount to ZERO and then
     * totalBalance to the same value. They grow across every onDataLoaded call and are never
     * reset.
     */
    private BigDecimal totalBalance = totalAmount = BigDecimal.ZERO;
    private int callNo;
    private String typeName;
    private String dateLimit;

    // 创建界面
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showSelectLayout = false;
        actionVisible = false;
        filterVisible = false;
        titleText = getIntent().getStringExtra("title");
        // Defaults to 42, which gets the four-column footer.
        callNo = getIntent().getIntExtra("callno", 42);
        typeName = getIntent().getStringExtra("typename");
        dateLimit = getIntent().getStringExtra("datelimit");

        adapter = new RankingAdapter(this);
        adapter.setColumnCount(4);
        adapter.setMode(callNo);
        adapter.setRankType(typeName);
        loadRankingData();
    }

    @Override
    public void showAlertMessage(String error) {
        super.showAlertMessage(error);
        DialogUtils.showToast(this, error);
    }

    @Override
    public void onSearchKeys(String[] labels) {
        super.onSearchKeys(labels);
        adapter.setFooterValues(labels);
    }

    // 绑定列表适配器
    @SuppressWarnings("unchecked")
    @Override
    protected void loadData() {
        // The adapter is attached to the list view before being set as its adapter, with the same
        // call pattern as the other ranking lists.
        adapter.attachToListView(listView, true);
        listView.setAdapter(adapter);
    }

    // 筛选与日期、类型匹配的数据并累计合计值
    @Override
    public void onDataLoaded(List list, String[] labels, boolean error) {
        super.onDataLoaded(list, labels, error);
        if (!error) {
            for (Iterator<Map<String, String>> it = (Iterator<Map<String, String>>) list.iterator(); it.hasNext(); ) {
                Map<String, String> item = it.next();
                // For mode 44 the date and type are in columns 4 and 5, the amount comes from
                // column 3 and the balance from column 2.
                if (callNo == 44) {
                    if (item.get(labels[4]).equals(dateLimit) && item.get(labels[5]).equals(typeName)) {
                        totalAmount = totalAmount.add(AppUtils.toBigDecimal(item.get(labels[3])));
                        totalBalance = totalBalance.add(AppUtils.toBigDecimal(item.get(labels[2])));
                        adapter.addItem(item);
                    }

                } else {
                    // In every other mode the date and type are in columns 0 and 1. Mode 43 sums
                    // columns 3 and 4, and any other mode sums columns 5 and 4.
                    if (item.get(labels[0]).equals(dateLimit) && item.get(labels[1]).equals(typeName)) {
                        if (callNo == 43) {
                            totalAmount = totalAmount.add(AppUtils.toBigDecimal(item.get(labels[3])));
                            totalBalance = totalBalance.add(AppUtils.toBigDecimal(item.get(labels[4])));
                        } else {
                            totalAmount = totalAmount.add(AppUtils.toBigDecimal(item.get(labels[5])));
                            totalBalance = totalBalance.add(AppUtils.toBigDecimal(item.get(labels[4])));
                        }

                        adapter.addItem(item);
                    }

                }
            }
        }

        // 添加聚合数据
        SparseArray<Object> aggvs = new SparseArray<Object>();
        // Mode 42 is checked before typeName and gives four cells: two blanks, the balance at
        // BillUtils.amountScale, and the amount.
        if (callNo == 42) {
            aggvs.put(0, "");
            aggvs.put(1, "");
            aggvs.put(2, AppUtils.formatAmountScale(totalBalance, BillUtils.amountScale));
            aggvs.put(3, AppUtils.formatAmount(totalAmount));

            adapter.bindFooterValues(aggvs, 4);
        } else if (typeName.contains("回款")) { // 回款
            aggvs.put(0, "");
            aggvs.put(1, AppUtils.formatAmount(totalAmount));

            adapter.bindFooterValues(aggvs, 2);
        } else if (typeName.contains("欠款")) { // 欠款
            aggvs.put(0, "");
            aggvs.put(1, AppUtils.formatAmount(totalAmount));

            adapter.bindFooterValues(aggvs, 2);
        } else {
            aggvs.put(0, "");
            aggvs.put(1, AppUtils.formatAmountScale(totalBalance, BillUtils.amountScale));
            aggvs.put(2, AppUtils.formatAmount(totalAmount));

            adapter.bindFooterValues(aggvs,3);
        }
    }

    private void loadRankingData() {
        // Only one ranking query is sent per screen, and all filtering to the chosen date and type
        // happens on the client in onDataLoaded.
        presenter.queryRanking(this, callNo, 5, new Date(), BaseApplication.getUserID());
    }
}
