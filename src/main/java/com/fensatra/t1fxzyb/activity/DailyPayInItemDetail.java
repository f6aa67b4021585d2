/*
 * Shows the detail documents behind one entry as a paged list, where the intent extra "type" picks
 * the request shape, the filter choices and the footer. The intent's "keyword" is turned into an
 * id for types 6, 16 and 7, and type 13 also queries over a date range chosen from a popup on the
 * title. loadData5 builds the parameters for the current type and always calls presenter.load,
 * even with an empty list. onSearchKeys stores the column keys that onDataLoaded later uses to add
 * columns 4–6 of each row to running totals. The filter dialog, the date popup and
 * refreshAdapterState each reset paging and totals before reloading, so pages never pile onto an
 * older query.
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

import adapter.ItemDetailAdapter;

import app.ui.PopupHelper;
import app.util.AppUtils;
import app.util.BillUtils;
import app.util.ModeFlags;

import com.fensatra.lite.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

public class DailyPayInItemDetail extends BaseListActivity {


    /**
     * Matched against 6, 7, 13 and 16; any other value sends an empty request, picks the last
     * filter list and shows the full footer.
     */
    private int type = 0;
    private final int pageSize = 20;
    private int pageIndex = 1;
    private String keyword;
    /**
     * For types 6 and 16 it is derived from keyword only while it is still 0; type 7 derives it
     * again on every load.
     */
    private int selectedId = 0;
    private String searchText = "";
    private ItemDetailAdapter listAdapter;
    /**
     * -1 is sent when the "全部" entry is chosen, when a name has no bill type, or when type 13
     * holds 0.
     */
    private int selectedFilter = -1;
    /**
     * Both start at the intent date. Types 6, 7 and 16 send only dateTo, and type 13 sends both.
     */
    private String dateFrom, dateTo;
    private BigDecimal totalAmount = BigDecimal.ZERO;
    private BigDecimal totalPaid = BigDecimal.ZERO;
    private BigDecimal totalBalance = BigDecimal.ZERO;
    /**
     * Set up only for type 13, where a title click opens it.
     */
    private final PopupHelper datePicker = PopupHelper.create();
    /**
     * Stays null until onSearchKeys runs.
     */
    private String[] columns;

    /**
     * Paging, totals and items are reset first, because onDataLoaded keeps adding onto them.
     */
    private void onFilterConfirmed(EditText text, DialogInterface d, int w) {
        pageIndex = 1;
        searchText = text.getText().toString();
        totalAmount = BigDecimal.ZERO;
        totalPaid = BigDecimal.ZERO;
        totalBalance = BigDecimal.ZERO;
        listAdapter.clearItems();
        loadData5();
    }

    /**
     * Returns Unit because it is called from a Kotlin lambda; the new range is applied through
     * refreshAdapterState, which also clears the search text and filter.
     */
    private Unit onDatePicked(String from, String to, Integer index) {
        dateFrom = from;
        dateTo = to;
        refreshAdapterState();
        return Unit.INSTANCE;
    }

    private void loadData5() {
        List<Object> params = new ArrayList<>();
        if (type == 6 || type == 16) {
            loadMoreEnabled = true;
            if (0 == selectedId) {
                selectedId = AppUtils.toInt(keyword);
                selectedFilter = -1;
            }
            // If the id is not positive, no parameters are added and the request below goes out
            // with an empty list.
            if (selectedId > 0) {
                params.add(25);
                params.add(pageSize);
                params.add(pageIndex);
                params.add(selectedId);
                params.add(searchText);
                params.add(selectedFilter);
                params.add(dateTo);
                // Comes from the intent's "queryType" and is sent only in the type 6 and 16
                // request.
                params.add(this.selectedIndex);
                params.add(BaseApplication.getUserID());
            }

        } else if (type == 7) {
            loadMoreEnabled = true;
            selectedId = AppUtils.toInt(keyword);
            if (selectedId > 0) {
                params.add(28);
                params.add(pageSize);
                params.add(pageIndex);
                params.add(selectedId);
                params.add(searchText);
                params.add(selectedFilter);
                params.add(dateTo);
                params.add(BaseApplication.getUserID());
            }
        } else if (type == 13) {
            // For type 13 a filter value of 0 is sent as -1.
            if (selectedFilter == 0) {
                selectedFilter = -1;
            }
            // queried over the date range picked from the title popup
            params.add(79);
            params.add(AppUtils.toInt(keyword));
            params.add(4);
            params.add(searchText);
            params.add(selectedFilter);
            params.add(BaseApplication.getUserID());
            params.add(dateFrom);
            params.add(dateTo);
        }
        // Runs for every type, including those that added no parameters.
        presenter.load(this, params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleText = getIntent().getStringExtra("title");
        type = getIntent().getIntExtra("type", 0);
        showSelectLayout = false;
        keyword = getIntent().getStringExtra("keyword");
        this.selectedIndex = getIntent().getIntExtra("queryType", 0);
        listAdapter = new ItemDetailAdapter(this);
        final Bundle args = this.getIntent().getExtras();
        // Both ends of the range start on the same single day.
        dateTo = dateFrom = args.getString("date", BillUtils.dateFormat.format(new Date()));
        listAdapter.setMode(type);
        helpText = "联查明细列表—客户应收明细";
        loadData5();
        // Only type 13 gets the date popup and a clickable title; for other types onTitleClicked
        // would open a popup with no content set.
        if (type == 13) {
            datePicker.setClickListener(datePicker.createClickListener(
                    (from, to, index) -> onDatePicked((String) from, (String) to, (Integer) index)));
            datePicker.setContentLayout(this, R.layout.popdate);
            datePicker.getContentView().findViewById(R.id.custom).setVisibility(View.VISIBLE);
            titleClickable = true;
        }
    }

    @Override
    protected void onFilterClicked() {
        super.onFilterClicked();
        View v = View.inflate(this, R.layout.listfilter, null);
        TextView[] views = new TextView[]{
                v.findViewById(R.id.textView),
                v.findViewById(R.id.textView3)
        };
        EditText accountno = v.findViewById(R.id.accountno);
        LinearLayout layout = v.findViewById(R.id.ordername);
        LinearLayout ordertype = v.findViewById(R.id.ordertype);
        layout.setVisibility(View.GONE);
        ordertype.setVisibility(View.VISIBLE);
        Spinner spinner = v.findViewById(R.id.spinner);
        views[0].setText("单据编号");
        views[1].setText("单据类型");
        ArrayAdapter<String> itemAdapter;
        // The spinner list depends on type and on ModeFlags.isModeTwo(), so the same position can
        // stand for different bill types.
        if (7 == type) {
            itemAdapter = new ArrayAdapter<>(this, R.layout.filterlistitem, R.id.textView, new String[]{
                    "全部", "进货单", "进货退货单",
                    "进货换货单", "付款单", "一般费用单", "应付款增加", "应付款减少", "固定资产购买单", "会计凭证"
            });
        } else if (6 == type || 16 == type) {
            itemAdapter = new ArrayAdapter<>(this, R.layout.filterlistitem, R.id.textView, ModeFlags.isModeTwo() ? new String[]{
                    "全部", "销售单", "销售退货单", "销售换货单",
                    "零售单", "收款单", "其它收入单", "应收款增加", "应收款减少", "委托结算单", "固定资产变卖单", "会计凭证"
            } : new String[]{
                    "全部", "销售单", "销售退货单", "零售单", "收款单", "其它收入单", "应收款增加", "应收款减少"
            });

        } else {
            itemAdapter = new ArrayAdapter<>(this, R.layout.filterlistitem, R.id.textView, ModeFlags.isModeTwo() ? new String[]{
                    "全部", "销售单", "销售退货单", "销售换货单",
                    "零售单", "收款单", "应收款增加", "应收款减少", "委托结算单", "其它收入单", "固定资产变卖单"
            } : new String[]{
                    "全部", "销售单", "销售退货单", "零售单", "收款单", "应收款增加", "应收款减少", "其它收入单"
            });
        }
        spinner.setAdapter(itemAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // For types 7, 6 and 13, "全部" gives -1 directly. For 16 and the rest, it goes
                // through the bill-type lookup and gets -1 only if that lookup has no usable
                // value.
                if ((7 == type || 6 == type || 13 == type)
                        && "全部".equals(itemAdapter.getItem(position))) {
                    selectedFilter = -1;
                    return;
                }
                // Each entry's display name is looked up in the bill-type map, and -1 is the
                // fallback.
                Map iconRef = BillUtils.getBillTypes();
                selectedFilter = AppUtils.toIntOr(
                        iconRef.get(itemAdapter.getItem(position)),
                        -1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setView(v);
        b.setTitle("选择查询");
        // selectedFilter changes as soon as the spinner moves, even if the dialog is later
        // cancelled, while the search text is read only on confirm.
        b.setPositiveButton("确定", (d, w) ->
            onFilterConfirmed(accountno, d, w));
        b.setNegativeButton("取消", null);
        b.show();
    }

    @Override
    protected void onTitleClicked() {
        super.onTitleClicked();
        datePicker.show(titleView);
    }

    @Override
    public void onSearchKeys(String[] branch) {
        super.onSearchKeys(branch);
        // The keys are kept because onDataLoaded reads this.columns, not its own argument. If a
        // non-empty page arrives before this runs, reading columns[4] throws a
        // NullPointerException.
        this.columns = branch;
        listAdapter.setFooterValues(branch);
    }

    @Override
    protected void onLoadMore() {
        super.onLoadMore();
        loadData5();
    }

    @Override
    protected void loadData() {
        // The attach flag is true only for type 13, matching the extra footer handling that type
        // gets in onDataLoaded.
        listAdapter.attachToListView(listView, type == 13);
        listView.setAdapter(listAdapter);
    }

    @Override
    protected void refreshAdapterState() {
        super.refreshAdapterState();
        // Resets more than onFilterConfirmed does: it also clears selectedFilter, searchText and
        // pageTitle, so a new date range starts without any filter.
        pageIndex = 1;
        totalAmount = BigDecimal.ZERO;
        totalPaid = BigDecimal.ZERO;
        totalBalance = BigDecimal.ZERO;
        pageTitle = "";
        selectedFilter = -1;
        searchText = "";
        listAdapter.clearItems();
        loadData5();
    }

    @Override
    public void onDataLoaded(List mapList, String[] branch, boolean branch1) {
        super.onDataLoaded(mapList, branch, branch1);
        if (!branch1) {
            pageIndex++;
            for (Map map : (List<Map>) mapList) {
                // Columns 4, 5 and 6 of the stored keys feed amount, paid and balance;
                // onDataLoaded's own branch argument is never read.
                totalAmount = totalAmount.add(AppUtils.toBigDecimal(map.get(this.columns[4])));
                totalPaid = totalPaid.add(AppUtils.toBigDecimal(map.get(this.columns[5])));
                totalBalance = totalBalance.add(AppUtils.toBigDecimal(map.get(this.columns[6])));
                listAdapter.addItem(map);
            }
        }
        // Type 13 fills footer cells 2–3 and blanks cell 4. Types 6, 7 and 16 never rebind the
        // footer, so their totals are counted but not shown, and every other type also shows the
        // balance.
        if (type == 13) {
            SparseArray<String> array = new SparseArray<>();
            array.put(2, AppUtils.formatAmount(totalAmount));
            array.put(3, AppUtils.formatAmount(totalPaid));
            array.put(4, "");
            listAdapter.bindFooterValues(array, 5);
        } else if (type != 7 && type != 6 && type != 16) {
            SparseArray<String> array = new SparseArray<>();
            array.put(2, AppUtils.formatAmount(totalAmount));
            array.put(3, AppUtils.formatAmount(totalPaid));
            array.put(4, AppUtils.formatAmount(totalBalance));
            listAdapter.bindFooterValues(array, 5);
        }
    }

}
