/*
 * Paged list of one day's sale or purchase bills, with running totals shown in the list footer.
 * onCreate reads the call number and date from the intent and asks for page 1. requestPage sends a
 * fixed-order parameter list to the presenter. The result comes back through onDataLoaded, which
 * appends the rows, advances pageNo and adds each row's amount and quantity to the footer totals.
 * The filter dialog and refresh both clear the list, totals and page number before asking again,
 * so the sums always cover only the rows now shown.
 */
package com.fensatra.t1fxzyb.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import adapter.PriceListAdapter;

import com.fensatra.lite.R;

import app.util.AppUtils;
import app.util.BillUtils;
import app.util.ModeFlags;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class TodaySalePur extends BaseListActivity {

    private PriceListAdapter priceAdapter;
    /**
     * Query date: the intent's "date" extra, or today formatted with BillUtils.dateFormat.
     */
    private String date;
    private int pageSize = 20;// 每页加载数据
    /**
     * One-based; onDataLoaded advances it only after a load without error, so onLoadMore needs no
     * increment of its own.
     */
    private int pageNo = 1;// 页数
    private String accountNo = "";
    private String accountName = "";
    private String orderNo = "";
    /**
     * Replaced in onCreate; 21 selects the sales bill types in the filter spinner, any other value
     * the purchase types. It is also the first request parameter and the adapter mode.
     */
    private int callNo = 21;
    /**
     * Amount and quantity sums over every page loaded since the last reset; both are zeroed
     * whenever page 1 is requested again.
     */
    private BigDecimal totalAmount = BigDecimal.ZERO;
    private BigDecimal totalQty = BigDecimal.ZERO;
    /**
     * Bill type sent with each request; -1 means no type filter, and only the filter spinner
     * changes it.
     */
    private int filterType = -1;

    /**
     * Runs on the dialog's confirm button: it empties the list, copies the three text filters and
     * resets the totals and page before reloading. Without the reset, new sums would be added to
     * the previous filter's totals.
     */
    private void applyFilter(EditText accountno, EditText accountname,
            EditText ordersno, DialogInterface dialog, int which) {
        priceAdapter.clearItems();
        priceAdapter.notifyDataSetChanged();
        accountNo = accountno.getText().toString();
        accountName = accountname.getText().toString();
        orderNo = ordersno.getText().toString();
        totalAmount = BigDecimal.ZERO;
        totalQty = BigDecimal.ZERO;
        pageNo = 1;
        requestPage();
    }

    /**
     * Parameters go in this order: call number, page size, page number, account number, order
     * number, account name, date, the inherited selectedIndex, user id, filter type.
     */
    private void requestPage() {
        List<Object> params = new ArrayList();
        params.add(callNo);
        params.add(pageSize);
        params.add(pageNo);
        params.add(accountNo);
        params.add(orderNo);
        params.add(accountName);
        params.add(date);
        params.add(selectedIndex);
        params.add(BaseApplication.getUserID());
        params.add(filterType);
        presenter.requestData(this, params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); // Always call the superclass
        // 开启加载更多
        loadMoreEnabled = true;
        titleText = getIntent().getStringExtra("title");
        // 0x0015 is 21, so without a "Callno" extra the screen runs in sales mode.
        callNo = getIntent().getIntExtra("Callno", 0x0015);
        String dateExtra = getIntent().getStringExtra("date");
        date = dateExtra != null ? dateExtra : BillUtils.dateFormat.format(new Date());
        priceAdapter = new PriceListAdapter(this);
        priceAdapter.setMode(callNo);
        helpText = getString(R.string.today_sales);
        if (callNo == 22)
            filterType = -1;
        requestPage();
    }

    @Override
    protected void onFilterClicked() {
        super.onFilterClicked();
        View layout = View.inflate(this,
                R.layout.listfilter, null);
        // Labels for the four filter rows: customer name, clerk, bill number, bill type.
        String[] filterTexts = { "客户名称", "经手人", "单据编号", "单据类型" };
        TextView[] secondaryTexts = {
                (TextView) layout.findViewById(R.id.textView),
                (TextView) layout.findViewById(R.id.textView1),
                (TextView) layout.findViewById(R.id.textView2),
                (TextView) layout.findViewById(R.id.textView3) };
        // Stops at the shorter of the two arrays, so a missing label or view cannot index past the
        // end.
        for (int i = 0; i < secondaryTexts.length
                && i < filterTexts.length; i++)
            secondaryTexts[i].setText(filterTexts[i]);
        final EditText accountno = (EditText) layout
                .findViewById(R.id.accountno);
        final EditText accountname = (EditText) layout
                .findViewById(R.id.accountname);
        final EditText ordersno = (EditText) layout
                .findViewById(R.id.ordersno);
        LinearLayout user = (LinearLayout) layout.findViewById(R.id.clerk);
        user.setVisibility(View.VISIBLE);
        LinearLayout orderType = (LinearLayout) layout
                .findViewById(R.id.ordertype);
        orderType.setVisibility(View.VISIBLE);
        Spinner spinner = (Spinner) layout.findViewById(R.id.spinner);
        final ArrayAdapter<String> spinnerAdapter;
        // Sales mode lists all, sale, sale return and retail bills, and adds sale exchange when
        // ModeFlags.isModeTwo() is true. Purchase mode lists all, purchase, purchase return and
        // purchase exchange.
        if (callNo == 21) {
            String[] spinnerItems;
            if (ModeFlags.isModeTwo()) {
                spinnerItems = new String[] { "全部", "销售单", "销售退货单", "销售换货单",
                        "零售单" };
            } else {
                spinnerItems = new String[] { "全部", "销售单", "销售退货单", "零售单" };
            }

            spinnerAdapter = new ArrayAdapter<String>(this,
                    R.layout.filterlistitem, R.id.textView, spinnerItems);
        } else {
            String[] spinnerItems = new String[] { "全部", "进货单", "进货退货单",
                    "进货换货单" };

            spinnerAdapter = new ArrayAdapter<String>(this,
                    R.layout.filterlistitem, R.id.textView, spinnerItems);
        }
        spinner.setAdapter(spinnerAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                    long id) {
                // In sales mode every choice, including "全部", is looked up in
                // BillUtils.getBillTypes(), and a label missing from that map leaves filterType
                // unchanged. In purchase mode "全部" sets -1.
                if (callNo == 21 || !"全部".equals(spinnerAdapter.getItem(position))) {
                    Map<String, Integer> items = BillUtils.getBillTypes();
                    if (items
                            .containsKey(spinnerAdapter.getItem(position)))
                        filterType = items.get(spinnerAdapter
                                .getItem(position));
                } else
                    filterType = -1;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        // The spinner writes filterType as soon as a choice is made. Cancel therefore reloads
        // nothing, but the choice still applies to the next request.
        builder.setPositiveButton("确定", (dialog, which) -> TodaySalePur.this.applyFilter(accountno, accountname, ordersno, dialog, which));
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    @Override
    public void onSearchKeys(String[] searchKeys) {
        super.onSearchKeys(searchKeys);
        // The column keys also become the footer values of the adapter.
        priceAdapter.setFooterValues(searchKeys);
    }

    @Override
    protected void onLoadMore() {
        super.onLoadMore();
        // pageNo was already advanced by the last successful load, so this fetches the next page.
        requestPage();
    }

    @Override
    protected void loadData() {
        priceAdapter.attachToListView(listView, true);
        listView.setAdapter(priceAdapter);
    }

    @Override
    protected void refreshAdapterState() {
        // Unlike applyFilter, this clears the three text filters but keeps filterType.
        super.refreshAdapterState();
        priceAdapter.clearItems();
        totalAmount = BigDecimal.ZERO;
        totalQty = BigDecimal.ZERO;
        accountNo = "";
        pageNo = 1;
        accountName = "";
        orderNo = "";
        requestPage();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onDataLoaded(List list, String[] searchKeys, boolean isError) {
        // Columns 5 and 6 of searchKeys name the amount and quantity fields. For example, rows
        // with amounts 10.5 and 4 and quantities 2 and 3 add 14.5 and 5 to the totals. On error
        // nothing is added and pageNo stays the same, but the footer is still rebuilt from the
        // current totals.
        super.onDataLoaded(list, searchKeys, isError);
        if (!isError) {
            pageNo++;
            Map<String, Object> item;
            for (Object obj : list) {
                item = (Map<String, Object>) obj;
                totalAmount = totalAmount.add(AppUtils.toBigDecimal(item
                        .get(searchKeys[5])));
                totalQty = totalQty.add(AppUtils.toBigDecimal(item
                        .get(searchKeys[6])));
            }
            priceAdapter.addAll(list);
        }
        SparseArray<String> values = new SparseArray();
        // The amount goes in footer cell 3, rounded to BillUtils.amountScale; the quantity goes in
        // cell 4.
        values.put(3, AppUtils.formatAmountScale(totalAmount,
                BillUtils.amountScale));
        values.put(4, AppUtils.formatAmount(totalQty));
        priceAdapter.bindFooterValues(values, 5);
    }
}
