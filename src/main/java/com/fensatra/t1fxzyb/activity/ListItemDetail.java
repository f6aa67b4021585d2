/*
 * Shows a paged list of item detail rows fetched from the presenter, with a footer holding the
 * running amount and quantity totals. onCreate reads the mode, keyword, query type and date from
 * the intent, then loadList packs positional request parameters for mode 8, 9 or 12 and hands them
 * to the presenter. onDataLoaded appends each page's rows, advances pageIndex and adds every row's
 * amount and quantity to the totals, and onLoadMore simply calls loadList again for the next page.
 * The filter dialog sets filterValue from its spinner, and on confirm applyFilter sets filterText
 * and filterNumber, clears rows and totals, resets the page to 1 and reloads. onSearchKeys must
 * store the column keys before onDataLoaded reads them by index.
 */
package com.fensatra.t1fxzyb.activity;

import android.content.DialogInterface;
import android.content.Intent;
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

import adapter.ItemDetailAdapter;

import com.fensatra.lite.R;

import app.util.AppUtils;
import app.util.BillUtils;
import app.util.ModeFlags;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ListItemDetail extends BaseListActivity {

    /**
     * Free-text filter sent with every request; set only by applyFilter.
     */
    private String filterText = "";
    /**
     * Rows requested per page.
     */
    private int pageSize = 20;
    /**
     * Bill-type filter; -1 means no filter and is what the spinner's first entry "全部" sets.
     */
    private int filterValue = -1;
    /**
     * Bill number filter; mode 12 overwrites it with keyword on every load.
     */
    private String filterNumber = "";
    /**
     * Read again from the "Gettype" extra at the start of each loadList, defaulting to 0; it also
     * picks the filter dialog's labels in mode 8.
     */
    private int sourceType = 0;

    private ItemDetailAdapter listAdapter;

    /**
     * Running totals over every page loaded so far; only applyFilter zeroes them.
     */
    private BigDecimal totalAmount = BigDecimal.ZERO;
    private BigDecimal totalQuantity = BigDecimal.ZERO;

    private int queryType = 0;
    private String date;
    /**
     * Column keys from onSearchKeys; onDataLoaded reads amount and quantity through fixed indexes
     * into this array.
     */
    private String[] columnKeys;
    private String keyword;

    /**
     * Mode from the "type" extra; selects the request layout, filter dialog contents and total
     * columns.
     */
    private int type = 0;

    /**
     * One-based page number; onDataLoaded increments it after each successful load.
     */
    private int pageIndex = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showSelectLayout = false;
        loadMoreEnabled = true;

        Intent intent = getIntent();
        titleText = intent.getStringExtra("title");
        type = intent.getIntExtra("type", 0);

        keyword = intent.getStringExtra("keyword");
        queryType = intent.getIntExtra("queryType", 0);
        String dateExtra = getIntent().getStringExtra("date");
        // Falls back to today's date in BillUtils.dateFormat when no "date" extra is given.
        date = dateExtra != null ? dateExtra : BillUtils.dateFormat.format(new Date());

        listAdapter = new ItemDetailAdapter(this);
        listAdapter.setMode(type);

        loadList();
    }

    private void loadList() {

        // Re-read on every call, so paging and filtering always use the extra's current value.
        sourceType = getIntent().getIntExtra("Gettype", 0);

        // Parameters are positional and their order differs by mode: modes 8 and 12 share one
        // sequence starting with 31 and ending with an empty string, while mode 9 starts with 34,
        // puts filterText and filterValue before the date and sends no sourceType. Any other type
        // leaves the list empty but still calls the presenter.
        List requestParams = new ArrayList();
        switch (type) {
            case 8:
                helpText = "取自系统进销存明细账 当天数据。查询条件为上级操作选择的单据。";

                // Mode 8 parses the keyword as the goods id; modes 9 and 12 take it from the
                // "goodsid" extra, defaulting to 0.
                int goodsId = AppUtils.toInt(keyword);
                requestParams.add(31);
                requestParams.add(pageSize);
                requestParams.add(pageIndex);
                requestParams.add(goodsId);
                requestParams.add(filterNumber);
                requestParams.add(date);

                requestParams.add(sourceType);

                requestParams.add(queryType);
                requestParams.add(filterValue);
                requestParams.add(filterText);
                requestParams.add(BaseApplication.getUserID());

                requestParams.add("");
                break;
            case 9:
                helpText = "取自系统进销存明细账 当天数据。查询条件为上级操作选择的单据。";
                int goodsId2 = getIntent().getIntExtra("goodsid",0);
                requestParams.add(34);
                requestParams.add(pageSize);
                requestParams.add(pageIndex);
                requestParams.add(goodsId2);
                requestParams.add(filterNumber);

                requestParams.add(filterText);

                requestParams.add(filterValue);
                requestParams.add(date);

                requestParams.add(queryType);

                requestParams.add(BaseApplication.getUserID());
                break;
            case 12:
                helpText = "取自系统进销存明细账 当天数据。查询条件为上级操作选择的单据";
                // Mode 12 uses the keyword as the bill number on every load, and applyFilter sets
                // only filterText for this mode, so the number sent never changes.
                filterNumber = keyword;

                int goodsId3 = getIntent().getIntExtra("goodsid", 0);
                requestParams.add(31);
                requestParams.add(pageSize);
                requestParams.add(pageIndex);
                requestParams.add(goodsId3);
                requestParams.add(filterNumber);
                requestParams.add(date);

                requestParams.add(sourceType);

                requestParams.add(queryType);
                requestParams.add(filterValue);
                requestParams.add(filterText);
                requestParams.add(BaseApplication.getUserID());

                requestParams.add("");
                break;
        }
        presenter.load(this, requestParams);
    }

    @Override
    protected void loadData() {
        listAdapter
                .attachToListView(listView, true);
        listView.setAdapter(listAdapter);
    }

    @Override
    protected void onFilterClicked() {
        super.onFilterClicked();
        // Saved so that the negative button or a cancel restores the filter in force before the
        // dialog opened.
        final int previousFilterValue = filterValue;
        // Zeroed while the dialog is open; for a type with no spinner case, confirming sends 0.
        filterValue = 0;

        View filterView = View.inflate(this, R.layout.listfilter, null);
        TextView text1 = (TextView) filterView.findViewById(R.id.textView);
        TextView text2 = (TextView) filterView.findViewById(R.id.textView1);
        TextView text3 = (TextView) filterView.findViewById(R.id.textView2);
        TextView text4 = (TextView) filterView.findViewById(R.id.textView3);
        EditText input1 = (EditText) filterView.findViewById(R.id.accountno);
        EditText input2 = (EditText) filterView.findViewById(R.id.accountname);
        LinearLayout accountNameLayout = (LinearLayout) filterView
                .findViewById(R.id.ordername);
        LinearLayout orderTypeLayout = (LinearLayout) filterView
                .findViewById(R.id.ordertype);
        Spinner orderTypeSpinner = (Spinner) filterView
                .findViewById(R.id.spinner);
        ArrayAdapter<String> spinnerAdapter;

        switch (type) {
            case 8:
                orderTypeLayout.setVisibility(View.VISIBLE);
                spinnerAdapter = new ArrayAdapter<>(
                        this,
                        R.layout.filterlistitem,
                        R.id.textView,
                        (ModeFlags.isModeTwo()) ?
                                new String[] {"全部", "销售单",
                                        "销售退货单", "销售换货单",
                                        "零售单"} :
                                new String[] { "全部", "销售单", "销售退货单", "零售单" });
                // When sourceType is below 2 the name row is hidden and only the number and type
                // labels are set; otherwise the first field is labelled as goods name and the
                // second as bill number.
                if (sourceType < 2) {
                    text1.setText("单据编号");
                    text4.setText("单据类型");
                    accountNameLayout.setVisibility(View.GONE);
                } else {
                    text1.setText("商品名称");
                    text2.setText("单据编号");
                    text4.setText("单据类型");
                }
                orderTypeSpinner.setAdapter(spinnerAdapter);
                orderTypeSpinner
                        .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                            @Override
                            public void onItemSelected(AdapterView<?> arg0,
                                                       View arg1, int arg2, long arg3) {
                                // Labels other than "全部" are looked up in
                                // BillUtils.getBillTypes(); a label missing from that map leaves
                                // filterValue at its previous value.
                                if ("全部".equals(spinnerAdapter.getItem(arg2))) {
                                    filterValue = -1;
                                } else {
                                    Map<String, Integer> billTypes = BillUtils.getBillTypes();
                                    if (billTypes.containsKey(spinnerAdapter.getItem(arg2))) {
                                        filterValue = billTypes.get(spinnerAdapter.getItem(arg2));
                                    }
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> arg0) {

                            }
                        });
                break;
            case 9:
                orderTypeLayout.setVisibility(View.VISIBLE);

                spinnerAdapter = new ArrayAdapter<>(this,
                        R.layout.filterlistitem, R.id.textView, new String[] {
                        "全部", "进货单", "进货退货单", "进货换货单"});

                text1.setText("商品名称");
                text2.setText("单据编号");
                text4.setText("单据类型");

                orderTypeSpinner
                        .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                            @Override
                            public void onItemSelected(AdapterView<?> arg0,
                                                       View arg1, int arg2, long arg3) {

                                if ("全部".equals(spinnerAdapter.getItem(arg2))) {
                                    filterValue = -1;
                                } else {
                                    Map<String, Integer> billTypes = BillUtils.getBillTypes();
                                    if (billTypes.containsKey(spinnerAdapter.getItem(arg2))) {
                                        filterValue = billTypes.get(spinnerAdapter.getItem(arg2));
                                    }
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> arg0) {

                            }
                        });
                orderTypeSpinner.setAdapter(spinnerAdapter);
                break;
            case 12:
                text1.setText("单据编号");
                accountNameLayout.setVisibility(View.GONE);
                orderTypeLayout.setVisibility(View.VISIBLE);
                spinnerAdapter = new ArrayAdapter<>(
                        this,
                        R.layout.filterlistitem,
                        R.id.textView,
                        (ModeFlags.isModeTwo()) ?
                                new String[]{"全部", "销售单", "销售退货单","销售换货单", "零售单"} :
                                new String[]{"全部", "销售单",
                                        "销售退货单", "零售单"}
                            );
                orderTypeSpinner.setAdapter(spinnerAdapter);

                orderTypeSpinner
                        .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                            @Override
                            public void onItemSelected(AdapterView<?> arg0,
                                                       View arg1, int arg2, long arg3) {
                                if ("全部".equals(spinnerAdapter.getItem(arg2))) {
                                    filterValue = -1;
                                } else {
                                    Map<String, Integer> billTypes = BillUtils.getBillTypes();
                                    if (billTypes.containsKey(spinnerAdapter.getItem(arg2))) {
                                        filterValue = billTypes.get(spinnerAdapter.getItem(arg2));
                                    }
                                }

                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> arg0) {

                            }
                        });
                break;
            default:
                break;
        }

        // The positive button passes the name field first and the number field second, so inside
        // applyFilter input1 is the accountname field and input2 the accountno field.
        final EditText e1 = input1;
        final EditText e2 = input2;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(filterView);
        builder.setTitle("选择查询");
        builder.setPositiveButton(
                "确定",
                (dialog, which) -> applyFilter(e2, e1, dialog, which));
        builder.setNegativeButton("取消", (dialog, which) -> filterValue = previousFilterValue);
        // Back or an outside touch restores the saved filter just as the negative button does.
        builder.setOnCancelListener(dialog -> filterValue = previousFilterValue);
        builder.show();
    }

    /**
     * Rows and totals are reset first because onDataLoaded accumulates into them; without this,
     * filtered results would be added to the old list and sums. Field mapping: mode 9, and mode 8
     * with sourceType 2 or more, take filterText from the name field and filterNumber from the
     * number field; mode 8 below 2 and every other mode take filterText from the number field and
     * keep filterNumber.
     */
    private void applyFilter(EditText input1, EditText input2,
                             DialogInterface dialog, int which) {
        listAdapter.clearItems();
        totalAmount = BigDecimal.ZERO;
        totalQuantity = BigDecimal.ZERO;
        // Restarts paging so the reload fetches the first page under the new filter.
        pageIndex = 1;

        switch (type) {
            case 9:
                filterText = input1.getText().toString();
                filterNumber = input2.getText().toString();
                break;
            default:
                if (type == 8) {
                    if (sourceType < 2) {
                        filterText = input2.getText().toString();
                    } else {
                        filterText = input1.getText().toString();
                        filterNumber = input2.getText().toString();
                        break;
                    }
                } else {
                    filterText = input2.getText().toString();
                }
        }

        loadList();
    }

    @Override
    public void onSearchKeys(String[] columnKeys) {
        super.onSearchKeys(columnKeys);

        // Kept in a field because onDataLoaded reads the keys by index rather than from its own
        // parameter.
        this.columnKeys = columnKeys;
        listAdapter.setFooterValues(columnKeys);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onDataLoaded(List dataList, String[] columnKeys, boolean cancelled) {
        super.onDataLoaded(dataList, columnKeys, cancelled);
        if (!cancelled) {
            // Advanced only for loads that were not cancelled, so a cancelled page is requested
            // again. Example: the first load asks for page 1; after it arrives pageIndex is 2 and
            // onLoadMore asks for the next 20 rows.
            pageIndex++;

            for (Map<String, Object> itemMap : (List<Map<String, Object>>) dataList) {
                switch (type) {
                    case 8:
                    case 12:
                        // Modes 8 and 12 take the amount from column key 8 and the quantity from
                        // key 15, mode 9 from keys 7 and 12; other modes add nothing but still
                        // list the rows. Example: two rows with amounts 10.5 and 4 raise
                        // totalAmount from 0 to 14.5.
                        this.totalAmount = totalAmount.add(AppUtils.toBigDecimal(itemMap.get(this.columnKeys[8])));
                        this.totalQuantity = totalQuantity.add(AppUtils.toBigDecimal(itemMap.get(this.columnKeys[15])));
                        break;

                    case 9:
                        this.totalAmount = totalAmount.add(AppUtils.toBigDecimal(itemMap.get(this.columnKeys[7])));
                        this.totalQuantity = totalQuantity.add(AppUtils.toBigDecimal(itemMap.get(this.columnKeys[12])));
                        break;
                }

                listAdapter.addItem(itemMap);
            }
        }

        // 合计行
        SparseArray<Object> footerMap = new SparseArray<>();
        // Rebuilt on every call, cancelled or not, so the footer always shows the totals so far;
        // only slots 0, 3 and 5 of the 6 passed to bindFooterValues are filled.
        footerMap.put(0, "");
        // The amount uses BillUtils.amountScale for its decimal places, while the quantity uses
        // the default AppUtils.formatAmount.
        footerMap.put(3, AppUtils.formatAmountScale(totalAmount,
                BillUtils.amountScale));
        footerMap.put(5, AppUtils.formatAmount(totalQuantity));

        listAdapter.bindFooterValues(footerMap, 6);
    }

    @Override
    protected void onLoadMore() {
        super.onLoadMore();

        // Requests the next page with the current filters, since pageIndex was already advanced by
        // the last successful load.
        loadList();
    }

}
