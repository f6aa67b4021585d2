/*
 * Lists the prices of one goods record for the given units, warehouse and partner, fetched once
 * when the views are built. The rows replace the list on each answer. A permission lookup runs
 * alongside the query and only decides whether amounts are shown or masked. Neither result depends
 * on the other's timing, because the permission callback redraws the rows that are already shown.
 */
package com.fensatra.t1fxzyb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import adapter.BaseListAdapter;

import com.fensatra.lite.R;

import app.util.AppUtils;
import app.util.BillLoader;
import app.util.BillUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * All prices of one goods record ("s_ID") for its units ("DWID" first, then the others in
 * "dwids"), for a warehouse ("storeid") and partner ("partnerid"), from Call 14: one row per price
 * with 价格名称, 单位ID, 单位名称 and 价格. Prices show only with the amount permission. A tap
 * returns that row as extras with result 14.
 */
public class GoodsPriceChoose extends SearchMenuActivity {
    private BaseListAdapter adapter;
    private boolean showAmount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleText = "商品价格";
        actionVisible = false;
        searchPartVisible = false;
        pullLoadEnabled = false;
        pullRefreshEnabled = false;
    }

    @Override
    protected void initViews() {
        adapter = new BaseListAdapter(this) {
            @Override
            public int getItemLayoutId() {
                return R.layout.edchoice;
            }

            @Override
            public void bindViewHolder(ViewHolder holder, int position) {
                Map price = (Map) getItem(position);
                if (price == null) {
                    return;
                }
                TextView name = holder.findView(R.id.name);
                TextView number = holder.findView(R.id.number);
                ImageView indicator = holder.findView(R.id.indicator);
                // 8 is the value of View.GONE, so the arrow indicator is hidden on every row.
                indicator.setVisibility(8);
                name.setText(BillUtils.concatObjects(price.get("价格名称"), '(', price.get("单位名称"), ')'));
                number.setText(BillUtils.concatObjects("价格", ':',
                        showAmount ? AppUtils.formatAmountScale(price.get("价格"), BillUtils.priceScale) : "***"));
            }
        };
        listView.setPadding(0, 0, 0, 0);
        listView.setAdapter(adapter);
        // The lookup answers asynchronously; notifyDataSetChanged re-binds rows that are already
        // displayed, so their amounts appear once the permission is known.
        new BillLoader(this, "ordergoods").load(permissions -> {
            showAmount = permissions.get("查看金额权限");
            adapter.notifyDataSetChanged();
        });
        loadPrices();
    }

    private void loadPrices() {
        Intent intent = getIntent();
        int unitId = intent.getIntExtra("DWID", 0);
        int[] unitIds = intent.getIntArrayExtra("dwids");
        // The units go as one comma separated text, the asked unit first.
        StringBuilder units = new StringBuilder().append(unitId);
        if (unitIds != null) {
            for (int id : unitIds) {
                // Zero or negative ids and repeats of the first unit are skipped, but repeats
                // among the others are not. With DWID 3 and dwids {3, 5, 0, 7} the text is
                // "3,5,7".
                if (id > 0 && id != unitId) {
                    units.append(',').append(id);
                }
            }
        }
        // Positional parameters: 14, goods ID, units, warehouse, partner, user ID.
        List<Object> params = new ArrayList<>();
        params.add(14);
        params.add(intent.getIntExtra("s_ID", 0));
        params.add(units.toString());
        params.add(intent.getIntExtra("storeid", 0));
        params.add(intent.getIntExtra("partnerid", 0));
        params.add(BaseApplication.getUserID());
        presenter.query(this, params);
    }

    @Override
    public void onDataLoaded(List<Map<String, String>> rows, String[] columns, boolean empty) {
        super.onDataLoaded(rows, columns, empty);
        // Clearing first makes every answer replace the list; an empty answer leaves it empty.
        adapter.clearItems();
        if (!empty) {
            adapter.addAll(rows);
        }
    }

    @Override
    protected void onLoadMore() {
        super.onLoadMore();
        loadPrices();
    }

    @Override
    protected void onListItemClick(int index) {
        super.onListItemClick(index);
        Map<String, String> price = (Map<String, String>) adapter.getItem(index);
        if (price == null) {
            return;
        }
        Intent data = new Intent();
        // Every column of the tapped row becomes a string extra under its column name, and result
        // code 14 matches the Call number so the caller can tell which picker answered.
        for (Map.Entry<String, String> entry : price.entrySet()) {
            data.putExtra(entry.getKey(), entry.getValue());
        }
        setResult(14, data);
        finish();
    }
}
