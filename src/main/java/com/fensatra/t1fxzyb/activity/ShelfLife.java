/*
 * Shows a paged list loaded through the presenter with request code 7 and the current user's id,
 * each row showing three "label:value" pairs in a reused product detail layout. Rows are Maps
 * keyed by the adapter's labels, which arrive through onSearchKeys. Fresh results are appended and
 * advance the page, unless a load-more set the adapter's distinct flag, in which case they replace
 * the list. Tapping a row opens GoodDetail with every label's value plus the label array.
 */
package com.fensatra.t1fxzyb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import adapter.BaseListAdapter;

import app.util.BillUtils;

import com.fensatra.lite.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ShelfLife extends SearchMenuActivity {
    private BaseListAdapter adapter;
    private int pageIndex = 1;
    private int pageSize = 20;

    /**
     * Builds the positional parameters in the order presenter.load expects: request code 7, page
     * size, page index, an empty string and the user id; pageIndex is read at the moment this
     * runs.
     */
    private void loadData() {
        List<Object> params = new ArrayList<>();
        params.add(7);
        params.add(pageSize);
        params.add(pageIndex);
        params.add("");
        params.add(BaseApplication.getUserID());
        presenter.load(this, params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleText = getIntent().getStringExtra("title");
        titleClickable = false;
        actionVisible = false;
        searchPartVisible = false;
        adapter = new BaseListAdapter(this) {
            @Override
            public void bindViewHolder(ViewHolder holder, int position) {
                // The row is a Map whose keys are the adapter's labels, so getLabels() must hold
                // at least six entries before binding, because index 5 is read below.
                final Map item = (Map) getItem(position);
                if (item == null) {
                    return;
                }
                TextView tvName = (TextView) holder.findView(R.id.product_name);
                TextView tvPainter = (TextView) holder.findView(R.id.unit);
                TextView tvFloor = (TextView) holder.findView(R.id.spec);
                TextView tvPrice = (TextView) holder.findView(R.id.type);
                TextView tvYear = (TextView) holder.findView(R.id.number);
                TextView tvType = (TextView) holder.findView(R.id.price);
                TextView tvRemain = (TextView) holder.findView(R.id.total_money);
                LinearLayout layoutGoodsInfo = (LinearLayout) holder.findView(R.id.goodsinfo);
                // Each visible field shows "label:value" for label positions 1, 0 and 5; the unit
                // view shows label 0 and the number view shows label 5.
                tvName.setText(BillUtils.concatObjects(new String[]{getLabels()[1], ":", (String) item.get(getLabels()[1])}));
                tvPainter.setText(BillUtils.concatObjects(new String[]{getLabels()[0], ":", (String) item.get(getLabels()[0])}));
                // Only three fields stay visible; price, type, total, spec and the goods info
                // block are hidden for every row.
                tvPrice.setVisibility(View.GONE);
                tvYear.setText(BillUtils.concatObjects(new String[]{getLabels()[5], ":", (String) item.get(getLabels()[5])}));
                tvType.setVisibility(View.GONE);
                tvRemain.setVisibility(View.GONE);
                tvFloor.setVisibility(View.GONE);
                layoutGoodsInfo.setVisibility(View.GONE);
            }

            @Override
            public int getItemLayoutId() {
                return R.layout.product_detail;
            }
        };
        // The first page is requested once the adapter exists; results come back through
        // onDataLoaded.
        loadData();
    }

    @Override
    protected void onListItemClick(int position) {
        super.onListItemClick(position);
        Map item = (Map) adapter.getItem(position);
        if (item == null) {
            return;
        }
        Intent intent = new Intent(this, GoodDetail.class);
        Bundle bundle = new Bundle();
        // Every label becomes a bundle key holding the row's value cast to String, so the receiver
        // can match values to the "type" array.
        for (String s : adapter.getLabels()) {
            bundle.putString(s, (String) item.get(s));
        }
        //传递当前adapter的labels
        bundle.putStringArray("type", adapter.getLabels());
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    protected void onHeaderClick() {
        super.onHeaderClick();
        // Requests again with whatever pageIndex holds; distinct is false here, so the result is
        // appended.
        loadData();
    }

    @Override
    protected void onLoadMore() {
        super.onLoadMore();
        //重新加载第一页并替换全部数据，之后恢复原页码
        int salePageIndex = pageIndex;
        pageIndex = 1;
        adapter.setDistinct(true);
        loadData();
        pageIndex = salePageIndex;
    }

    @Override
    public void onDataLoaded(List data, String[] labels, boolean isFromCache) {
        super.onDataLoaded(data, labels, isFromCache);
        // Cached deliveries leave the list untouched; a fresh append also advances the page, e.g.
        // the first load moves pageIndex from 1 to 2.
        if (!isFromCache) {
            if (!adapter.isDistinct()) {
                pageIndex++;
                adapter.addAll(data);
            } else {
                //如果distinct为true，替换全部数据
                adapter.replaceAll(data);
            }
        }
        // Reset after every delivery, cached or not, so one load-more causes exactly one
        // replacement.
        adapter.setDistinct(false);
    }

    @Override
    public void onSearchKeys(String[] keys) {
        // These keys drive both row binding and the bundle built on click.
        adapter.setLabels(keys);
    }

    @Override
    public void initViews() {
        listView.setAdapter(adapter);
    }
}
