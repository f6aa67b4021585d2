/*
 * Shows a paged, searchable list of bills for one order type taken from the launching Intent, and
 * opens a bill's detail screen on tap. loadData sends a fixed-position parameter list to the
 * presenter, and onDataLoaded appends or replaces rows and advances pageNum. Search, scan and
 * returning detail screens all reset to page 1 through checkSearchInput. Row layout depends on
 * orderTypeId. Amounts appear only when the permission loaded in initViews has switched the
 * adapter's multi-select flag on. The labels from onSearchKeys are column names, used for map
 * lookups in binding, sorting and the detail bundle.
 */
package com.fensatra.t1fxzyb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import adapter.BaseListAdapter;

import app.history.HistoryItem;

import app.ui.PopupHelper;

import app.report.ScanDialog;

import app.network.PriceSourceFactory;

import app.util.BillLoader;
import app.util.DialogUtils;
import app.util.AppUtils;
import app.util.BillUtils;

import com.fensatra.lite.R;

import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CommonAuditList extends SearchMenuActivity {

    /**
     * Comes from the "ordertypeid" extra and is never changed afterwards. It drives the search
     * hint, the row branch in bindViewHolder and the amount-permission rule.
     */
    private int orderTypeId = 0;
    /**
     * The search text that loadData actually sends. It is copied from the search box only in
     * checkSearchInput, so typing alone does not change the query.
     */
    private String searchText2 = "";
    private BaseListAdapter adapter;
    /**
     * The next page to request. It rises by one after each appended result, so the first load asks
     * for page 1 and the next for page 2.
     */
    private int pageNum = 1;
    private int pageSize = 20;
    /**
     * Set once a detail screen returns RESULT_OK, so the caller is told on back that data may have
     * changed.
     */
    private boolean resultChanged = false;
    private PopupHelper popupHelper;

    /**
     * Column names from onSearchKeys, reused in openDetail as bundle keys.
     */
    private String[] keywords;
    /**
     * True while the search text came from setFocusedEditText, such as after a scan. A single
     * matching row is then opened automatically.
     */
    private boolean filtering = false;

    @Override
    public void onBackPressed() {
        // Passes on RESULT_OK only if some detail screen reported a change while this list was
        // open.
        if (resultChanged) {
            setResult(RESULT_OK);
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // These ids come from the popup layout, whose listener is registered in onResume. Sorting
        // runs only after labels have arrived, because the column name is taken from the label
        // array.
        switch (v.getId()) {
            case R.id.date:
                if (adapter.getLabels() != null) {
                    // Label 5 is the column that bindViewHolder shows as the bill date, so this
                    // sorts rows by that value as text under Chinese collation.
                    final Collator collator = Collator.getInstance(Locale.CHINA);
                    final String str = adapter.getLabels()[5];
                    Comparator<Map> comparator = (m1, m2) -> compareByDate(collator, str, m1, m2);
                    adapter.sortItems(comparator);
                    popupHelper.dismiss();
                }
                break;
            case R.id.name:
                if (adapter.getLabels() != null) {
                    final Collator collator = Collator.getInstance(Locale.CHINA);
                    // Label 7 is the column that the default row layout shows as the counterpart
                    // name.
                    final String str = adapter.getLabels()[7];
                    Comparator<Map> comparator = (m1, m2) -> compareByName(collator, str, m1, m2);
                    adapter.sortItems(comparator);
                    popupHelper.dismiss();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title extra is required, since contains is called on it directly.
        orderTypeId = getIntent().getIntExtra("ordertypeid", 0);
        titleText = getIntent().getStringExtra("title");
        titleClickable = true;
        pullRefreshEnabled = true;
        pullLoadEnabled = true;
        actionVisible = false;
        popupHelper = PopupHelper.create();

        // Title keywords are checked before the order-type ids. A title that matches takes that
        // hint even when its id is 7, 8, 102 or 105. For those ids otherwise, the popup gets no
        // title.
        if (titleText.contains("进货")) {
            setSearchHint("输入供应商/制单人查询");
            popupHelper.setTitle("按供应商");
        } else if (titleText.contains("销售")) {
            setSearchHint("输入客户/制单人查询");
            popupHelper.setTitle("按客户");
        } else if ((orderTypeId == 7) ||
                (orderTypeId == 102) ||
                (orderTypeId == 105) ||
                (orderTypeId == 8)) {
            setSearchHint("输入制单人查询");
            popupHelper.setTitle(null);
        } else {
            popupHelper.setTitle("按往来单位");
            setSearchHint("输入往来单位/制单人查询");
        }
        // First request for page 1, using the empty initial search text.
        loadData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the popup content and click routing are reapplied each time the
        // screen returns.
        popupHelper.setContentLayout(this, R.layout.purchase_pop);
        popupHelper.setClickListener(this);
    }

    @Override
    protected void onResultReceived(int requestCode, int resultCode, Intent data) {
        super.onResultReceived(requestCode, resultCode, data);
        // A detail screen started from openDetail reported a change. The list is reloaded from
        // page 1 with the current search text.
        if (resultCode == RESULT_OK) {
            resultChanged = true;
            checkSearchInput();
        }
    }

    @Override
    protected void setFocusedEditText(String str) {
        // Must be set before checkSearchInput, which keeps it only if the new text is non-empty.
        filtering = true;
        searchText.setText(str);
        checkSearchInput();
    }

    @Override
    public void onTitleClicked() {
        super.onTitleClicked();
        popupHelper.showTitled(titleView);
    }

    @Override
    public void onSearchKeys(String[] keys) {
        // The same array serves as adapter labels, for column lookups, and as keywords, for the
        // detail bundle.
        adapter.setLabels(keys);
        keywords = keys;
    }

    @Override
    protected void onActionViewClicked() {
        super.onActionViewClicked();
        ScanDialog dialog = new ScanDialog();
        // The scan result goes through the same path as typed input, so a unique match opens
        // directly.
        dialog.setResultListener(history -> onScanned(dialog, history));
        dialog.show(getSupportFragmentManager(), "scanner");
    }

    private boolean onScanned(ScanDialog dialog, HistoryItem item) {
        String text = item.getText().trim();
        setFocusedEditText(text);

        dialog.dismiss();
        return false;
    }

    @Override
    public void onListItemClick(int position) {
        super.onListItemClick(position);

        // Permissions are loaded fresh on each tap. The detail opens only in the callback.
        BillLoader loader = new BillLoader(this, "order_type_conf");
        loader.setRepository(PriceSourceFactory.create(this, 3));
        loader.setOrderType(orderTypeId);
        loader.load(map -> openDetail(position, map));
    }

    private void openDetail(int position, BillLoader.PermissionMap map) {
        Map m = (Map) adapter.getItem(position);
        // Both a granted view permission and a non-null row at this position are needed, or a
        // toast is shown instead.
        if (!map.get("查看") || m == null) {
            DialogUtils.showToast(this, "您尚未被授权执行该功能！");
            return;
        }

        Intent intent = new Intent(this, AuditDetail.class);
        Bundle bundle = new Bundle();
        bundle.putStringArray("keyword", keywords);
        // Each label is copied as a string from the row map. Row values for these columns must be
        // strings or null, or the cast fails.
        for (String keyword : keywords) {
            bundle.putString(keyword, (String) m.get(keyword));
        }
        bundle.putInt("ordertypeid", orderTypeId);
        bundle.putBoolean("iswaring", false);

        intent.putExtras(bundle);
        // Request code 0. Its RESULT_OK comes back through onResultReceived, which refreshes the
        // list.
        startActivityWithResult(intent, 0);
    }

    @Override
    protected void onHeaderClick() {
        super.onHeaderClick();
        // Reuses the current pageNum, which has already been advanced past the last appended page.
        // The next page is therefore requested and appended.
        loadData();
    }

    @Override
    protected void onLoadMore() {
        super.onLoadMore();
        // The request reads page 1 while the pageNum value is being placed into the parameter
        // list. Restoring orig right after does not change the request, and the distinct flag
        // makes onDataLoaded replace the rows instead of appending. Paging then goes on from the
        // saved position.
        int orig = pageNum;
        pageNum = 1;
        adapter.setDistinct(true);
        loadData();
        pageNum = orig;
    }

    @Override
    public void checkSearchInput() {
        super.checkSearchInput();
        // Rows are cleared and pageNum reset so the new query starts from page 1 instead of
        // appending to old results.
        adapter.clearItems();
        searchText2 = searchText.getText().toString();
        pageNum = 1;
        // Example: a scan sets filtering, then the text is cleared. The flag drops to false and no
        // automatic open happens.
        filtering = filtering & !searchText2.isEmpty();
        loadData();
    }

    @Override
    public void initViews() {
        // Labels index each row map, so binding depends on the label array matching the row
        // columns.
        adapter = new BaseListAdapter(this) {
            @Override
            public int getItemLayoutId() {
                return R.layout.business_item;
            }

            @Override
            public void bindViewHolder(ViewHolder holder, int position) {
                // orderTypeId is fixed for the screen, so every row takes the same branch below.
                // Views hidden with GONE in one branch are never shown again, which holds because
                // no recycled row switches branch.
                Map billMap = (Map) getItem(position);
                if (billMap == null) {
                    return;
                }

                TextView textView1, textView2, textView3, textView4, textView5, textView6;
                textView1 = (TextView) holder.findView(R.id.date);
                textView2 = (TextView) holder.findView(R.id.purch_name);
                textView3 = (TextView) holder.findView(R.id.money);
                textView4 = (TextView) holder.findView(R.id.out_money);
                textView5 = (TextView) holder.findView(R.id.no);
                textView6 = (TextView) holder.findView(R.id.auditStatus);
                textView6.setText((CharSequence) billMap.get("单据状态"));
                // 根据单据类型填充各行内容
                switch (orderTypeId) {
                    case 13:
                        textView2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        textView2.setText(BillUtils.concatObjects("单据日期", ':', (Serializable) billMap.get(getLabels()[5])));
                        textView5.setText((CharSequence) billMap.get(getLabels()[6]));
                        textView3.setText(BillUtils.concatObjects("入库仓库", ':', (Serializable) billMap.get(getLabels()[10])));
                        textView1.setText(BillUtils.concatObjects("出库仓库", ':', (Serializable) billMap.get(getLabels()[11])));
                        // The multi-select flag holds the amount permission set by
                        // applyAmountPermission. Without it the amount is masked with "***".
                        if (isMultiSelect()) {
                            textView4.setText(BillUtils.concatObjects("差额", ':', AppUtils.formatAmount(billMap.get(getLabels()[12]))));
                        } else {
                            textView4.setText(BillUtils.concatObjects("差额", ':', "***"));
                        }
                        break;
                    case 14:
                    case 61:
                        textView2.setText((CharSequence) billMap.get(getLabels()[7]));
                        textView1.setText((CharSequence) billMap.get(getLabels()[5]));
                        textView5.setText((CharSequence) billMap.get(getLabels()[6]));
                        if (isMultiSelect()) {
                            textView4.setText(BillUtils.concatObjects(getLabels()[15], ":", AppUtils.formatAmount(billMap.get(getLabels()[15]))));
                            textView3.setText(BillUtils.concatObjects(getLabels()[16], ":", AppUtils.formatAmount(billMap.get(getLabels()[16]))));
                        } else {
                            textView4.setText(BillUtils.concatObjects(getLabels()[15], ":***"));
                            textView3.setText(BillUtils.concatObjects(getLabels()[16], ":***"));
                        }
                        break;
                    case 105:
                        if (isMultiSelect()) {
                            textView2.setText(BillUtils.concatObjects("转款金额", ':', AppUtils.formatAmount(billMap.get(getLabels()[12]))));
                        } else {
                            textView2.setText(BillUtils.concatObjects("转款金额", ':', "***"));
                        }
                        textView3.setText(BillUtils.concatObjects("单据日期", ':', (Serializable) billMap.get(getLabels()[5])));
                        textView4.setText((CharSequence) billMap.get(getLabels()[6]));
                        // For this type, the transfer amount, date and bill number use views 2 to
                        // 4, so the date and bill-number views are removed.
                        textView1.setVisibility(View.GONE);
                        textView5.setVisibility(View.GONE);
                        break;
                    case 119:
                        textView2.setVisibility(View.GONE);
                        textView1.setText((CharSequence) billMap.get(getLabels()[5]));
                        textView3.setText((CharSequence) billMap.get(getLabels()[6]));
                        textView4.setText(BillUtils.concatObjects("仓库", ':', (Serializable) billMap.get(getLabels()[10])));
                        textView5.setText(BillUtils.concatObjects("经手人", ':', (Serializable) billMap.get(getLabels()[8])));
                        break;
                    case 102:
                        if (isMultiSelect()) {
                            textView4.setText(BillUtils.concatObjects("费用金额", ':', AppUtils.formatAmount(billMap.get(getLabels()[12]))));
                        } else {
                            textView4.setText(BillUtils.concatObjects("费用金额", ':', "***"));
                        }
                        textView2.setText(BillUtils.concatObjects("单据日期", ':', (Serializable) billMap.get(getLabels()[5])));
                        textView3.setText((CharSequence) billMap.get(getLabels()[6]));
                        textView1.setVisibility(View.GONE);
                        textView5.setVisibility(View.GONE);
                        textView2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        break;
                    case 103:
                        textView2.setText((CharSequence) billMap.get(getLabels()[7]));
                        if (isMultiSelect()) {
                            textView4.setText(BillUtils.concatObjects("费用金额", ':', AppUtils.formatAmount(billMap.get(getLabels()[12]))));
                        } else {
                            textView4.setText(BillUtils.concatObjects("费用金额", ':', "***"));
                        }
                        textView3.setText(BillUtils.concatObjects("单据日期", ':', (Serializable) billMap.get(getLabels()[5])));
                        textView5.setText((CharSequence) billMap.get(getLabels()[6]));
                        textView1.setVisibility(View.GONE);
                        break;
                    case 7:
                    case 8:
                        textView2.setText((CharSequence) billMap.get(getLabels()[6]));
                        textView3.setText(BillUtils.concatObjects("入库仓库", ':', (Serializable) billMap.get(getLabels()[10])));
                        textView1.setText(BillUtils.concatObjects("出库仓库", ':', (Serializable) billMap.get(getLabels()[11])));
                        textView5.setText((CharSequence) billMap.get(getLabels()[5]));
                        if (isMultiSelect()) {
                            textView4.setText(BillUtils.concatObjects("调拨金额", ':', AppUtils.formatAmount(billMap.get(getLabels()[12]))));
                        } else {
                            textView4.setText(BillUtils.concatObjects("调拨金额", ':', "***"));
                        }
                        textView2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        break;
                    case 9:
                    case 10:
                    case 113:
                    case 114:
                        // These types hide the name view and then run the default code, which
                        // still sets its text.
                        textView2.setVisibility(View.GONE);
                        textView2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        // 其余内容与默认情况相同
                    default:
                        textView2.setText((CharSequence) billMap.get(getLabels()[7]));
                        textView1.setText(BillUtils.concatObjects("单据日期", ':', (Serializable) billMap.get(getLabels()[5])));
                        textView5.setText((CharSequence) billMap.get(getLabels()[6]));
                        if (isMultiSelect()) {
                            textView4.setText(BillUtils.concatObjects("金额", ':', AppUtils.formatAmount(billMap.get(getLabels()[12]))));
                        } else {
                            textView4.setText(BillUtils.concatObjects("金额", ':', "***"));
                        }
                        textView3.setVisibility(View.GONE);
                        break;

                }
            }
        };

        // "单据ID" is given to the adapter as the key field.
        adapter.setKeyField("单据ID");

        // Loaded separately from the list data, so amounts may show masked until this callback
        // switches the flag.
        new BillLoader(this, "ordergoods")
                .load(this::applyAmountPermission);

        listView.setAdapter(adapter);
    }

    private void applyAmountPermission(BillLoader.PermissionMap map) {
        boolean amountAccess = map.get("查看金额权限");
        // For these order types, amount access also needs the cost permission. Example: amount
        // granted, cost denied, type 3, so amounts stay masked.
        if ((orderTypeId == 0 || orderTypeId == 3 || orderTypeId == 5 ||
                orderTypeId == 61 ||
                orderTypeId == 17) && amountAccess) {
            amountAccess = map.get("查看成本权限");
        }
        adapter.setMultiSelect(amountAccess);
    }

    public void loadData() {
        // Position matters: the search text is fourth, and page number and page size come last.
        // The other constants are sent unchanged on every request.
        List params = new ArrayList();
        params.add(74);
        params.add(orderTypeId);
        params.add(4);
        params.add(searchText2); //客户，供应商，制单人查询
        params.add(BaseApplication.getUserID());
        params.add(0);
        params.add(pageNum);
        params.add(pageSize);
        presenter.load(this, params);
    }

    @Override
    public void onDataLoaded(List datas, String[] labels, boolean isErr) {
        super.onDataLoaded(datas, labels, isErr);
        // Runs at most once because of the break. It acts as an if, so on error no rows change and
        // pageNum stays put.
        while (!isErr) {
            // Normal loads append and advance the page. A distinct reload from onLoadMore replaces
            // all rows and keeps pageNum.
            if (!adapter.isDistinct()) {
                pageNum++;
                adapter.addAll(datas);
            } else {
                adapter.replaceAll(datas);
            }
            // Example: a scanned code matching one bill opens that bill's detail at once.
            if (filtering && adapter.getCount() == 1) {
                onListItemClick(0);
            }
            break;
        }
        // Cleared after every response, including errors, so only the single reload begun in
        // onLoadMore replaces rows.
        adapter.setDistinct(false);
    }

    /**
     * Compares the named column's string values in both maps with the collator. Each value must be
     * a string.
     */
    private static int compareByName(
            Collator collator,
            String str,
            Map o1, Map o2
    ) {
        String s1 = (String) o1.get(str);
        String s2 = (String) o2.get(str);
        // Turns the collator result into -1, 0 or 1. Example: 5 becomes 1 and -3 becomes -1.
        return Integer.compare(collator.compare(s1, s2), 0);
    }

    private static int compareByDate(
            Collator collator,
            String str,
            Map o1, Map o2
    ) {
        String s1 = (String) o1.get(str);
        String s2 = (String) o2.get(str);
        return Integer.compare(collator.compare(s1, s2), 0);
    }
}
