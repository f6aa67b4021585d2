/*
 * Lists overdue purchase bills from server Call 3, one page per request through the presenter, and
 * binds each row by the column labels the server sends. The shared state is pageNumber together
 * with the adapter's distinct flag. Appended pages advance pageNumber. A pull-down sets distinct
 * so that page 1 replaces rows with the same bill number instead of being added. onDataLoaded then
 * clears the flag. onSearchKeys has to hand the adapter its labels before any row is bound,
 * because the binding reads labels 0 to 4.
 */
package com.fensatra.t1fxzyb.activity;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import adapter.BaseListAdapter;

import com.fensatra.lite.R;

import app.util.AppUtils;
import app.util.BillUtils;
import app.util.DialogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 超期应付款：进货单据已过信用天数仍未付清的列表（预警）
 */
public class OutTimePay extends SearchMenuActivity {
    /**
     * 1-based; it always names the next page to append.
     */
    private int pageNumber = 1;
    private int pageSize = 20;
    private BaseListAdapter adapter;

    private void loadData() {
        // Parameters go in this order: Call number, page size, page number, an empty string, then
        // the user id.
        List params = new ArrayList();
        params.add(getCallNo());
        params.add(pageSize);
        params.add(pageNumber);
        params.add("");
        params.add(BaseApplication.getUserID());
        presenter.queryList(this, params);
    }

    /** The server Call of the list: 3, the overdue purchase bills. */
    protected int getCallNo() {
        return 3;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleClickable = false;
        actionVisible = false;
        searchPartVisible = false;
        titleText = getIntent().getStringExtra("title");
        loadData();
    }

    @Override
    public void showAlertMessage(String message) {
        super.showAlertMessage(message);
        // The toast appears only while the list is still empty. When rows are already shown, only
        // the base class handles the message.
        if (adapter.getCount() <= 0) {
            DialogUtils.showToast(this, message);
        }
    }

    @Override
    protected void onHeaderClick() {
        super.onHeaderClick();
        // pageNumber already points past the last appended page, so this fetches the next page.
        loadData();
    }

    @Override
    protected void onLoadMore() {
        super.onLoadMore();
        // Reloads page 1 in distinct mode; the request has captured page 1 before the page number
        // is restored.
        int auxNumber = pageNumber;
        // Example: after two appended pages pageNumber is 3. It is set to 1 for the refresh
        // request and then put back to 3, so the next footer tap still fetches page 3.
        pageNumber = 1;
        adapter.setDistinct(true);
        loadData();
        pageNumber = auxNumber;
    }

    @Override
    public void initViews() {
        adapter = new BaseListAdapter(this) {
            @Override
            public int getItemLayoutId() {
                return R.layout.product_detail;
            }

            @Override
            public void bindViewHolder(ViewHolder holder, int position) {
                // A position with no row map is left unbound.
                Map data = (Map) getItem(position);
                if (data == null) {
                    return;
                }
                TextView partnerName = (TextView) holder.findView(R.id.product_name);
                TextView overdueDays = (TextView) holder.findView(R.id.unit);
                TextView spec = (TextView) holder.findView(R.id.spec);
                TextView billNo = (TextView) holder.findView(R.id.type);
                TextView amount = (TextView) holder.findView(R.id.number);
                TextView price = (TextView) holder.findView(R.id.price);
                TextView totalMoney = (TextView) holder.findView(R.id.total_money);
                // The product_detail layout is reused here, so each of its fields is shown or
                // hidden to fit a bill row.
                holder.findView(R.id.goodsbasic).setVisibility(View.VISIBLE);
                holder.findView(R.id.goodsno).setVisibility(View.GONE);
                TextView billDate = (TextView) holder.findView(R.id.name);
                // Label indices: 0 partner, 1 bill number, 2 bill date, 3 amount not settled, 4 days
                // overdue. Each label is also the key into the row map.
                partnerName.setText(BillUtils.concatObjects(getLabels()[0], ":", (String) data.get(getLabels()[0])));
                billNo.setText(BillUtils.concatObjects(getLabels()[1], ":", (String) data.get(getLabels()[1])));
                billDate.setText(BillUtils.concatObjects(getLabels()[2], ":", (String) data.get(getLabels()[2])));
                overdueDays.setText(BillUtils.concatObjects(getLabels()[4], ":", (String) data.get(getLabels()[4])));
                overdueDays.setVisibility(View.VISIBLE);
                SpannableString spannableString = new SpannableString(BillUtils.concatObjects(getLabels()[3], ":", AppUtils.formatAmount(data.get(getLabels()[3]))));
                // The amount after the label and its ":" is coloured.
                spannableString.setSpan(new ForegroundColorSpan(-44795), getLabels()[3].length() + 1, spannableString.toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                amount.setText(spannableString);
                // These fields of the reused layout have no counterpart in a bill row, so they are
                // hidden.
                price.setVisibility(View.GONE);
                totalMoney.setVisibility(View.GONE);
                spec.setVisibility(View.GONE);
            }
        };
        listView.setAdapter(adapter);
    }

    @Override
    public void onDataLoaded(List dataList, String[] fields, boolean empty) {
        super.onDataLoaded(dataList, fields, empty);
        if (!empty) {
            // Example: the first load appends page 1 and raises pageNumber to 2, so the next
            // footer tap asks for page 2.
            if (!adapter.isDistinct()) {
                pageNumber++;
                adapter.addAll(dataList);
            } else {
                // A refresh replaces the rows with the same bill number.
                adapter.setKeyField(fields[1]);
                adapter.replaceAll(dataList);
            }
        }
        // The flag is cleared even when the result is empty. Otherwise a refresh that found
        // nothing would leave the next page load in replace mode.
        adapter.setDistinct(false);
    }

    @Override
    public void onSearchKeys(String[] data) {
        // These labels are what bindViewHolder reads from getLabels().
        adapter.setLabels(data);
    }
}
