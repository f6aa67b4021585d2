/*
 * Shows one day's report as a paged list that can be filtered by keyword, with three running
 * totals in a footer. The day comes from the intent extra "date", or today's date formatted by
 * BillUtils.dateFormat. onCreate builds the adapter and calls loadData4, which passes a positional
 * parameter list to presenter.load. Column keys arrive through onSearchKeys and rows through
 * onDataLoaded, which moves the page forward, adds columns 1–3 of each row to the totals and
 * rebinds the footer. onLoadMore asks for the next page, and the filter dialog resets the paging
 * and totals before reloading from page 1.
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

import adapter.DailyPayAdapter;

import app.util.AppUtils;
import app.util.BillUtils;
import app.util.DialogUtils;

import com.fensatra.lite.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class DailyIncome extends BaseListActivity {

    /**
     * Holds every row loaded so far and the footer cells that onDataLoaded fills.
     */
    private DailyPayAdapter listAdapter;
    private int pageSize = 20;
    private String keyword = "";
    /**
     * Starts at 1 and is raised only in onDataLoaded, so onLoadMore asks for the page after the
     * last one that arrived; a second call before a response asks for the same page again.
     */
    private int pageIndex = 1;
    private String date;

    /**
     * Running sums over all loaded pages, not just the latest one; they are zeroed only in
     * onCreate and onFilterConfirmed.
     */
    private BigDecimal totalSales = BigDecimal.ZERO;
    private BigDecimal totalReceived = BigDecimal.ZERO;
    private BigDecimal totalUnpaid = BigDecimal.ZERO;

    /**
     * The totals and pageIndex must be reset before reloading. onDataLoaded adds each page onto
     * the running sums, so without the reset the new search's rows would add to the old search's
     * totals.
     */
    private void onFilterConfirmed(EditText text, DialogInterface d, int w) {
        pageIndex = 1;
        totalUnpaid = BigDecimal.ZERO;
        totalReceived = BigDecimal.ZERO;
        totalSales = BigDecimal.ZERO;
        listAdapter.clearItems();
        keyword = text.getText().toString();
        loadData4();
    }

    /**
     * The request reads the current pageIndex and keyword, so callers must set both before
     * calling; the empty starting keyword is sent as it is.
     */
    private void loadData4() {
        // query id, page size, page index, keyword, date, user id
        List<Object> params = new ArrayList<>();
        params.add(24);
        params.add(pageSize);
        params.add(pageIndex);
        params.add(keyword);
        params.add(date);
        params.add(BaseApplication.getUserID());
        presenter.load(this, params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showSelectLayout = false;
        titleText = "应收日报统计";
        loadMoreEnabled = true;
        final Bundle args = this.getIntent().getExtras();
        // The default applies only when the extras lack the "date" key; the same date goes to the
        // adapter and into every request.
        date = args.getString("date", BillUtils.dateFormat.format(new Date()));
        listAdapter = new DailyPayAdapter(this);
        listAdapter.setDate(date);
        listAdapter.setMode(6);
        totalUnpaid = BigDecimal.ZERO;
        totalReceived = BigDecimal.ZERO;
        totalSales = BigDecimal.ZERO;
        helpText = this.getString(R.string.daily_incom);
        // Fetches the first page at once; loading more later depends on loadMoreEnabled, set
        // above.
        loadData4();
    }

    @Override
    protected void onFilterClicked() {
        super.onFilterClicked();
        View v = View.inflate(this, R.layout.listfilter, null);
        TextView textView = v.findViewById(R.id.textView);
        EditText accountno = v.findViewById(R.id.accountno);
        textView.setText(BillUtils.concatObjects(new String[]{"名称或编码"}));
        accountno.setHint("输入编码或名称查询");
        LinearLayout layout = v.findViewById(R.id.ordername);
        layout.setVisibility(View.GONE);
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setView(v);
        b.setTitle("选择查询");
        b.setPositiveButton("确定", (d, w) ->
            onFilterConfirmed(accountno, d, w));
        b.setNegativeButton("取消", null);
        b.show();
    }

    @Override
    public void showAlertMessage(String message) {
        super.showAlertMessage(message);
        // The base class handles the message first; the extra toast appears only while no row has
        // been loaded.
        if(listAdapter.getCount() <=0){
            DialogUtils.showToast(this,message);
        }
    }

    @Override
    public void onSearchKeys(String[] branch) {
        super.onSearchKeys(branch);
        // Only the adapter keeps these keys, because onDataLoaded reads the key array passed in
        // with each page.
        listAdapter.setFooterValues(branch);
    }

    @Override
    protected void onLoadMore() {
        super.onLoadMore();
        loadData4();
    }

    @Override
    protected void loadData() {
        listAdapter.attachToListView(listView, true);
        listView.setAdapter(listAdapter);
    }

    @Override
    public void onDataLoaded(List mapList, String[] branch, boolean branch1) {
        super.onDataLoaded(mapList, branch, branch1);
        if (!branch1) {
            pageIndex++;
            for (Map map : (List<Map>) mapList) {
                // branch[1..3] name the summed columns and branch[0] is never summed. Example: a
                // page whose rows hold sales values 10.5 and 4.5, after an earlier page that
                // summed to 20, leaves totalSales at 35.0.
                totalSales = totalSales.add(AppUtils.toBigDecimal(map.get(branch[1])));
                totalReceived = totalReceived.add(AppUtils.toBigDecimal(map.get(branch[2])));
                totalUnpaid = totalUnpaid.add(AppUtils.toBigDecimal(map.get(branch[3])));
                listAdapter.addItem(map);
            }
        }
        // Footer cells 0–2 take sales, received and unpaid in that order; 3 is the cell count
        // passed with them.
        SparseArray<String> array = new SparseArray<>();
        array.put(0, AppUtils.formatAmount(totalSales));
        array.put(1, AppUtils.formatAmount(totalReceived));
        array.put(2, AppUtils.formatAmount(totalUnpaid));
        listAdapter.bindFooterValues(array, 3);
    }

}
