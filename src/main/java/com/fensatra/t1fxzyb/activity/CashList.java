/*
 * Shows a paged cash list with a footer of five running totals. queryCashList sends positional
 * keys to the presenter: call number, page size, page, filter text, date, selected index and user
 * id. onDataLoaded appends the returned rows and adds fields 2 through 6 of each row into the
 * totals, which it then pushes to the adapter footer. Refreshing and the filter dialog both clear
 * rows, reset the page to 1 and zero the totals before querying again, so totals restart with the
 * rows. The first query is issued from onCreate.
 */
package com.fensatra.t1fxzyb.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import adapter.SalesOrderAdapter;

import com.fensatra.lite.R;

import app.util.AppUtils;
import app.util.BillUtils;
import app.util.DialogUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CashList extends BaseListActivity {
    private SalesOrderAdapter adapter;
    private String date;
    private int pageSize = 20;
    private int page = 1;
    /**
     * Query call number, sent first in the keys. onCreate replaces it with the "Callno" extra,
     * which defaults to 16.
     */
    private int callNo = 16;
    /**
     * Running totals of fields[2] to fields[6] over all loaded pages. They must be zeroed whenever
     * the rows are cleared.
     */
    private BigDecimal sumField2 = BigDecimal.ZERO;
    private BigDecimal sumField3 = BigDecimal.ZERO;
    private BigDecimal sumField4 = BigDecimal.ZERO;
    private BigDecimal sumField5 = BigDecimal.ZERO;
    private BigDecimal sumField6 = BigDecimal.ZERO;

    @Override
    protected void loadData() {
        this.adapter.attachToListView(this.listView, true);
        this.listView.setAdapter(this.adapter);
    }

    @Override
    protected void refreshAdapterState() {
        super.refreshAdapterState();
        this.adapter.clearItems();
        this.pageTitle = "";
        this.page = 1;
        this.sumField2 = BigDecimal.ZERO;
        this.sumField3 = BigDecimal.ZERO;
        this.sumField4 = BigDecimal.ZERO;
        this.sumField5 = BigDecimal.ZERO;
        this.sumField6 = BigDecimal.ZERO;
        queryCashList();
    }

    @Override
    protected void onFilterClicked() {
        super.onFilterClicked();
        View view = View.inflate(this, R.layout.listfilter, null);
        TextView tv = view.findViewById(R.id.textView);
        final EditText accno = view.findViewById(R.id.accountno);
        tv.setText("账户名或编码");
        accno.setHint("输入编码或名称查询");
        ((LinearLayout) view.findViewById(R.id.ordername)).setVisibility(8);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setTitle("选择查询");
        builder.setPositiveButton("确定", (dialogInterface, i) -> {
            applyFilter(accno, dialogInterface, i);
        });
        builder.setNegativeButton("取消", (DialogInterface.OnClickListener) null);
        builder.show();
    }

    private void applyFilter(EditText accno, DialogInterface dialogInterface, int i) {
        this.adapter.clearItems();
        this.page = 1;
        this.sumField2 = BigDecimal.ZERO;
        this.sumField3 = BigDecimal.ZERO;
        this.sumField4 = BigDecimal.ZERO;
        this.sumField5 = BigDecimal.ZERO;
        this.sumField6 = BigDecimal.ZERO;
        // The entered account name or code becomes pageTitle, which queryCashList sends as the
        // filter key.
        this.pageTitle = accno.getText().toString();
        queryCashList();
    }

    @Override
    public void showAlertMessage(String msg) {
        super.showAlertMessage(msg);
        // Toasts only when no rows are listed.
        if (this.adapter.getCount() <= 0) {
            DialogUtils.showToast(this, msg);
        }
    }

    @Override
    public void onSearchKeys(String[] keys) {
        super.onSearchKeys(keys);
        this.adapter.setFooterValues(keys);
    }

    @Override
    protected void onLoadMore() {
        super.onLoadMore();
        queryCashList();
    }

    @Override
    public void onDataLoaded(List items, String[] fields, boolean distinctResult) {
        super.onDataLoaded(items, fields, distinctResult);
        // A distinct result neither advances the page nor adds rows or totals, but the footer is
        // still rebuilt from the current totals. fields must hold at least seven names.
        if (!distinctResult) {
            this.page++;
            for (Map m : (List<Map>) items) {
                // If a page has rows whose fields[2] values are 10 and 5, sumField2 goes from 0 to
                // 10 to 15, and footer slot 0 shows 15 formatted.
                this.sumField2 = this.sumField2.add(AppUtils.toBigDecimal(m.get(fields[2])));
                this.sumField3 = this.sumField3.add(AppUtils.toBigDecimal(m.get(fields[3])));
                this.sumField4 = this.sumField4.add(AppUtils.toBigDecimal(m.get(fields[4])));
                this.sumField5 = this.sumField5.add(AppUtils.toBigDecimal(m.get(fields[5])));
                this.sumField6 = this.sumField6.add(AppUtils.toBigDecimal(m.get(fields[6])));
                this.adapter.addItem(m);
            }
        }
        // Footer slots 0 to 4 carry the totals for fields[2] to fields[6] in order.
        SparseArray sa = new SparseArray();
        sa.put(0, AppUtils.formatAmount(this.sumField2));
        sa.put(1, AppUtils.formatAmount(this.sumField3));
        sa.put(2, AppUtils.formatAmount(this.sumField4));
        sa.put(3, AppUtils.formatAmount(this.sumField5));
        sa.put(4, AppUtils.formatAmount(this.sumField6));
        this.adapter.bindFooterValues(sa, 5);
    }

    private void queryCashList() {
        List<Object> keys = new ArrayList<>();
        keys.add(Integer.valueOf(this.callNo));
        keys.add(Integer.valueOf(this.pageSize));
        keys.add(Integer.valueOf(this.page));
        keys.add(this.pageTitle);
        keys.add(this.date);
        keys.add(Integer.valueOf(this.selectedIndex));
        keys.add(Integer.valueOf(BaseApplication.getUserID()));
        this.presenter.loadPage(this, keys);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.callNo = getIntent().getIntExtra("Callno", 16);
        String intentDate = getIntent().getStringExtra("date");
        // Without a "date" extra, today's date formatted by BillUtils.dateFormat is used.
        this.date = intentDate != null ? intentDate : BillUtils.dateFormat.format(new Date());
        // Enables onLoadMore, which queries again with the page advanced in onDataLoaded.
        this.loadMoreEnabled = true;
        this.titleText = getString(R.string.cash_list_title);
        this.adapter = new SalesOrderAdapter(this);
        this.adapter.setMode(1);
        this.helpText = getString(R.string.cashhelp);
        queryCashList();
    }
}
