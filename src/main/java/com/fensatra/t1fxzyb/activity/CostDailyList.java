/*
 * Shows a paged daily cost report in a five-column BalanceAdapter for the date passed in the
 * intent, or today when none is given. loadData3 sends a fixed parameter list to
 * presenter.loadDaily. onDataLoaded appends the rows, advances pageNo and adds up column
 * strings[3] into a running total shown in the footer. refreshAdapterState resets paging and the
 * total before reloading. The filter dialog narrows the loaded rows locally by exact value match.
 */
package com.fensatra.t1fxzyb.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import adapter.BalanceAdapter;

import com.fensatra.lite.R;

import app.util.AppUtils;
import app.util.BillUtils;
import app.util.DialogUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CostDailyList extends BaseListActivity {

    private String queryDate;
    private BalanceAdapter adapter;
    /**
     * Column titles from onSearchKeys. The filter reads indices 1 and 2, so it needs titles to
     * have arrived first.
     */
    private String[] keyTitle;
    private int pageSize = 20, pageNo = 1;
    /**
     * Sum over every page loaded so far; only refreshAdapterState resets it.
     */
    private BigDecimal total = BigDecimal.ZERO;

    private String[] keys;

    /**
     * Captured from the adapter on the first filter open and reused by later filters.
     */
    private List items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showSelectLayout=true;
        loadMoreEnabled=true;
        Bundle bundle = getIntent().getExtras();
        queryDate = bundle.getString("date", BillUtils.dateFormat.format(new Date()));
        titleText = "费用日报统计";

        titleClickable=false;
        adapter = new BalanceAdapter(this);
        adapter.setColumnCount(5);
        adapter.setGravity(Gravity.LEFT);
        helpText=getString(R.string.cost_daily);
        // Fetches the first page; loadData itself only attaches the adapter.
        loadData3();
    }

    @Override
    protected void onFilterClicked() {
        super.onFilterClicked();
        View view = View.inflate(this, R.layout.listfilter, null);
        TextView textView = view.findViewById(R.id.textView);
        TextView textView2 = view.findViewById(R.id.textView2);
        EditText edt = view.findViewById(R.id.accountno);
        if(items==null){
            items=adapter.getItems();
        }
        keys=new String[items.size()+1];
        keys[0]="全部";
        for (int i = 1; i < keys.length; i++) {
            Map map = (Map) items.get(i - 1);
            keys[i] = (String) map.get(keyTitle[1]);
        }

        keys=new String[2];

        EditText edt2 = view.findViewById(R.id.accountname);
        textView.setText(keyTitle[1]);
        textView2.setText(keyTitle[2]);



        String[] names = new String[items.size()+1];
        names[0]="全部";
        for (int i = 1; i < names.length; i++) {
            Map map = (Map) items.get(i - 1);
            names[i] = (String) map.get(keyTitle[2]);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setTitle("选择查询");
        // Fills keys with the two entered texts. A row stays only when, for each non-empty text,
        // some value in its map equals that text in any column. With both texts empty, every row
        // stays.
        builder.setPositiveButton("确定", (dialogInterface, i) -> {
            keys[0]=edt.getText().toString();
            keys[1]=edt2.getText().toString();
            ArrayList arrayList = new ArrayList();
            for (Object item : items) {
                Map map = (Map) item;
                boolean b=true;
                for (String key :keys
                     ) {
                    if(!TextUtils.isEmpty(key)){
                        b &= map.containsValue(key);
                    }
                }


                if (b) {
                    arrayList.add(map);
                }
            }




            // Replaces the shown rows with the filtered list without fetching again.
            adapter.setItems(arrayList);
            adapter.notifyDataSetChanged();

        });
        builder.setNegativeButton("取消", null);
        builder.show();

    }

    @Override
    public void showAlertMessage(String message) {
        super.showAlertMessage(message);
        // The message is toasted only when no rows are shown.
        if (adapter.getCount() <= 0) {
            DialogUtils.showToast(this, message);
        }
    }

    @Override
    public void onSearchKeys(String[] strings) {
        super.onSearchKeys(strings);
        keyTitle = strings;
        this.adapter.setFooterValues(strings);
    }

    @Override
    protected void onLoadMore() {
        super.onLoadMore();
        // Requests the page held in pageNo, which onDataLoaded already advanced.
        loadData3();
    }

    @Override
    protected void loadData() {
        this.adapter.attachToListView(this.listView, true);
        this.listView.setAdapter(this.adapter);

    }

    @Override
    protected void refreshAdapterState() {
        super.refreshAdapterState();
        total = BigDecimal.ZERO;
        pageNo = 1;
        adapter.clearItems();
        loadData3();
    }

    private void loadData3() {
        // Parameter order matters to loadDaily: 36, page size, page number, 0, date, selected
        // index, user id.
        List params = new ArrayList();
        params.add(Integer.valueOf(36));
        params.add(Integer.valueOf(pageSize));
        params.add(Integer.valueOf(pageNo));
        params.add(Integer.valueOf(0));
        params.add(queryDate);
        params.add(Integer.valueOf(selectedIndex));
        params.add(Integer.valueOf(BaseApplication.getUserID()));
        presenter.loadDaily(this, params);
    }

    @Override
    public void onDataLoaded(List list, String[] strings, boolean empty) {
        super.onDataLoaded(list, strings, empty);
        if (!empty) {
            // pageNo advances only on a non-empty page, so the next load after an empty response
            // asks for the same page again.
            pageNo++;
            for (Object item : list) {
                Map map = (Map) item;
                // Adds each row's strings[3] column to the total. For example, rows of 10.50 and
                // 4.50 add 15.00 on top of earlier pages.
                total = total.add(AppUtils.toBigDecimal(map.get(strings[3])));
                adapter.addItem(map);
            }
        }
        SparseArray keyValues = new SparseArray();
        // Footer column 1 shows the formatted running total.
        keyValues.put(1, AppUtils.formatAmount(total));
        adapter.bindFooterValues(keyValues, 2);


    }
}
