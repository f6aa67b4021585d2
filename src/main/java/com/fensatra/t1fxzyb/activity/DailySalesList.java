/*
 * Shows a sales detail list for one date, fetched through the inherited presenter, with a footer
 * holding running cost and amount totals. onCreate reads type, date and GetType from the starting
 * intent and triggers the first load. Each load passes a fixed parameter list to
 * presenter.loadList, and onDataLoaded appends the rows and adds them to the totals. Searching or
 * refreshing clears the rows, resets both totals and loads again.
 */
package com.fensatra.t1fxzyb.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import adapter.SalesDetailAdapter;

import app.util.AppUtils;
import app.util.BillUtils;
import app.util.DialogUtils;

import com.fensatra.lite.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 日销售列表，包括搜索功能
 */
public class  DailySalesList extends BaseListActivity {
    private SalesDetailAdapter adapter;
    private int pageSize = 10;
    private String keyword = "";
    /**
     * Query variant chosen by the caller through GetType; it picks the help text and is sent with
     * every load.
     */
    private int getType = 0;
    /**
     * Running totals over every row added since the last reset; they are reset together with the
     * list so the footer matches the rows shown.
     */
    private BigDecimal totalAmount = BigDecimal.ZERO;
    private String[] selectedFields;
    private BigDecimal totalCost = BigDecimal.ZERO;
    private String date;

    /**
     * A new keyword starts from an empty list and zero totals; otherwise the previous search's
     * totals would keep growing.
     */
    private void onSearchConfirmed(EditText edPartial, DialogInterface dialog, int which) {
        adapter.clearItems();
        keyword = edPartial.getText().toString();
        totalAmount = totalCost = BigDecimal.ZERO;
        reloadData();
    }

    /**
     * 重新加载数据
     */
    private void reloadData() {
        // The parameter order is positional: 30, page size, keyword, date, selectedIndex, getType,
        // then the user id.
        adapter.setQueryType(selectedIndex);

        List<Object> parameters = new ArrayList<>();
        parameters.add(30);
        parameters.add(pageSize);
        parameters.add(keyword);
        parameters.add(date);
        parameters.add(selectedIndex);
        parameters.add(getType);
        parameters.add(BaseApplication.getUserID());
        presenter.loadList(this, parameters);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleText = "销售前十";
        loadMoreEnabled = false;

        adapter = new SalesDetailAdapter(this);
        adapter.setMode(getIntent().getIntExtra("type", 0));
        String dateExtra = getIntent().getStringExtra("date");
        // Falls back to the device's current date when no date extra is given.
        date = dateExtra != null ? dateExtra : BillUtils.dateFormat.format(new Date());
        adapter.setDate(date);
        getType = getIntent().getIntExtra("GetType", 0);
        adapter.setColumnCount(3);
        adapter.setFetchType(getType);

        // Types 0 and 1 share the same help text; any other value leaves helpText unchanged.
        switch (getType) {
            case 0:
                helpText = getString(R.string.product_detal);
                break;
            case 1:
                helpText = getString(R.string.product_detal);
                break;
            case 2:
                helpText = getString(R.string.customer_daily);
                break;
            case 3:
                helpText = getString(R.string.sales_dayly);
                break;
        }

        reloadData();
    }

    @Override
    protected void onFilterClicked() {
        super.onFilterClicked();

        View view = View.inflate(this, R.layout.listfilter, null);
        TextView tvName = (TextView) view.findViewById(R.id.textView);
        TextView tvCode = (TextView) view.findViewById(R.id.textView1);
        tvName.setText(BillUtils.concatObjects("名称或编码"));
        final EditText edPartial = (EditText) view.findViewById(R.id.accountno);
        ((EditText) view.findViewById(R.id.accountname)).setVisibility(View.GONE);
        tvCode.setVisibility(View.GONE);
        edPartial.setHint("输入名称或编码查询");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setTitle("选择查询");
        builder.setPositiveButton("确定", (dialog, which) -> onSearchConfirmed(edPartial, dialog, which)
        );
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    @Override
    public void showAlertMessage(String message) {
        // A message appears only when no rows are shown, and then with a footer of the current
        // totals.
        if (adapter.getCount() > 0) return;
        DialogUtils.showToast(this, message);

        SparseArray<String> sparseArray = new SparseArray<>();
        sparseArray.put(0, "");
        sparseArray.put(1, AppUtils.formatAmountScale(totalCost, BillUtils.amountScale));
        sparseArray.put(2, AppUtils.formatAmount(totalAmount));
        adapter.bindFooterValues(sparseArray, 3);
    }

    @Override
    public void onSearchKeys(String[] keys) {
        super.onSearchKeys(keys);
        selectedFields = keys;
        adapter.setFooterValues(keys);
    }

    @Override
    protected void onLoadMore() {
        super.onLoadMore();
        reloadData();
    }

    @Override
    protected void loadData() {
        adapter.attachToListView(listView, true);
        listView.setAdapter(adapter);
    }

    @Override
    protected void refreshAdapterState() {
        super.refreshAdapterState();

        // A refresh drops the keyword as well, so the list returns unfiltered.
        keyword = "";
        totalAmount = totalCost = BigDecimal.ZERO;
        adapter.clearItems();
        reloadData();
    }

    @Override
    public void onDataLoaded(List resultList, String[] fields, boolean queryFinished) {
        super.onDataLoaded(resultList, fields, queryFinished);
        // Rows are added only while the query is not finished, and fields needs at least six names
        // since index 2 is the amount and index 5 the cost; two rows with amounts 10 and 5.5 give
        // a footer amount of 15.5.
        if (!queryFinished) {
            for (Map<String, Object> item : (List<Map<String, Object>>) resultList) {
                totalAmount = totalAmount.add(AppUtils.toBigDecimal(item.get(fields[2])));
                totalCost = totalCost.add(AppUtils.toBigDecimal(item.get(fields[5])));

                adapter.addItem(item);
            }
        }

        // Footer column 0 is blank, column 1 shows the cost at BillUtils.amountScale and column 2
        // the amount; it is rebuilt on every callback.
        SparseArray<String> sparseArray = new SparseArray<>();
        sparseArray.put(0, "");
        sparseArray.put(1, AppUtils.formatAmountScale(totalCost, BillUtils.amountScale));
        sparseArray.put(2, AppUtils.formatAmount(totalAmount));
        adapter.bindFooterValues(sparseArray, 3);
    }
}
