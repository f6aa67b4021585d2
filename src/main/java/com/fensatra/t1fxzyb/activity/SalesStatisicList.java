/*
 * Shows a paged sales report list that runs in one of two modes, chosen by the intent's "type"
 * extra. requestData builds a positional parameter list for presenter.query. Type 15 sends request
 * code 45 with the keyword id, account filters and order type, and any other type sends request
 * code 46. Each loaded page comes back through onDataLoaded, which advances pageNo, appends the
 * rows and, for type 15, adds two columns into running totals that are shown in the footer. The
 * filter dialog resets the totals, the page and the items before it requests again, so pageNo, the
 * totals, keywordId and orderTypeId are state shared by every path.
 */
package com.fensatra.t1fxzyb.activity;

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

import adapter.ReportListAdapter;

import com.fensatra.lite.R;

import app.util.AppUtils;
import app.util.BillUtils;
import app.util.ModeFlags;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class SalesStatisicList extends BaseListActivity {
    private ReportListAdapter adapter;
    private String keyword,accountName,accountNo;
    private int orderTypeId,type;
    private int pageSize, pageNo, keywordId;
    private String[] labels;
    /**
     * Running sums across all loaded pages. They must go back to zero whenever the list restarts
     * from page 1, or earlier pages would be counted twice.
     */
    private BigDecimal totalFirst, totalSecond;

    /**
     * pageNo starts at 1, and keywordId 0 tells requestData that the keyword has not been parsed
     * yet.
     */
    public SalesStatisicList() {
        pageSize = 20;
        pageNo = 1;
        keywordId = 0;
        accountNo = accountName = "";
        orderTypeId = type = 0;
        totalSecond = totalFirst = BigDecimal.ZERO;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showSelectLayout = false;
        filterVisible = actionVisible = loadMoreEnabled = true;

        type = this.getIntent().getIntExtra("type", 0);
        keyword = this.getIntent().getStringExtra("keyword");
        // Forwarded as the last parameter of the type 15 request.
        selectedIndex = this.getIntent().getIntExtra("queryType", 0);

        titleText = this.getIntent().getStringExtra("title");
        adapter = new ReportListAdapter(this);
        totalSecond = totalFirst = BigDecimal.ZERO;
        requestData();
    }

    @Override
    protected void onFilterClicked() {
        super.onFilterClicked();

        View layout = View.inflate(this, R.layout.listfilter, null);
        final TextView[] textView = {layout.findViewById(R.id.textView), layout.findViewById(R.id.textView1)};
        final EditText accountno = layout.findViewById(R.id.accountno);
        final EditText accountname = layout.findViewById(R.id.accountname);
        LinearLayout layout1 = layout.findViewById(R.id.ordertype);
        Spinner spinner = layout.findViewById(R.id.spinner);
        final ArrayAdapter ordertype;

        // The order type row is only made visible and wired for type 15. For other types it keeps
        // the layout's own visibility.
        if (type == 15) {
            textView[0].setText("业务员");
            textView[1].setText("单据编号");
            layout1.setVisibility(View.VISIBLE);
            // ModeFlags.isModeTwo adds the 销售换货单 entry, giving five choices instead of four.
            ordertype = new ArrayAdapter<>(this, R.layout.filterlistitem, R.id.textView, ModeFlags.isModeTwo() ? new String[]{"全部", "销售单", "销售退货单", "销售换货单", "零售单"} : new String[]{"全部", "销售单", "销售退货单", "零售单"});
            spinner.setAdapter(ordertype);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // 全部 maps to -1, the same value requestData seeds on the first request. Other
                    // labels are looked up in BillUtils.getBillTypes, and a label missing from
                    // that map leaves orderTypeId unchanged.
                    if(type==15&&"全部".equals(ordertype.getItem(position))) {
                        orderTypeId = -1;
                    }else {
                        Map<String, Integer> map = BillUtils.getBillTypes();
                        if(map.containsKey(ordertype.getItem(position))) {
                            orderTypeId = map.get(ordertype.getItem(position));
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        builder.setTitle("选择查询");
        // The account fields are read only on confirm, so Cancel keeps the previous values. The
        // spinner has already written orderTypeId on selection, though, so a cancelled choice
        // still applies to the next request.
        builder.setPositiveButton("确定", (dialog, which) -> {
            totalSecond = totalFirst = BigDecimal.ZERO;
            pageNo = 1;
            adapter.clearItems();
            accountNo = accountno.getText().toString();
            accountName = accountname.getText().toString();
            requestData();
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    @Override
    public void onSearchKeys(String[] keys) {
        super.onSearchKeys(keys);
        // The column names are kept and handed to the adapter as footer labels.
        labels = keys;
        adapter.setFooterValues(keys);
    }

    private void requestData() {
        List<Object> params = new ArrayList<>();

        if (type == 15) {
            helpText = "取自系统经营历程";
            // On the first type 15 call the keyword extra is parsed and orderTypeId is reset to
            // -1. If the parsed id is not positive, params stays empty and presenter.query gets an
            // empty list.
            if (keywordId == 0) {
                orderTypeId = -1;
                keywordId = AppUtils.toInt(keyword);
            }

            if (keywordId > 0) {
                // The server reads these parameters by position, so their order must not change.
                params.add(45); // request code
                params.add(pageSize);
                params.add(pageNo);
                params.add(keywordId);
                params.add(accountName);
                params.add(accountNo);
                params.add(orderTypeId);
                params.add(new Date());
                params.add(BaseApplication.getUserID());
                params.add(selectedIndex);
            }
        }else {
            helpText = "取自系统往来单位应收应付统计+往来单位回款统计 ，默认取当天到期的应收数据。触击行可以联查到其对应的明细列表";
            // keywordId is only set in the type 15 branch, so this request always sends 0 for it.
            params.add(46); // request code
            params.add(pageSize);
            params.add(pageNo);
            params.add(keywordId);
            params.add(new Date());
            params.add(BaseApplication.getUserID());
        }

        presenter.query(this, params);
    }

    @Override
    protected void onLoadMore() {
        super.onLoadMore();
        // pageNo has already been advanced by onDataLoaded, so this call asks for the next page.
        requestData();
    }

    @Override
    protected void loadData() {
        adapter.attachToListView(listView, true);
        listView.setAdapter(adapter);
    }

    @Override
    public void onDataLoaded(List list, String[] keys, boolean fromSave) {
        super.onDataLoaded(list, keys, fromSave);
        // Restored data is not appended again, but the footer is still rebound from the current
        // totals.
        if (!fromSave) {
            // The page counter moves once per page received. After the first page it is 2, so the
            // next load asks for page 2.
            pageNo++;

            for (Map<String, ?> map : (List<Map<String, ?>>) list) {
                if (type == 15) {
                    // Only type 15 sums keys[5] and keys[6]. For example, rows holding 10.5 and
                    // 4.5 in keys[5] give a totalFirst of 15.0. Other types leave both totals at
                    // zero.
                    totalFirst = totalFirst.add(AppUtils.toBigDecimal(map.get(keys[5])));
                    totalSecond = totalSecond.add(AppUtils.toBigDecimal(map.get(keys[6])));
                }
            }
            adapter.addAll(list);
        }

        SparseArray<String> sparseArray = new SparseArray<>();
        // Footer column 3 is formatted with BillUtils.amountScale, and column 4 uses the default
        // formatAmount.
        sparseArray.put(3, AppUtils.formatAmountScale(totalFirst, BillUtils.amountScale));
        sparseArray.put(4, AppUtils.formatAmount(totalSecond));
        adapter.bindFooterValues(sparseArray, 5);
    }
}
