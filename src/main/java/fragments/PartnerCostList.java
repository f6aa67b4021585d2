/*
 * Shows a paged list of partner cost totals for a date range, with a partner tree in the side
 * menu. Every load goes through requestData, which sends the current page, date range, search text
 * and partner id to the presenter. Results come back to onDataLoaded, which appends a page, or
 * replaces the list when the adapter's distinct flag is set. Search input, menu selection, date
 * picking and returned results each reset page, list or filters before requesting again. Tapping a
 * row opens a bill report for that partner and range, and amount columns stay masked until the
 * permission loader sets canViewAmount.
 */
package fragments;

import kotlin.collections.CollectionsKt;

import adapter.BaseListAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import data.DataCallback;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.BaseApplication;
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity;
import com.fensatra.t1fxzyb.activity.SearchMenuActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

import app.network.PriceSourceFactory;

import app.order.TreeNode;

import app.report.BillReportFragment;

import app.ui.PopupHelper;

import app.util.AppUtils;
import app.util.BillLoader;
import app.util.BillUtils;
import app.util.DialogUtils;

/**
 * 往来单位费用列表
 *
 */
public final class PartnerCostList
        extends SearchMenuActivity {

    /**
     * Created on first access; the key field set here is replaced by the first keyword on every
     * onDataLoaded.
     */
    private final Lazy adapter = LazyKt.lazy(
            () -> {
                BaseListAdapter adapter = new ProductDetailAdapter(PartnerCostList.this);
                adapter.setKeyField("s_ID");

                return adapter;
            }
    );

    /**
     * Partner filter sent with each request: 0 after a text search, the chosen menu partner's
     * 往来单位ID after resetSearch.
     */
    private int unitId;

    /**
     * Read by the adapter on each bind to choose between formatted amounts and "***"; false until
     * applyPermission sets it.
     */
    private boolean canViewAmount;

    /**
     * Page number the next requestData sends; starts at 1 and rises by one after each appended
     * page.
     */
    private int page = 1;

    /**
     * Search text actually sent with requests; copied from the search box in checkSearchInput and
     * cleared when a menu partner is chosen.
     */
    private String searchText4 = "";

    /**
     * Rows per page, sent with both list requests and tree child requests.
     */
    private final int pageSize = 20;

    private int startIndex = 1;

    /**
     * Both dates are set to today in onCreate and replaced through the date popup.
     */
    private String startDate = "";

    private String endDate = "";

    private int selectedPosition;

    /**
     * Built on the first filter click; the custom section of the date layout is made visible, and
     * the chosen range goes to DateRangeCallback.
     */
    private final Lazy popWindows = LazyKt.lazy(
            () -> {
                PopupHelper popupHelper = PopupHelper.create();
                View view = getLayoutInflater().inflate(R.layout.popdate, null);
                view.findViewById(R.id.custom).setVisibility(View.VISIBLE);

                popupHelper.setClickListener(
                        popupHelper.createClickListener(new DateRangeCallback(PartnerCostList.this, popupHelper)));
                popupHelper.setContentView(view);

                return popupHelper;
            }
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Start and end both default to today's formatted date, so the first load covers a single
        // day.
        String date = BillUtils.DATE_FORMAT.format(new Date());
        Intrinsics.checkNotNullExpressionValue(date, "DATE_FORMAT.format(Date())");
        setStartDate(date);

        String now = BillUtils.DATE_FORMAT.format(new Date());
        Intrinsics.checkNotNullExpressionValue(now, "DATE_FORMAT.format(Date())");
        setEndDate(now);

        searchPartVisible = true;
        drawerEnabled = true;
        actionVisible = false;
        titleText = getIntent().getStringExtra("title");
        pullLoadEnabled = true;
        pullRefreshEnabled = true;

        presenter = PriceSourceFactory.create(this, 1);
        setSearchHint("输入往来单位名称/编码查询");
    }

    @Override
    protected void checkSearchInput() {
        super.checkSearchInput();

        // A new search starts over: page 1, append mode, an empty list, and the partner filter
        // cleared to 0.
        page = 1;
        getAdapter().setDistinct(false);
        getAdapter().clearItems();

        unitId = 0;
        searchText4 = searchText.getText().toString();

        requestData();
    }

    @Override
    protected void onResultReceived(int requestCode, int resultCode, Intent data) {
        super.onResultReceived(requestCode, resultCode, data);

        // A successful result from a started screen refreshes the first page in place through
        // onLoadMore.
        if (resultCode == RESULT_OK) {
            onLoadMore();
        }
    }

    @Override
    protected void initViews() {
        PartnerCostList partnerCostList = this;
        // Loads permissions for the ordergoods bill and stores the amount-view flag; the first
        // list request below is issued in this method, independently of that callback.
        new BillLoader(this, "ordergoods")
                .load(permissionMap -> applyPermission(partnerCostList, permissionMap));

        listView.setAdapter(getAdapter());
        requestData();
    }

    @Override
    protected void onFilterClicked() {
        super.onFilterClicked();

        // Opens the date range popup anchored to the toolbar.
        getPopWindows().show(toolbar);
    }

    @Override
    public void onSearchKeys(String[] types) {
        super.onSearchKeys(types);

        getAdapter().setLabels(types);
        listView.stopRefresh();
        listView.stopLoadMore();
    }

    @Override
    protected void onCategoryExpand(TreeNode node) {
        super.onCategoryExpand(node);

        // Fills the expanded tree node with its children: each returned row map becomes a
        // TreeNode. On failure it prints the exception, if there is one, and shows the message as
        // a toast.
        DataCallback callback = new DataCallback() {

            @Override
            public void onDataLoaded(
                    List respList,
                    String[] keyword,
                    boolean end
            ) {
                Intrinsics.checkNotNullParameter(respList, "respList");
                Intrinsics.checkNotNullParameter(keyword, "keyword");
                menuAdapter.setLabels(keyword);
                Iterable<Map> rows = (Iterable) respList;
                // Capacity is the row count when it is known, and 10 otherwise.
                ArrayList children = new ArrayList(CollectionsKt.collectionSizeOrDefault(rows, 10));

                for (Map row : rows) {
                    children.add(new TreeNode(row));
                }
                node.addChildren(children);
            }

            @Override
            public void onError(String failedMessage, Exception e) {
                Intrinsics.checkNotNullParameter(failedMessage, "failedMessage");
                if (e != null) {
                    e.printStackTrace();
                }
                DialogUtils.showToast(PartnerCostList.this, failedMessage);
            }
        };

        // Positional parameters for the child query; the fifth entry is the expanded node's
        // 往来单位ID, and includestop comes from the intent, defaulting to 1.
        ArrayList params = new ArrayList();

        params.add(61);
        params.add("");
        params.add(0);
        params.add(2);
        params.add(AppUtils.toInt(((Map) node.getData()).get("往来单位ID")));
        params.add(0);
        params.add(BaseApplication.getUserID());
        params.add(pageSize);
        params.add(0);
        params.add(getIntent().getIntExtra("includestop", 1));
        params.add(0);

        presenter.request(callback, params);
    }

    @Override
    public void onDataLoaded(
            List resultList,
            String[] keyword,
            boolean end
    ) {
        Intrinsics.checkNotNullParameter(resultList, "resultList");
        Intrinsics.checkNotNullParameter(keyword, "keyword");
        super.onDataLoaded(resultList, keyword, end);

        // The first keyword becomes the row key field for every response.
        getAdapter().setKeyField(keyword[0]);
        // When end is true nothing is added, but the flags and refresh indicators below are still
        // reset.
        if (!end) {
            // Distinct mode is set by onLoadMore: the first page replaces the list instead of
            // being appended, and page is left unchanged. In both branches the first row of the
            // result is dropped before use.
            if (getAdapter().isDistinct()) {
                listView.setRefreshTime(new Date());
                getAdapter().setKeyField(keyword[0]);
                getAdapter().replaceAll(CollectionsKt.drop(resultList, 1));
            } else {
                // For example, after page 1 is appended, page becomes 2, so the next requestData
                // asks for page 2.
                page += 1;
                getAdapter().addAll((Collection) CollectionsKt.drop(resultList, 1));
            }
        }

        startIndex = 1;
        // Clearing the flag makes the next response append again unless onLoadMore sets it first.
        getAdapter().setDistinct(false);
        listView.stopRefresh();
        listView.stopLoadMore();
    }

    @Override
    protected void onListItemClick(int position) {
        super.onListItemClick(position);

        startIndex = 1;
        Intent intent = new Intent(this, BaseFragmentActivity.class);
        Bundle bundle = new Bundle();
        Map item = (Map) getAdapter().getItem(position);
        String[] keywords = getAdapter().getLabels();
        Intrinsics.checkNotNullExpressionValue(keywords, "adapter.keywords");

        // Copies every labelled column of the row into the extras as strings, under the label
        // names.
        for (String word : keywords) {
            Intrinsics.checkNotNull(item);
            bundle.putString(word, (String) item.get(word));
        }

        intent.putExtra("keyword", getAdapter().getLabels());
        intent.putExtras(bundle);
        item = (Map) getAdapter().getItem(position);
        if (item == null) {
            return;
        }

        // Report extras: partner id from s_id, the current date range, and a title built from the
        // second label's value plus 费用明细.
        bundle.putInt("partnerid", AppUtils.toInt(item.get("s_id")));
        bundle.putString("startdate", startDate);
        bundle.putString("title", item.get(getAdapter().getLabels()[1]) + "费用明细");
        bundle.putString("enddate", endDate);
        intent.putExtras(bundle);
        // BaseFragmentActivity is told which fragment to host through its canonical class name.
        intent.putExtra("className", BillReportFragment.class.getCanonicalName());
        startActivity(intent);
    }

    @Override
    public void showAlertMessage(String info) {
        Intrinsics.checkNotNullParameter(info, "info");
        super.showAlertMessage(info);

        startIndex = 1;
        // The message is shown as a toast only when the list is empty; the footer text is set
        // either way.
        if (getAdapter().getCount() <= 0) {
            DialogUtils.showToast(this, info);
        }

        listView.setFootText("下面已经没有了");
        listView.stopRefresh();
        listView.stopLoadMore();
    }

    @Override
    protected void onHeaderClick() {
        super.onHeaderClick();
        // Requests again with the current page and filters.
        requestData();
    }

    @Override
    public void showErrorMessage(String str) {
        Intrinsics.checkNotNullParameter(str, "str");
        super.showErrorMessage(str);

        startIndex = 1;
        listView.stopRefresh();
        listView.stopLoadMore();
    }

    @Override
    protected void resetSearch(int position) {
        super.resetSearch(position);

        page = 1;
        startIndex = 1;
        selectedPosition = 0;
        searchText4 = "";
        // Choosing a partner from the side menu clears the search text and filters by that
        // partner's 往来单位ID, starting from page 1.
        Object item = menuAdapter.getItem(position);

        Intrinsics.checkNotNull(item);
        unitId = AppUtils.toInt(((Map) ((TreeNode) item).getData()).get("往来单位ID"));
        getAdapter().setDistinct(false);
        getAdapter().clearItems();
        requestData();
    }

    @Override
    protected void onLoadMore() {
        super.onLoadMore();

        // reload the first page, then restore the current page number
        int page = this.page;
        // requestData builds its parameter list before page is restored, so the request carries
        // page 1 while later appends keep counting from the saved page.
        this.getAdapter().setDistinct(true);
        this.page = 1;
        this.requestData();
        this.page = page;
    }

    // loads one page of cost rows for the current date range, search text and partner
    private void requestData() {
        // Entries are positional after the leading code: pageSize, page, start and end date,
        // search text, partner id, two zeros and the user id. This activity is passed as the
        // callback.
        ArrayList params = new ArrayList();

        params.add(174);
        params.add(pageSize);
        params.add(page);
        params.add(startDate);
        params.add(endDate);
        params.add(searchText4);
        params.add(unitId);
        params.add(0);
        params.add(0);
        params.add(BaseApplication.getUserID());

        presenter.request(this, params);
    }

    /**
     * Static entry that lets DateRangeCallback trigger the private requestData.
     */
    public static final void reloadOf(PartnerCostList list) {
        list.requestData();
    }

    public final BaseListAdapter getAdapter() {
        return ((BaseListAdapter) this.adapter.getValue());
    }

    private PopupHelper getPopWindows() {
        Object value = this.popWindows.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "<get-popWindows>(...)");
        return (PopupHelper) value;
    }

    /**
     * Callback for BillLoader; the 查看金额权限 entry, converted with AppUtils.toBoolean, decides
     * whether amounts are shown.
     */
    private static void applyPermission(
            PartnerCostList partnerCostList,
            BillLoader.PermissionMap permissionMap
    ) {
        Intrinsics.checkNotNullParameter(partnerCostList, "this$0");
        partnerCostList.canViewAmount = AppUtils.toBoolean(((HashMap) permissionMap).get("查看金额权限"));
    }

    public final void setStartDate(String startDate) {
        Intrinsics.checkNotNullParameter(startDate, "<set-?>");
        this.startDate = startDate;
    }

    public final void setEndDate(String endDate) {
        Intrinsics.checkNotNullParameter(endDate, "<set-?>");
        this.endDate = endDate;
    }

    public final boolean getCanViewAmount() {
        return this.canViewAmount;
    }

    /**
     * Used by DateRangeCallback to restart from page 1 after a new date range is chosen.
     */
    public final void setPage(int page) {
        this.page = page;
    }

}
