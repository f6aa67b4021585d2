/*
 * Shows a paged, searchable list of orders for one counterparty category and opens an order's
 * detail on tap. onCreate reads the title, order type and counterparty category from the intent,
 * builds the title popup and requests the first page. loadList sends the category, page size,
 * page, current date, last submitted search text and user id to the presenter, and onDataLoaded
 * either replaces the rows or appends them and advances the page. initViews builds the row adapter
 * and loads the "ordergoods" permissions that decide whether amounts are shown. Tapping the title
 * opens the popup, which re-sorts the loaded rows by name or by date.
 */
package com.fensatra.t1fxzyb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import adapter.BaseListAdapter;

import app.ui.PopupHelper;
import app.util.AppUtils;
import app.util.BillLoader;
import app.util.BillUtils;
import app.util.DialogUtils;

import com.fensatra.lite.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/*
 * 订单查询页面，根据传递的单据类型调整页面显示。
 */

public class PurchaseList extends SearchMenuActivity {
    private BaseListAdapter adapter;
    private PopupHelper popup;
    private int orderTypeId;
    /**
     * Defaults to 5 when the intent has no "callno". A value of 5 gives the popup the supplier
     * title and any other value the customer title, and it is always the first query parameter.
     */
    private int callNo;//往来单位类别
    private int pageSize = 20;
    /**
     * One-based page index sent with each query. A new search resets it to 1, and it only advances
     * after a successful load in append mode.
     */
    private int page = 1;
    private String[] keywords;
    /**
     * Holds the search text as it was when the search was last submitted, so later page loads keep
     * the same filter even if the field is edited.
     */
    private String searchText3 = "";


    @Override
    public void onClick(View v) {
        super.onClick(v);

        int id = v.getId();
        if (id == R.id.name) {// 按名称排序
            // Sorting needs the column labels from a finished load, so the popup stays open and
            // nothing happens while they are still null.
            String[] labels = adapter.getLabels();
            if (labels != null) {
                final Collator cmp = Collator.getInstance(Locale.CHINA);
                final String key = labels[0];
                // Uses the first label as the name column and sorts the rows that are already
                // loaded, without querying again.
                adapter.sortItems((Comparator<Map>) (map1, map2) -> PurchaseList.compareByName(cmp, key, map1, map2));

                popup.dismiss();
            }
        } else if (id == R.id.date) {// 按日期排序
            String[] labels = adapter.getLabels();
            if (labels != null) {
                final Collator cmp = Collator.getInstance(Locale.CHINA);
                // Uses the sixth label as the date column, so the loaded labels must have at least
                // six entries.
                final String key = labels[5];
                adapter.sortItems((Comparator<Map>) (map1, map2) -> compareByDate(cmp, key, map1, map2));

                popup.dismiss();
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置子界面属性的可见性
        searchPartVisible = true;
        actionVisible = false;
        titleClickable = true;
        filterVisible = false;
        pullRefreshEnabled = false;
        pullLoadEnabled = true;
        setSearchHint("输入往来单位/制单人查询");
        titleText = getIntent().getStringExtra("title");
        orderTypeId = getIntent().getIntExtra("ordertypeid", 0);
        callNo = getIntent().getIntExtra("callno", 5);

        // 创建popup
        popup = PopupHelper.create();
        if (callNo == 5) {
            popup.setTitle("按供应商");
        } else {
            popup.setTitle("按客户");
        }
        loadList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The popup's content layout and click listener are set on every resume, so they are in
        // place before the title can be tapped.
        popup.setContentLayout(this, R.layout.purchase_pop);
        popup.setClickListener(this);
    }

    // 点击标题弹出菜单
    @Override
    protected void onTitleClicked() {
        super.onTitleClicked();
        popup.showTitled(titleView);
    }

    @Override
    public void onSearchKeys(String[] labels) {
        adapter.setLabels(labels);
        // The label array is kept here because openDetail uses it to choose which fields of the
        // tapped row to pass on.
        this.keywords = labels;
    }

    // listview的点击事件
    @Override
    public void onListItemClick(final int position) {
        super.onListItemClick(position);

        // Loads the permissions for this order type on every tap and hands them to openDetail
        // through the callback.
        BillLoader loader = new BillLoader(this, "order_type_conf");
        loader.setOrderType(orderTypeId);
        loader.load(auth -> openDetail(position, auth));
    }

    @Override
    protected void onHeaderClick() {
        super.onHeaderClick();

        loadList();
    }

    @Override
    public void checkSearchInput() {
        super.checkSearchInput();
        // Clearing the rows and resetting the page before loadList makes a new search start from
        // page 1 and not append to the old results.
        adapter.clearItems();
        page = 1;
        searchText3 = searchText.getText().toString();
        loadList();
    }

    private void openDetail(final int position, final BillLoader.PermissionMap auth) {
        // 检查是否有明细列表权限
        boolean ok = auth.get("查看");
        if (ok) {
            @SuppressWarnings("unchecked")
            Map<String, String> item = (Map<String, String>) adapter.getItem(position);
            if (item == null)
                return;
            Intent intent = new Intent(this, AuditDetail.class);
            Bundle bundle = new Bundle();
            // The detail screen gets the label array under "keyword" and each label's value from
            // the tapped row under that label's own key.
            bundle.putStringArray("keyword", keywords);
            for (String key : keywords) {
                bundle.putString(key, item.get(key));
            }
            bundle.putInt("ordertypeid", orderTypeId);
            bundle.putBoolean("iswaring", true);
            intent.putExtras(bundle);
            startActivity(intent);

        } else {
            DialogUtils.showToast(this, "你没有权限执行该动作");
        }
    }

    // 按查看金额权限决定是否显示金额
    private void applyCostPermission(final BillLoader.PermissionMap perm) {
        // Amounts are shown only with the "查看金额权限" permission. For order type 5 the cost
        // permission is also needed: with amount true and cost false, the result is false and
        // amounts stay hidden.
        boolean amount = perm.get("查看金额权限");
        boolean cost = false;

        // 单据类型为5时还需要查看成本权限
        if (orderTypeId == 5) {
            cost = amount && perm.get("查看成本权限");
        } else {
            cost = amount;
        }

        // The adapter's multi-select flag carries the amount-visibility result here, and
        // bindViewHolder reads it back with isMultiSelect().
        adapter.setMultiSelect(cost);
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
                @SuppressWarnings("unchecked")
                Map<String, String> item = (Map<String, String>) getItem(position);
                if (item == null)
                    return;

                TextView tv_product_name = (TextView) holder.findView(R.id.product_name);
                TextView tv_unit = (TextView) holder.findView(R.id.unit);
                TextView tv_spec = (TextView) holder.findView(R.id.spec);
                TextView tv_type = (TextView) holder.findView(R.id.type);
                TextView tv_number = (TextView) holder.findView(R.id.number);
                TextView tv_price = (TextView) holder.findView(R.id.price);
                TextView tv_total_money = (TextView) holder.findView(R.id.total_money);
                // A row uses labels 0, 1, 5 and 6: the name, the second column shown as
                // "label:amount" or masked as "label:***", and columns 5 and 6 in the unit and
                // type views.
                tv_product_name.setText(item.get(this.getLabels()[0]));
                if (this.isMultiSelect()) {
                    tv_number.setText(BillUtils.concatObjects(new String[]{this.getLabels()[1], ":",
                            AppUtils.formatAmount(item.get(this.getLabels()[1]))}));
                } else {
                    tv_number.setText(BillUtils.concatObjects(new String[]{this.getLabels()[1], ":***"}));
                }
                tv_unit.setText(item.get(this.getLabels()[5]));
                tv_type.setText(item.get(this.getLabels()[6]));
                // Price, spec and total views are hidden because this list fills only four of the
                // shared layout's fields.
                tv_price.setVisibility(View.GONE);
                tv_spec.setVisibility(View.GONE);
                tv_total_money.setVisibility(View.GONE);

            }

        };

        BillLoader ldr = new BillLoader(this, "ordergoods");
        // The permission result reaches the adapter only through this callback, and
        // applyCostPermission then sets its amount-visibility flag.
        ldr.load(perm -> applyCostPermission(perm));

        adapter.setKeyField("单据ID");
        listView.setAdapter(adapter);
    }

    public void loadList() {
        // The presenter reads the parameters by position, so this order must be kept: category,
        // page size, page, current date, search text, user id.
        List<Object> params = new ArrayList<>();
        params.add(callNo);
        params.add(pageSize);
        params.add(page);
        params.add(new Date());
        params.add(searchText3);
        params.add(BaseApplication.getUserID());
        presenter.queryList(this, params);
    }

    // 加载数据结束
    @Override
    public void onDataLoaded(final List list, String[] labels, boolean error) {
        super.onDataLoaded(list, labels, error);
        if (!error) {
            // In distinct mode the rows are replaced and the page is not advanced. Otherwise the
            // next load fetches the next page and appends its rows.
            if (adapter.isDistinct()) {
                adapter.replaceAll(list);
            } else {
                page++;
                adapter.addAll(list);
            }
        }
    }

    // 按照名称排序
    private static int compareByName(Collator cmp, String key, Map map1, Map map2) {
        // Compares the two values as text with a Chinese-locale collator and reduces the result to
        // -1, 0 or 1 with Integer.compare.
        int ret = cmp.compare((String) map1.get(key), (String) map2.get(key));
        return Integer.compare(ret, 0);
    }

    // 按照日期排序
    private static int compareByDate(Collator cmp, String key, Map map1, Map map2) {
        // Dates are compared as collated text, so the order is chronological only when the stored
        // strings sort that way, such as zero-padded year-first formats.
        int ret = cmp.compare((String) map1.get(key), (String) map2.get(key));
        return Integer.compare(ret, 0);
    }


}
