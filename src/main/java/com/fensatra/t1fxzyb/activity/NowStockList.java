/*
 * Shows a paged list of current stock per goods item for the warehouse, tray and search text
 * passed in by the caller. It reloads the list whenever the search text, category, filter set,
 * unit choice or zero-stock toggle changes. Each of those paths clears the adapter, resets pageNo
 * to 1 and calls fetchGoodsList, which packs the search state into a positional parameter list for
 * presenter.load. Results come back through onDataLoaded, which appends rows and advances pageNo.
 * The adapter's distinct flag is shared state: onLoadMore sets it so the next result replaces the
 * list, and onDataLoaded and the error and alert handlers clear it. Filter ticks persist as a
 * bitmask in preferences keyed by the class name.
 */
package com.fensatra.t1fxzyb.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import adapter.BaseListAdapter;

import app.network.PriceSourceFactory;
import app.order.TreeNode;
import app.ui.PopupHelper;
import app.util.AppUtils;
import app.util.BillLoader;
import app.util.BillUtils;
import app.util.DialogUtils;
import app.util.PrefsHelper;

import com.fensatra.lite.R;

import data.DataCallback;
import data.DataLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class NowStockList extends SearchMenuActivity {

    private BaseListAdapter listAdapter;
    private String stockName;
    private boolean showStock;
    private String[] filterItems;
    private boolean showVail;
    private TextView totalCountView;
    /**
     * Rows requested per fetch; the same value is also sent as the page size for category child
     * lookups in onCategoryExpand.
     */
    private int pageSize =20;
    /**
     * Next page to request; reset to 1 before every fresh load and incremented in onDataLoaded
     * after each appended page.
     */
    private int pageNo =1;
    private String trayName;
    /**
     * Category path taken from the chosen menu node's s_fullid in resetSearch; it stays empty
     * until a node is chosen.
     */
    private String selectedFullId = "";
    private boolean showZeroStock = false;
    private PopupHelper popupWindow;
    private int trayId;
    private int stockId;
    /**
     * Set to 0, 1 or 2 by the three popup entries that onCreate labels as the base unit and two
     * auxiliary units; sent with each fetch and passed to the detail screen as dwType.
     */
    private int dateType = 0;
    /**
     * One flag per entry of R.array.filters, in the same order; onCreate sizes it before
     * loadFilterState runs.
     */
    private boolean[] filterChecked;

    /**
     * The popup exists from construction so onCreate can give it its content view and click
     * listener.
     */
    public NowStockList(){
        this.popupWindow = PopupHelper.create();
    }

    /**
     * Bit i of the saved long sets filterChecked[i]: a stored 5 (binary 101) with three filters
     * gives true, false, true. A stored 0 means nothing was saved, so every filter starts ticked;
     * onFilterConfirmed never saves 0 because it demands at least one tick.
     */
    private void loadFilterState() {
        long stored = (Long) PrefsHelper.getLong(this, this.getClass().getName(), 0L);
        if (stored != 0L) {
            for (int i = 0; i < filterChecked.length; i++) {
                filterChecked[i] = (Math.abs((stored >>> i) % 2) == 1);
            }
        } else {
            Arrays.fill(filterChecked, true);
        }
    }

    /**
     * Rejects an empty selection by restoring the saved mask and reopening the dialog; otherwise
     * packs the ticks back into a long and reloads from page 1.
     */
    private void onFilterConfirmed(AlertDialog.Builder builder, DialogInterface di, int i) {
        boolean anySelected = false;
        for (boolean flag : filterChecked) {
            anySelected |= flag;
        }
        if (!anySelected) {
            DialogUtils.showToast(this, "至少选择过滤一项");
            loadFilterState();
            builder.show();
            return;
        }
        long encoded = 0L;
        for (int i1 = 0; i1 < filterChecked.length; i1++) {
            // Inverse of loadFilterState: ticks true, false, true set bits 0 and 2 and give 5.
            encoded |= (filterChecked[i1] ? 1L : 0L) << i1;
        }
        PrefsHelper.putLong(this, this.getClass().getName(), encoded);
        // A changed filter invalidates the loaded pages, so the list restarts from the first page.
        this.listAdapter.clearItems();
        this.pageNo = 1;
        this.fetchGoodsList();
    }

    /**
     * Builds the parameters in a fixed order: query code, search text, warehouse name, user, page
     * size, page number, filter string, category path, tray name, unit type and zero-stock flag.
     * pageNo is copied at call time, which onLoadMore relies on.
     */
    private void fetchGoodsList() {
        List<Object> params = new ArrayList<>();
        params.add(91);
        params.add(this.searchText.getText().toString());
        params.add(this.stockName);
        params.add(BaseApplication.getUserID());
        params.add(this.pageSize);
        params.add(this.pageNo);
        StringBuilder sb = new StringBuilder();
        // Filter ticks are sent as one character per filter, in order: true, false, true becomes
        // "101".
        for (boolean checked : this.filterChecked) {
            sb.append(checked ? '1' : '0');
        }
        params.add(sb.toString());
        params.add(this.selectedFullId);
        params.add(this.trayName);
        params.add(dateType);
        params.add(showZeroStock ? 1 : 0);
        // No request is sent while the loading indicator is showing, so a trigger that arrives
        // during a load is dropped even though the caller may already have cleared the list.
        if (!this.isLoadingShowing()) {
            this.presenter.load(this, params);
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int id = view.getId();
        // The three date-named entries carry unit labels and only change dateType; each restarts
        // the list from page 1.
        if (id == R.id.today) {
            this.popupWindow.dismiss();
            this.listAdapter.clearItems();
            this.pageNo = 1;
            this.dateType = 0;
            fetchGoodsList();
        } else if (id == R.id.week) {
            this.popupWindow.dismiss();
            this.listAdapter.clearItems();
            this.pageNo = 1;
            this.dateType = 1;
            fetchGoodsList();
        } else if (id == R.id.month) {
            this.popupWindow.dismiss();
            this.listAdapter.clearItems();
            this.pageNo = 1;
            this.dateType = 2;
            fetchGoodsList();
        } else if (id == R.id.change) {
            this.popupWindow.dismiss();
            showZeroStock = !showZeroStock;
            TextView changeText = this.popupWindow.getContentView().findViewById(R.id.change);
            changeText.setText(showZeroStock ? "显示全部" : "过滤零库存");
            this.listAdapter.clearItems();
            this.pageNo = 1;
            this.fetchGoodsList();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.titleText = this.getIntent().getStringExtra("title");
        this.searchPartVisible = true;
        this.actionIconRes = R.drawable.ic_baseline_settings_24;
        this.actionVisible = true;
        this.pullRefreshEnabled = true;
        this.pullLoadEnabled = true;
        this.titleClickable = true;
        this.drawerEnabled = true;
        this.setSearchHint("输入查询关键字");
        // Search text, warehouse, tray and their IDs come from the extras NowStockSearch puts in;
        // with no extras at all, stockName and trayName stay null and both IDs stay 0.
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            this.searchText.setText(extras.getString("goodsname"));
            this.stockName = extras.getString("stockname");
            this.stockId = extras.getInt("stockid", 0);
            this.trayName = extras.getString("trayName", "");
            this.trayId = extras.getInt("trayID", 0);
        }

        this.totalCountView = this.findViewById(R.id.totalcount);
        this.totalCountView.setVisibility(View.VISIBLE);

        SharedPreferences prefs = PrefsHelper.getPrefs(this);
        // These two preferences decide whether the stock and available quantities are shown or
        // masked with ***.
        this.showStock = prefs.getBoolean("showstock", true);
        this.showVail = prefs.getBoolean("isshowvail", false);

        this.filterItems = this.getResources().getStringArray(R.array.filters);
        this.filterChecked = new boolean[this.filterItems.length];
        loadFilterState();

        // The date-range popup layout is reused: its today, week and month entries are relabeled
        // as the units, and the change entry becomes the zero-stock toggle.
        View navView = this.getLayoutInflater().inflate(R.layout.popdate, null);
        ((TextView) navView.findViewById(R.id.today)).setText("基本单位");
        ((TextView) navView.findViewById(R.id.week)).setText("辅助单位1");
        ((TextView) navView.findViewById(R.id.month)).setText("辅助单位2");
        TextView changeText = navView.findViewById(R.id.change);
        changeText.setText("过滤零库存");
        changeText.setVisibility(View.VISIBLE);
        this.popupWindow.setClickListener(this);
        this.popupWindow.setContentView(navView);
    }
    
    @Override
    public void showAlertMessage(String message) {
        super.showAlertMessage(message);
        // Clearing the distinct flag after a failed load makes the next successful result append
        // instead of replacing the list.
        this.listAdapter.setDistinct(false);
    }

    @Override
    protected void setFocusedEditText(String text) {
        // A chosen text replaces the search box and restarts the list from the first page.
        this.searchText.setText(text);
        this.listAdapter.clearItems();
        this.pageNo = 1;
        this.fetchGoodsList();
    }

    @Override
    public void showErrorMessage(String message) {
        super.showErrorMessage(message);
        this.listAdapter.setDistinct(false);
    }

    @Override
    protected void onTitleClicked() {
        super.onTitleClicked();
        // The title opens the unit and zero-stock popup anchored under it.
        this.popupWindow.show(this.titleView);
    }

    @Override
    public void onSearchKeys(String[] keys) {
        super.onSearchKeys(keys);
        this.listAdapter.setLabels(keys);
    }

    @Override
    protected void onActionViewClicked() {
        super.onActionViewClicked();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("过滤选项");
        final NowStockList self = this;

        // Ticks go straight into filterChecked. Cancel, back or an outside tap reloads the saved
        // mask to undo them, and confirm saves them.
        builder.setMultiChoiceItems(this.filterItems, this.filterChecked, (dialog, which, isChecked) ->
            self.setFilterChecked(dialog, which, isChecked));
        builder.setPositiveButton(this.getString(R.string.confirm), (dialog, which) ->
            self.onFilterConfirmed(builder, dialog, which));
        builder.setNegativeButton(this.getString(R.string.cancel), (dialog, which) ->
            self.onFilterCancelled(dialog, which));
        builder.setOnCancelListener(dialog -> self.loadFilterState());
        builder.show();
    }

    private void setFilterChecked(DialogInterface dialog, int which, boolean isChecked) {
        // which indexes filterItems and filterChecked alike, since both have the same length.
        filterChecked[which] = isChecked;
    }

    private void onFilterCancelled(DialogInterface dialog, int which) {
        loadFilterState();
    }

    @Override
    protected void onCategoryExpand(TreeNode category) {
        super.onCategoryExpand(category);
        DataLoader loader = PriceSourceFactory.create(this, 3);
        DataCallback callback = new DataCallback() {
            
            @Override
            public void onDataLoaded(List dataList, String[] labels, boolean complete) {
                // Child rows share the menu adapter, so its labels switch to those of this result.
                menuAdapter.setLabels(labels);
                List<TreeNode> childList = new ArrayList<TreeNode>();
                for (Map row : (List<Map>) dataList) {
                    childList.add(new TreeNode(row));
                }
                category.setChildren(childList);
            }

            @Override
            public void onError(String message, Exception e) {
                DialogUtils.showToast(NowStockList.this, message);
            }
        };
        this.menuAdapter.setColumnWidth(60);
        List<Object> params = new ArrayList<Object>();
        params.add(60);
        params.add("");
        params.add(0);
        params.add(this.stockId);
        params.add(1);
        params.add(1);
        params.add(2);
        // Only this value, the warehouse ID, the user and the page size depend on state; the other
        // values are fixed query arguments.
        params.add(AppUtils.toInt(((Map)category.getData()).get("商品ID")));
        params.add(1);
        params.add(1);
        params.add(BaseApplication.getUserID());
        params.add(this.pageSize);
        params.add(0);
        params.add("0,1,2,3");
        params.add(0);
        params.add(0);
        params.add(1);
        params.add(1);
        loader.load(callback, params);
    }

    @Override
    protected void onListItemClick(int position) {
        // Opens the detail screen for the tapped goods, carrying the current unit choice,
        // warehouse and tray; a missing row does nothing.
        super.onListItemClick(position);
        Map data = (Map) this.listAdapter.getItem(position);
        if (data == null) {
            return;
        }
        Intent intent = new Intent(this, StockListDetal.class);
        intent.putExtra("goodsid", (String) data.get("商品ID"));
        intent.putExtra("dwType", this.dateType);
        intent.putExtra("stockID", this.stockId);
        intent.putExtra("trayID", this.trayId);
        this.startActivity(intent);
    }

    @Override
    protected void onHeaderClick() {
        super.onHeaderClick();
        // Fetches with the current pageNo without clearing, so the result is appended to the rows
        // already shown.
        this.fetchGoodsList();
    }

    @Override
    protected void resetSearch(int position) {
        // Choosing a category node stores its s_fullid as the category filter and restarts from
        // page 1; a null node leaves everything unchanged.
        super.resetSearch(position);
        TreeNode node = (TreeNode) this.menuAdapter.getItem(position);
        if (node == null) {
            return;
        }
        this.selectedFullId = (String)((Map)node.getData()).get("s_fullid");
        this.pageNo = 1;
        this.listAdapter.clearItems();
        this.fetchGoodsList();
    }

    @Override
    protected void onLoadMore() {
        // Re-requests page 1 in replace mode: the distinct flag makes onDataLoaded swap in the
        // result and leave pageNo alone. pageNo is restored right after the call because
        // fetchGoodsList has already copied the 1 into its parameters, so later paging resumes
        // where it was.
        super.onLoadMore();
        int saved = this.pageNo;
        this.listAdapter.setDistinct(true);
        this.pageNo = 1;
        this.fetchGoodsList();
        this.pageNo = saved;
    }

    @Override
    protected void checkSearchInput() {
        super.checkSearchInput();
        this.listAdapter.clearItems();
        this.pageNo = 1;
        // Shows the bare total captions until onDataLoaded writes the new sum.
        this.totalCountView.setText("可用量合计:\r现存量合计:");
        this.fetchGoodsList();
    }

    @Override
    protected void initViews() {
        // Row maps are read through the label array from the last result, so label order decides
        // which column fills which view: 1 goods number, 2 name, 3 model, 4 spec, 5 available and
        // 6 stock, with the values at 7 and 8 appended after the available and stock amounts.
        this.listAdapter = new BaseListAdapter(this) {

            @Override
            public void bindViewHolder(BaseListAdapter.ViewHolder holder, int position) {
                Map data = (Map) this.getItem(position);
                if (data == null) {
                    return;
                }
                TextView goodsName = (TextView) holder.findView(R.id.goodsname);
                TextView goodsNo = (TextView) holder.findView(R.id.goodsno);
                TextView model = (TextView) holder.findView(R.id.model);
                TextView spec = (TextView) holder.findView(R.id.spec);
                TextView available = (TextView) holder.findView(R.id.available);
                TextView stockNum = (TextView) holder.findView(R.id.stocknum);
                TextView costPrice = (TextView) holder.findView(R.id.costPrice);
                TextView barCode = (TextView) holder.findView(R.id.barCode);

                String name = (String) data.get(this.getLabels()[2]);
                // 商品状态 1, 2 and 3 append 停用, 停购 or 停销 to the name; any other value leaves it bare.
                // Case 3 needs no break because it is the last case.
                switch (AppUtils.toInt(data.get("商品状态"))) {
                    case 1: {
                        name = BillUtils.concatObjects(name, '(', "停用", ')');
                        break;
                    }
                    case 2: {
                        name = BillUtils.concatObjects(name, '(', "停购", ')');
                        break;
                    }
                    case 3: {
                        name = BillUtils.concatObjects(name, '(', "停销", ')');
                    }
                }
                goodsName.setText(name);
                model.setText(BillUtils.concatObjects(this.getLabels()[3], ":", (String) data.get(this.getLabels()[3])));
                spec.setText(BillUtils.concatObjects(this.getLabels()[4], ":", (String) data.get(this.getLabels()[4])));
                goodsNo.setText(BillUtils.concatObjects(this.getLabels()[1], ":", (String) data.get(this.getLabels()[1])));
                barCode.setText(BillUtils.concatObjects("条码", "", Character.valueOf(':'), (Serializable) data.get("商品条码")));
                // Cost is shown only when the adapter's multi-select flag is set, which
                // applyCostPermission takes from the 查看成本权限 permission; otherwise *** is shown.
                costPrice.setText(BillUtils.concatObjects("成本均价", Character.valueOf(':'), this.isMultiSelect() ? AppUtils.formatAmountScale(data.get("成本均价"), BillUtils.priceScale) : "***"));

                // The available-quantity view is hidden, though its text is still filled below.
                available.setVisibility(View.GONE);
                if (!NowStockList.this.showVail) {
                    available.setText(BillUtils.concatObjects(this.getLabels()[5], ":***"));
                } else {
                    available.setText(BillUtils.concatObjects(this.getLabels()[5], ":\n",
                        AppUtils.formatAmountScale(data.get(this.getLabels()[5]), BillUtils.amountScale), (String) data.get(this.getLabels()[7])));
                }
                if (NowStockList.this.showStock) {
                    stockNum.setText(BillUtils.concatObjects(this.getLabels()[6], ":",
                        AppUtils.formatAmountScale(data.get(this.getLabels()[6]), BillUtils.amountScale), (String) data.get(this.getLabels()[8])));
                } else {
                    stockNum.setText(BillUtils.concatObjects(this.getLabels()[6], ":***"));
                }
            }

            @Override
            public int getItemLayoutId() {
                return R.layout.nowstocklistitem;
            }
        };
        // 商品ID is the adapter's key column for rows.
        this.listAdapter.setKeyField("商品ID");
        this.listView.setAdapter(this.listAdapter);
        final NowStockList self = this;
        // The cost permission loads asynchronously into the adapter's multi-select flag, and the
        // first fetch starts without waiting for it.
        new BillLoader(this, "ordergoods").load(permissions -> self.applyCostPermission(permissions));
        this.fetchGoodsList();
    }

    @Override
    public void onDataLoaded(List dataList, String[] labels, boolean isAppended) {
        super.onDataLoaded(dataList, labels, isAppended);
        this.listAdapter.setLabels(labels);
        if (!isAppended) {
            if (!this.listAdapter.isDistinct()) {
                this.listAdapter.addAll(dataList);
                this.pageNo = this.pageNo + 1;
            } else {
                this.listAdapter.replaceAll(dataList);
            }
            this.listAdapter.notifyDataSetChanged();
        }
        // Cleared after every result, so replace mode lasts for a single load.
        this.listAdapter.setDistinct(false);
        // Only the first row's 现存量合计 is read for the grand total; an empty list shows 0.00, and
        // the amount is masked when stock display is off.
        Map summary = (Map) this.listAdapter.getItem(0);
        if (summary == null) {
            this.totalCountView.setText("现存量合计:0.00");
        } else {
            this.totalCountView.setText(String.format("现存量合计:%s",
                this.showStock ? AppUtils.formatAmountScale(AppUtils.toBigDecimal(summary.get("现存量合计")), BillUtils.amountScale) : "***"));
        }
    }

    private void applyCostPermission(BillLoader.PermissionMap permissions) {
        // Cost visibility rides on the adapter's multi-select flag, which bindViewHolder checks
        // for each row.
        this.listAdapter.setMultiSelect(permissions.get("查看成本权限"));
    }
}
