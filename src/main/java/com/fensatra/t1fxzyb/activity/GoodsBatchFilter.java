/*
 * Lets the user pick goods batches for one goods item and warehouse, both passed in by intent
 * extras, and returns the ticked rows to the caller. Rows are fetched a page at a time through the
 * presenter, filtered by a date range chosen from a popup opened by tapping the title. Each row is
 * a Map that the adapter edits in place: a "clk" flag for selection, a quantity, a serial-number
 * string and a warehouse. Child screens for warehouse or serial choice are started with the row
 * position as request code, so their results can be written back into that row. The action icon
 * gathers the ticked rows and finishes.
 */
package com.fensatra.t1fxzyb.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import adapter.BaseListAdapter;

import app.ui.PopupHelper;
import app.util.AppUtils;
import app.util.BillUtils;
import app.util.ListParcelable;

import com.fensatra.lite.R;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import views.XListView;

public class GoodsBatchFilter extends BaseActivity {
    private PopupHelper dateDialog;
    private String startDate;
    private String endDate;
    private BaseListAdapter adapter;
    private XListView listView;
    /**
     * One-based page number for the next request; it is reset to 1 whenever the date range changes
     * and the list is rebuilt.
     */
    private int pageIndex = 1;
    private int goodsId;
    private int stockId;
    /**
     * Read from the "isStrict" extra; when true, the quantity cell opens the serial-number screen
     * instead of being typed into.
     */
    private boolean strictMode;

    @Override
    protected void initToolbar() {
        setSupportActionBar(toolbar = (Toolbar) findViewById(R.id.toolbar));
    }

    private void initViews() {
        listView = this.findViewById(R.id.listView);
        DateFormat format = BillUtils.dateFormat;
        // Both ends of the range start as today, formatted with the shared bill date format so
        // they match the strings the popup returns.
        startDate = format.format(new Date());
        endDate = format.format(new Date());
        dateDialog = PopupHelper.create();
        View view = getLayoutInflater().inflate(R.layout.popdate, null);
        View custom = view.findViewById(R.id.custom);
        custom.setVisibility(View.VISIBLE);

        // A new range discards the loaded rows and restarts at page 1 before reloading. Without
        // the reset, the fresh rows would be appended after the old ones and requested from a
        // later page.
        dateDialog.setClickListener(dateDialog.createClickListener((startdate, enddate, state) -> {
            startDate = (String) startdate;
            endDate = (String) enddate;

            adapter.clearItems();
            pageIndex = 1;
            loadData();
            return null;
        }));

        dateDialog.setContentView(view);
    }


    private void setupAdapter() {
        // These ids must be read before the first loadData call, which sends them with the
        // request; onCreate keeps that order.
        goodsId = getIntent().getIntExtra("goodsid", 0);
        stockId = getIntent().getIntExtra("stockid", 0);
        strictMode = getIntent().getBooleanExtra("isStrict", false);

        adapter = new GoodsBatchAdapter(this);
        listView.setAdapter(adapter);
        // Only loading more at the bottom is enabled; each load-more request asks for the page
        // held in pageIndex.
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(new XListView.OnXListViewListener() {
            @Override
            public void onRefresh() {

            }

            @Override
            public void onLoadMore() {
                loadData();
            }
        });
    }

    @Override
    protected void setContentLayout() {
        this.setContentView(R.layout.activity_goodsbatchfilter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        titleClickable = true;
        titleText = "商品批次选择";
        actionIconRes = R.drawable.ic_baseline_check_32_white;

        // initViews must run first because setupAdapter attaches the adapter to the listView it
        // finds.
        initViews();
        setupAdapter();
        loadData();
    }

    @Override
    protected void onResultReceived(int requestCode, int resultCode, Intent data) {
        super.onResultReceived(requestCode, resultCode, data);

        // the request code carries the position of the edited batch row
        Map batch = (Map) adapter.getItem(requestCode);

        if (data != null && data.getExtras() != null && batch != null) {

            Bundle bundle = data.getExtras();
            // Result code 62 stores the chosen warehouse name and id on the row. Result code 110
            // stores the serial string and sets the quantity to the count BillUtils derives from
            // it.
            if (resultCode == 62) {
                batch.put("仓库名称", bundle.getString("名称"));
                batch.put("仓库ID", bundle.getString("仓库ID"));
            } else if (resultCode == 110) {

                String nums = bundle.getString("result");
                batch.put("序列号", nums);
                batch.put("数量", String.valueOf(BillUtils.countCommaSeparated(nums)));
            }

            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void showAlertMessage(String message) {
        // If some rows are already shown, the message is treated as the end of the list and only
        // the footer changes. An empty list shows the alert and a "nothing found" footer.
        if (adapter.getCount() != 0) {
            listView.setFootText("下面已经没有了");
        } else {
            super.showAlertMessage(message);
            listView.setFootText("没有找到可用的数据");
        }

        // Both loading indicators are stopped in every case so the list does not stay in a loading
        // state.
        listView.stopRefresh();
        listView.stopLoadMore();
    }

    @Override
    public void showErrorMessage(String message) {
        super.showErrorMessage(message);
        listView.stopRefresh();
        listView.stopLoadMore();
    }

    @Override
    protected void onTitleClicked() {
        super.onTitleClicked();
        dateDialog.show(titleView);
    }

    @Override
    public void onSearchKeys(String[] keys) {
        super.onSearchKeys(keys);
        listView.stopRefresh();
        listView.stopLoadMore();
    }

    @Override
    protected void onActionViewClicked() {
        super.onActionViewClicked();

        // clear focus so pending quantity edits are written back to their rows
        for (int i = listView.getFirstVisiblePosition(); i <= listView.getLastVisiblePosition(); i++) {

            // getChildAt counts only the attached children, so the adapter position is offset by
            // the first visible one: with positions 5 to 8 on screen, position 7 is child 2.
            View itemView = listView.getChildAt(i - listView.getFirstVisiblePosition());
            if (itemView != null) {
                View focus = itemView.findFocus();
                if (focus != null) {
                    focus.clearFocus();
                }
            }
        }

        List<Map> list = new ArrayList<>();
        for (Map map : (List<Map>) adapter.getItems()) {
            if (AppUtils.toBoolean(map.get("clk"))) {
                list.add(map);
            }
        }

        // A result is set only when at least one row is ticked; otherwise the screen closes
        // without setting one.
        if (!list.isEmpty()) {
            Intent intent = new Intent();
            intent.putExtra("batchlist", new ListParcelable(list));
            setResult(100, intent);
        }

        onBackPressed();
    }

    @Override
    public void onDataLoaded(List data, String[] keys, boolean hasMore) {
        super.onDataLoaded(data, keys, hasMore);
        // Rows are appended only when hasMore is false. In that case the page counter advances
        // first, so the next loadData asks for the following page.
        if (!hasMore) {

            pageIndex++;

            for (Map map : (List<Map>) data) {
                // Every new row starts unticked, stored as the string "false" to match what
                // toggleChecked writes.
                map.put("clk", "false");
                adapter.addItem(map);
            }
        }
    }

    private void loadData() {

        // Sends the current page, goods and warehouse ids, date range and user id.
        presenter.loadBatchGoods(this, 100, 20, pageIndex, goodsId, stockId, startDate, endDate, BaseApplication.getUserID());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private class GoodsBatchAdapter extends BaseListAdapter {

        GoodsBatchAdapter(Context context) {
            super(context);
        }

        @Override
        public void bindViewHolder(ViewHolder holder, int position) {

            Map item = (Map) getItem(position);

            if (item == null) {
                return;
            }

            TextView goodsName = (TextView) holder.findView(R.id.goodname);
            TextView batch = (TextView) holder.findView(R.id.batch);
            TextView saleNum = (TextView) holder.findView(R.id.salenum);
            TextView stock = (TextView) holder.findView(R.id.stocktext);
            TextView unit = (TextView) holder.findView(R.id.unit);
            TextView backnum = (TextView) holder.findView(R.id.backnum);
            ImageView cb = (ImageView) holder.findView(R.id.checkBox);
            ImageView stockch = (ImageView) holder.findView(R.id.stockch);
            RelativeLayout container = (RelativeLayout) holder.findView(R.id.container);

            goodsName.setText(String.format("商品名称:%s", item.get("商品名称")));
            batch.setText(String.format("批号:%s", item.get("批号")));
            saleNum.setText(String.format("销量:%s", AppUtils.formatAmountScale(item.get("销量"), BillUtils.amountScale)));
            stock.setText(String.format("仓库:%s", item.get("仓库名称")));
            unit.setText((CharSequence) item.get("单位名称"));

            BigDecimal decimal = AppUtils.toBigDecimal(item.get("数量"));
            // A zero quantity is shown as an empty field rather than "0".
            backnum.setText(decimal.doubleValue() == 0 ? "" : AppUtils.formatAmount(decimal));

            if (strictMode) {
                // In strict mode the field cannot take focus, so quantity changes only come back
                // through the serial-number screen.
                backnum.setFocusable(false);
                backnum.setOnClickListener((v) -> {
                    openSerialNumChoose(item, position, v);

                });
            } else {
                backnum.setFocusable(true);
                backnum.setClickable(false);
                // In the other mode the typed value is kept only when the field loses focus.
                backnum.setOnFocusChangeListener((v, hasFocus) -> {
                    onQuantityFocusChange(position, item, v, hasFocus);
                });
            }

            stockch.setOnClickListener((l) -> {
                openWarehouseChoose(position, l);
            });

            cb.setImageResource(AppUtils.toBoolean(item.get("clk")) ? R.drawable.goods_cb_checked : R.drawable.goods_cb_default);
            container.setOnClickListener((l) -> {
                toggleChecked(item, l);
            });
        }

        private void openWarehouseChoose(int position, View l) {
            Intent intent = new Intent(GoodsBatchFilter.this, EDchoiceActivility.class);
            intent.putExtra("callno", 62);
            intent.putExtra("title", "仓库选择列表");
            intent.putExtra("includestop", 0);
            // The row position is the request code, so onResultReceived can find the row this
            // warehouse belongs to.
            startActivityWithResult(intent, position);
        }

        private void toggleChecked(Map item, View l) {
            // The flag is held as a string; it is read through AppUtils.toBoolean and written back
            // as "true" or "false". The redraw then swaps the checkbox image.
            boolean is_clk = !(boolean) AppUtils.toBoolean(item.get("clk"));
            item.put("clk", String.valueOf(is_clk));
            notifyDataSetChanged();
        }

        private void onQuantityFocusChange(int position, Map item, View v, boolean hasFocus) {

            // The listener acts only when focus is lost. The position check skips rows that no
            // longer exist, for example after a date change cleared the list while a field was
            // still focused.
            if (!hasFocus && position < getCount()) {
                EditText editText = (EditText) v;
                // An empty field leaves the stored quantity unchanged.
                if (editText.getText().length() > 0) {
                    item.put("数量", AppUtils.formatAmountScale(editText.getText().toString(), BillUtils.amountScale));
                    // The value is rounded to the amount scale, stored on the row, and then shown
                    // again in the field, so the field matches what will be returned.
                    editText.setText((CharSequence) item.get("数量"));
                }
            }
        }

        private void openSerialNumChoose(Map item, int position, View v) {
            //打开序列号界面
            Intent intent = new Intent(context, SerialNumChoose.class);

            // Passes the row's current serial string and Ser_ID along with the screen-wide
            // warehouse and goods ids. The request code is again the row position, so the result
            // updates this row.
            intent.putExtra("serialNum", (String) item.get("序列号"));
            intent.putExtra("stockID", stockId);
            intent.putExtra("canAdd", true);
            intent.putExtra("isPick", false);
            intent.putExtra("Ser_ID", AppUtils.toInt(item.get("Ser_ID")));
            intent.putExtra("prod_ID", goodsId);
            intent.putExtra("ss_ID", 0);
            intent.putExtra("force", true);
            intent.putExtra("Prod_Order", 0);
            intent.putExtra("ordertypeid", 4);

            startActivityWithResult(intent, position);
        }

        @Override
        public int getItemLayoutId() {
            return R.layout.adapter_goodbatch;
        }
    }

}
