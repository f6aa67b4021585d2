/*
 * Shows a paged list of stock rows for request type 1, titled from the launching intent and
 * filtered by a warehouse picked in a single-choice dialog. loadList sends page and warehouseId
 * through the presenter, and onDataLoaded either appends a page and advances the counter, or
 * replaces all rows when the adapter's distinct flag is set. The warehouse name-to-ID map is
 * loaded silently at startup, and loaded again with messages when the action icon is tapped while
 * it is empty. The dialog marks the warehouse currently in use, and choosing one resets the list
 * to page 1.
 */
package com.fensatra.t1fxzyb.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import adapter.BaseListAdapter;

import app.network.PriceSourceFactory;
import app.util.AppUtils;
import app.util.BillUtils;
import app.util.DialogUtils;
import app.util.ModeFlags;

import com.fensatra.lite.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import data.DataCallback;
import data.DataLoader;

public class StockUpperLimit extends SearchMenuActivity {
    // 每页显示数量
    private int pageSize = 20;
    // 仓库的ID和名称
    private Map warehouses = new LinkedHashMap();
    // 当前选中的仓库ID
    private int warehouseId = 0;
    // 适配器
    private BaseListAdapter adapter;
    // 当前页码
    private int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleClickable = false;
        searchPartVisible = false;
        actionVisible = false;
        actionIconRes = R.drawable.ic_baseline_settings_24;
        // getStringExtra gives null when the intent has no "title" extra.
        titleText = getIntent().getStringExtra("title");
        // Labels set through onSearchKeys are both the captions and the row map keys: index 0
        // unit, 1 product name, 2 type, 3 spec, 4 price, 5 number, 6 total money, 7 name, 8 goods
        // number, so at least nine are needed.
        adapter = new BaseListAdapter(this) {
            @Override
            public int getItemLayoutId() {
                return R.layout.product_detail;
            }

            @Override
            public void bindViewHolder(ViewHolder holder, int position) {
                Map map = (Map) getItem(position);
                if (map == null){
                    return;
                }
                TextView productNameTV = (TextView) holder.findView(R.id.product_name);
                TextView unitTV = (TextView) holder.findView(R.id.unit);
                TextView nameTV = (TextView) holder.findView(R.id.name);
                TextView goodsnoTV = (TextView) holder.findView(R.id.goodsno);
                TextView specTV = (TextView) holder.findView(R.id.spec);
                TextView typeTV = (TextView) holder.findView(R.id.type);
                TextView numberTV = (TextView) holder.findView(R.id.number);
                TextView priceTV = (TextView) holder.findView(R.id.price);
                TextView totalMoneyTV = (TextView) holder.findView(R.id.total_money);

                // Number and total money are formatted with the bill amount scale; the other
                // fields are cast to String.
                numberTV.setText(BillUtils.concatObjects(new String[]{getLabels()[5], ":", AppUtils.formatAmountScale(map.get(getLabels()[5]), BillUtils.amountScale)}));
                if (ModeFlags.isModeOther()) {
                    goodsnoTV.setVisibility(View.GONE);
                } else {
                    goodsnoTV.setText(BillUtils.concatObjects(new String[]{getLabels()[8], ":", (String) map.get(getLabels()[8])}));
                }
                nameTV.setText(BillUtils.concatObjects(new String[]{getLabels()[7], ":", (String) map.get(getLabels()[7])}));
                holder.findView(R.id.goodsbasic).setVisibility(View.VISIBLE);
                productNameTV.setText(BillUtils.concatObjects(new String[]{getLabels()[1], ":", (String) map.get(getLabels()[1])}));
                typeTV.setText(BillUtils.concatObjects(new String[]{getLabels()[2], ":", (String) map.get(getLabels()[2])}));
                specTV.setText(BillUtils.concatObjects(new String[]{getLabels()[3], ":", (String) map.get(getLabels()[3])}));
                unitTV.setText(BillUtils.concatObjects(new String[]{getLabels()[0], ":", (String) map.get(getLabels()[0])}));
                priceTV.setText(BillUtils.concatObjects(new String[]{getLabels()[4], ":", (String) map.get(getLabels()[4])}));
                totalMoneyTV.setText(BillUtils.concatObjects(new String[]{getLabels()[6], ":", AppUtils.formatAmountScale(map.get(getLabels()[6]), BillUtils.amountScale)}));
            }
        };
        // Both loads start at once; passing true keeps a warehouse failure at startup from showing
        // a toast.
        loadList();
        loadWarehouses(true, null);
    }

    /**
     * 加载数据
     */
    private void loadList() {
        // Parameter order matters: type 1, page size, page, an empty string, user ID, warehouse ID
        // (0 matches "全部").
        List params = new ArrayList();
        // 1 表示库存上限报警
        params.add(1);
        params.add(pageSize);
        params.add(page);
        params.add("");
        params.add(BaseApplication.getUserID());
        params.add(warehouseId);
        presenter.load(this, params);
    }

    /**
     * 加载仓库的信息
     * @param silent 加载失败时不提示
     * @param succ 加载成功后执行，可为null
     */
    private void loadWarehouses(boolean silent, Runnable succ) {
        // Uses its own loader and callback, so the warehouse rows never pass through this
        // activity's onDataLoaded.
        DataLoader loader = PriceSourceFactory.create(this, 3);
        loader.load(new DataCallback(){
            @Override
            public void onDataLoaded(List list, String[] orderKeys, boolean error) {
                if (!error) {
                    // Added first so it stays the first dialog item; on a repeated load, existing
                    // keys keep their position and take the new IDs.
                    warehouses.put("全部", 0);
                    for (Object item : list) {
                        Map warehouse = (Map) item;
                        warehouses.put((String) warehouse.get("名称"), AppUtils.toInt(warehouse.get("仓库ID")));
                    }
                    if (succ!=null){
                        succ.run();
                    }
                } else if (!silent) {
                    // 显示错误消息
                    DialogUtils.showToast(StockUpperLimit.this, "没有供选择的仓库");
                }
                // Runs after both success and error.
                tryDismissLoading();
            }

            @Override
            public void onError(String msg, Exception e) {
                if (!silent) {
                    // 显示错误消息
                    DialogUtils.showToast(StockUpperLimit.this, "没有供选择的仓库");
                }
                tryDismissLoading();
            }
        }, 62, "", 0, 0, 1, BaseApplication.getUserID(), 20, 0, 1);
    }

    @Override
    public void initViews() {
        listView.setAdapter(adapter);
    }

    @Override
    protected void onActionViewClicked() {
        super.onActionViewClicked();
        // 如果没有仓库信息则重新获取仓库信息
        if (warehouses.isEmpty()){
            // Shows errors this time and reopens this method after a successful load; since
            // success always adds "全部", the map is then non-empty and the dialog opens instead of
            // loading again.
            loadWarehouses(false, this::onActionViewClicked);
        } else {
            // 添加一个Dialog选择
            int firstSelected = 0;
            // Items follow the map's insertion order, and the entry whose ID equals warehouseId is
            // preselected; e.g. with {全部:0, A:5, B:7} and warehouseId 7, the items are [全部, A, B]
            // and firstSelected is 2. If no ID matches, index 0 stays selected.
            String[] warehouseItems = new String[warehouses.size()];
            int i=0;
            for (Object entryItem: warehouses.entrySet()){
                Map.Entry<String, Integer> entry = (Map.Entry<String, Integer>) entryItem;
                if (entry.getValue()==warehouseId){
                    firstSelected = i;
                }
                warehouseItems[i++] = entry.getKey();
            }
            DialogUtils.showSingleChoice(this, "选择仓库", warehouseItems, firstSelected, false, (itemName, index)-> onWarehouseSelected(itemName, index));
        }
    }

    /**
     * 选择仓库后调用的函数
     * @param itemName 仓库名称
     * @param index 在列表里面的位置下标，小于0时忽略
     */
    private void onWarehouseSelected(String itemName, int index) {
        // A negative index is ignored; a valid choice clears the rows and starts again from page 1
        // with the new warehouse ID, which is found by the name taken from the map's own keys.
        if (index>=0) {
            // 清空所有的数据，重新从头加载
            page = 1;
            adapter.clearItems();
            // 根据仓库名称获取仓库ID
            warehouseId = (Integer)warehouses.get(itemName);
            // 提交
            loadList();
        }
    }

    @Override
    protected void onHeaderClick() {
        super.onHeaderClick();
        // 加载下一页
        loadList();
    }

    @Override
    protected void onLoadMore() {
        super.onLoadMore();
        // 替换原来的行
        adapter.setDistinct(true);
        // 重新加载最新
        int keepPage = page;
        // Asks for page 1 with distinct set so the rows are replaced, then restores page so a
        // later header click goes on from the page after the last one appended.
        page = 1;
        loadList();
        page = keepPage;
    }

    @Override
    public void showAlertMessage(String message) {
        // Only passes the message on to the superclass.
        super.showAlertMessage(message);
    }

    @Override
    public void onSearchKeys(String[] searchKeys) {
        adapter.setLabels(searchKeys);
    }

    @Override
    public void onDataLoaded(List list, String[] orderKeys, boolean error) {
        super.onDataLoaded(list, orderKeys, error);
        if (!error) {
            // 判断如果不需要抛弃前面的行则更新页码并追加行，否则抛弃前面的行
            if (!adapter.isDistinct()) {
                // Example: once pages 1 and 2 are appended, page becomes 3; a replace leaves it
                // unchanged, and the distinct flag is cleared afterwards even on error.
                page++;
                adapter.addAll(list);
            } else {
                adapter.replaceAll(list);
            }
        }
        // 谢绝行变换
        adapter.setDistinct(false);
    }
}
