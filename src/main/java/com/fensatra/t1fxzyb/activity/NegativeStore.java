/*
 * Shows a paged list fetched through the inherited presenter and renders each row with labels
 * supplied by onSearchKeys. loadData requests the page in pageNumber. onDataLoaded then either
 * appends the page and advances pageNumber, or, after onLoadMore, replaces the whole list keyed on
 * the fourth field. The adapter's distinct flag carries that choice from the request to its
 * response.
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
import app.util.ModeFlags;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 查询负库存
 */
public class NegativeStore extends SearchMenuActivity {
    /**
     * Next page to request; only onDataLoaded advances it.
     */
    private int pageNumber = 1;
    private int pageSize = 20;
    private BaseListAdapter adapter;

    private void loadData() {
        // Parameter order is 9, page size, page number, empty string, user ID. The current
        // pageNumber is boxed into the list here, so changing the field afterwards does not alter
        // a request already built.
        List params = new ArrayList();
        params.add(9);
        params.add(pageSize);
        params.add(pageNumber);
        params.add("");
        params.add(BaseApplication.getUserID());
        presenter.queryList(this,params);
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
    public void showAlertMessage(String messageResId) {
        super.showAlertMessage(messageResId);
        // Shows the toast only when the list is empty, so a list that already has rows keeps
        // showing its rows.
        if (adapter.getCount() <= 0) {
            DialogUtils.showToast(this, messageResId);
        }
    }

    @Override
    protected void onHeaderClick() {
        super.onHeaderClick();
        // Requests pageNumber without distinct mode, so the result is appended.
        loadData();
    }

    @Override
    protected void onLoadMore() {
        super.onLoadMore();
        // Example: with pageNumber 3, page 1 is requested in distinct mode and pageNumber goes
        // back to 3. The response replaces the list, and pageNumber stays at 3.
        int auxNumber = pageNumber;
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

                Map data = (Map) getItem(position);
                if (data == null) {
                    return;
                }
                TextView productName = (TextView) holder.findView(R.id.product_name);
                TextView unit = (TextView) holder.findView(R.id.unit);
                TextView spec = (TextView) holder.findView(R.id.spec);
                TextView type = (TextView) holder.findView(R.id.type);
                TextView number = (TextView) holder.findView(R.id.number);
                TextView price = (TextView) holder.findView(R.id.price);
                TextView totalMoney = (TextView) holder.findView(R.id.total_money);
                holder.findView(R.id.goodsbasic).setVisibility(View.VISIBLE);
                holder.findView(R.id.goodsno).setVisibility(View.GONE);
                TextView whiteName = (TextView) holder.findView(R.id.name);
                // Labels are both captions and map keys: index 0 is the product name, 1 the type,
                // 2 the name, 3 the quantity and 4 the unit. Values at indexes 0, 1, 2 and 4 are
                // cast to String.
                productName.setText(BillUtils.concatObjects(getLabels()[0], ":", (String) data.get(getLabels()[0])));
                type.setText(BillUtils.concatObjects(getLabels()[1], ":", (String) data.get(getLabels()[1])));
                if(ModeFlags.isEnabled()){
                    holder.findView(R.id.unitinfo).setVisibility(View.GONE);
                }else{
                    unit.setText(BillUtils.concatObjects(getLabels()[4], ":", (String) data.get(getLabels()[4])));
                    unit.setVisibility(View.VISIBLE);
                }

                whiteName.setText(BillUtils.concatObjects(getLabels()[2],":",(String) data.get(getLabels()[2])));
                SpannableString spannableString = new SpannableString(BillUtils.concatObjects(getLabels()[3],":",AppUtils.formatAmountScale(data.get(getLabels()[3]),BillUtils.amountScale)));
                // The colour starts at the label's length plus one, past the label and the single
                // ":" after it, so only the value is coloured.
                spannableString.setSpan(new ForegroundColorSpan(-44795), getLabels()[3].length()+1, spannableString.toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                number.setText(spannableString);
                price.setVisibility(View.GONE);
                totalMoney.setVisibility(View.GONE);
                spec.setVisibility(View.GONE);
            }
        };
        listView.setAdapter(adapter);
    }

    @Override
    public void onDataLoaded(List dataList,String[] fields, boolean refresh) {
        super.onDataLoaded(dataList, fields,refresh);
        if (!refresh) {
            // Non-distinct responses are the next page, so they are appended and the page counter
            // moves on.
            if (!adapter.isDistinct()) {
                pageNumber++;
                adapter.addAll(dataList);
            } else {
                // Distinct responses replace the list, with the fourth returned field as the
                // adapter's key.
                adapter.setKeyField(fields[3]);
                adapter.replaceAll(dataList);
            }
        }
        // Cleared after every response, so only the request made by onLoadMore runs in distinct
        // mode.
        adapter.setDistinct(false);
    }

    @Override
    public void onSearchKeys(String[] data) {
        // These labels drive both the captions and the map lookups in bindViewHolder.
        adapter.setLabels(data);
    }
}
