/*
 * Shows a paged ranking of staff by order count and amount for a date range picked from a popup:
 * today, this week, this month or this quarter. On create it loads the "ordergoods" permissions,
 * and only once they arrive does it decide whether amounts are visible and send the first query.
 * Each query sends the current range and page number. Each non-empty result is appended, advances
 * the page and rewrites the totals line. Changing the period clears the list, resets paging and
 * totals, then queries from page one, and tapping a row opens MostDeal for that staff member with
 * the same range and period.
 */
package com.fensatra.t1fxzyb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fensatra.lite.R;

import adapter.BaseListAdapter;
import app.ui.PopupHelper;
import app.util.AppUtils;
import app.util.BillLoader;
import app.util.BillUtils;
import app.util.PrefsHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.Delegates;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

public final class StaffSalesRanking extends SearchMenuActivity {
    /**
     * Period code: 0 today, 1 week, 2 month, 3 quarter. It starts at 0 to match the default today
     * range, and onClick compares it to decide whether to reload.
     */
    private int period;
    private TextView moneyCountView;
    private final int pageSize = 20;
    /**
     * Next page to request. It starts at 1, goes back to 1 when the period changes and goes up by
     * one after each non-empty page.
     */
    private int pageNo = 1;
    /**
     * Popup with the period choices, separate from the inherited presenter that runs queries.
     */
    private final Lazy presenter3 = LazyKt.lazy(() -> PopupHelper.create());
    /**
     * The "showstock" preference, defaulting to true, decides whether the total count is shown.
     */
    private final Lazy showStock = LazyKt.lazy(() -> (Boolean) PrefsHelper.get(this, "showstock", Boolean.TRUE));
    static final KProperty[] permissDelegate = {Reflection.mutableProperty1(new MutablePropertyReference1Impl(StaffSalesRanking.class, "permiss", "getPermiss()Ljava/util/Map;", 0))};
    /**
     * Kotlin notNull delegate: reading the permissions before setPermiss has run throws
     * IllegalStateException.
     */
    private final ReadWriteProperty permissStore = Delegates.INSTANCE.notNull();

    /**
     * Both ends default to the server date, which is the today range that period 0 stands for.
     */
    private String startDate = BillUtils.dateFormat.format(BaseApplication.getServerDate());
    private String endDate = BillUtils.dateFormat.format(BaseApplication.getServerDate());
    private final Lazy rankAdapter = LazyKt.lazy(() -> new RankAdapter(this));

    /**
     * A missing or null amount-view permission keeps amounts masked, and the multi-select flag
     * carries this to the adapter and to onDataLoaded. Querying only here means no page loads
     * before visibility is known.
     */
    private static final void onGoodsItemLoaded(StaffSalesRanking ranking, BillLoader.PermissionMap item) {
        ranking.setPermiss(item);
        BaseListAdapter adapter = ranking.getRankAdapter();
        Boolean canViewAmount = (Boolean) ranking.getPermiss().get("查看金额权限");
        adapter.setMultiSelect(canViewAmount != null ? canViewAmount.booleanValue() : false);
        ranking.queryRanking();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Saved so the list reloads only when the chosen period actually changes. Tapping the
        // current choice just closes the popup.
        int previousPeriod = period;
        switch (view.getId()) {
            case R.id.custom: {
                period = 3;
                Calendar calendar = Calendar.getInstance();
                // Calendar field 2 is MONTH, which counts from zero.
                int month = calendar.get(2);
                // first month of the current quarter
                int quarterStart;
                // Maps the month to the first month of its quarter. For example, August (7) gives
                // 6, so with day 1 the range runs from July 1 to today.
                if (month >= 0 && month < 3) {
                    quarterStart = 0;
                } else if (3 <= month && month < 6) {
                    quarterStart = 3;
                } else if (6 <= month && month < 9) {
                    quarterStart = 6;
                } else if (9 <= month && month < 12) {
                    quarterStart = 9;
                } else {
                    quarterStart = month;
                }
                calendar.set(2, quarterStart);
                calendar.set(5, 1);
                startDate = BillUtils.dateFormat.format(calendar.getTime());
                endDate = BillUtils.dateFormat.format(new Date());
                getPresenter().dismiss();
                break;
            }
            case R.id.month: {
                period = 2;
                Calendar calendar = Calendar.getInstance();
                // Adding zero keeps the current month, and day 1 makes the range start on the
                // first of this month.
                calendar.add(2, 0);
                calendar.set(5, 1);
                startDate = BillUtils.dateFormat.format(calendar.getTime());
                endDate = BillUtils.dateFormat.format(new Date());
                getPresenter().dismiss();
                break;
            }
            case R.id.today: {
                period = 0;
                Date today = new Date();
                startDate = BillUtils.dateFormat.format(today);
                endDate = BillUtils.dateFormat.format(today);
                getPresenter().dismiss();
                break;
            }
            case R.id.week: {
                period = 1;
                Date now = new Date();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(now);
                // Field 7 is DAY_OF_WEEK and 2 is Monday, so the date moves to the Monday of the
                // calendar's current week.
                calendar.set(7, 2);
                Date time = calendar.getTime();
                System.out.println(time);
                calendar.setFirstDayOfWeek(2);
                time = calendar.getTime();
                System.out.println(time);
                // Depending on which day starts the week, that Monday can fall after today, for
                // example on a Sunday. Stepping back seven days puts the start on the latest
                // Monday not after today.
                if (calendar.getTime().after(now)) {
                    calendar.set(calendar.get(1), calendar.get(2), calendar.get(5) - 7);
                    time = calendar.getTime();
                    System.out.println(time);
                }

                startDate = BillUtils.dateFormat.format(calendar.getTime());
                endDate = BillUtils.dateFormat.format(now);
                getPresenter().dismiss();
                break;
            }
            default:
                break;
        }

        // The totals read zero until the first page of the new range arrives.
        if (previousPeriod != period) {
            this.getRankAdapter().clearItems();
            pageNo = 1;
            String totalText = String.format(Locale.CHINA, "合计成单量:%s\n合计成单额:%s", 0, 0);
            moneyCountView.setText(totalText);
            this.queryRanking();
        }

    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        actionVisible = false;
        titleClickable = true;
        searchPartVisible = false;
        titleText = "业务员成单金额排行";
        // The activity handles the popup's clicks itself through onClick.
        this.getPresenter().setClickListener(this);
        View popView = this.getLayoutInflater().inflate(R.layout.popdate, null, false);
        TextView customView = (TextView) popView.findViewById(R.id.custom);
        // The popdate layout's custom entry gets a new label and is made visible so it serves as
        // the quarter option.
        customView.setText("本季");
        customView.setVisibility(View.VISIBLE);
        this.getPresenter().setContentView(popView);
        // Only pulling to load more is enabled; reloading happens by choosing a period.
        pullLoadEnabled = true;
        pullRefreshEnabled = false;
        moneyCountView = (TextView) findViewById(R.id.totalcount);
        moneyCountView.setVisibility(View.VISIBLE);
        (new BillLoader(this, "ordergoods")).load((item) -> StaffSalesRanking.onGoodsItemLoaded(this, item));
    }

    @Override
    public void onTitleClicked() {
        super.onTitleClicked();
        this.getPresenter().show(titleView);
    }

    @Override
    protected void onListItemClick(int position) {
        super.onListItemClick(position);
        Intent intent = new Intent(this, MostDeal.class);
        Map item = (Map) this.getRankAdapter().getItem(position);
        String staffId;
        // If the row or its staff ID is missing, an empty keyword is sent instead of null.
        if (item == null || (staffId = (String) item.get("职员ID")) == null) {
            staffId = "";
        }

        intent.putExtra("keyword", staffId);
        intent.putExtra("category", 0);
        intent.putExtra("salesRank", true);
        intent.putExtra("startDate", startDate);
        intent.putExtra("endDate", endDate);
        // Intent extras are keyed, so this replaces the earlier category of 0 and the started
        // screen receives 21.
        intent.putExtra("category", 21);
        intent.putExtra("title", "职员销售单统计");
        // The period code tells the next screen which kind of range the dates came from.
        intent.putExtra("queryType", period);
        this.startActivity(intent);
    }

    @Override
    protected void onHeaderClick() {
        super.onHeaderClick();
        // This uses the current pageNo, which has already moved past the loaded pages, so it asks
        // for the next page rather than starting over.
        this.queryRanking();
    }

    public final void setPermiss(Map map) {
        permissStore.setValue(this, permissDelegate[0], map);
    }

    @Override
    public void onDataLoaded(List list, String[] columns, boolean noData) {
        super.onDataLoaded(list, columns, noData);
        if (!noData) {
            this.getRankAdapter().addAll(list);
            ++pageNo;
            boolean showStockNum = getShowStock();
            String totalAmount = "***";
            String totalCount;
            // Both totals are read from the first row of the page. The count shows only when the
            // showstock preference is on, and the amount only when the permission allows it.
            if (showStockNum) {
                totalCount = AppUtils.formatAmountScale(AppUtils.toBigDecimal(((Map) list.get(0)).get("合计成单量")), BillUtils.amountScale);
            } else {
                totalCount = "***";
            }

            if (this.getRankAdapter().isMultiSelect()) {
                totalAmount = AppUtils.formatAmountScale(AppUtils.toBigDecimal(((Map) list.get(0)).get("合计成单额")), BillUtils.amountScale);
            }

            String totalText = String.format(Locale.CHINA, "合计成单量:%s\n合计成单额:%s", totalCount, totalAmount);
            moneyCountView.setText(totalText);
        }

    }

    private final RankAdapter getRankAdapter() {
        return (RankAdapter) rankAdapter.getValue();
    }

    private final PopupHelper getPresenter() {
        return (PopupHelper) presenter3.getValue();
    }

    private final Boolean getShowStock() {
        return (Boolean) showStock.getValue();
    }

    @Override
    protected void initViews() {
        // The first call here creates the lazy adapter and binds it to the list.
        this.listView.setAdapter(this.getRankAdapter());
    }

    public final Map getPermiss() {
        return (Map) permissStore.getValue(this, permissDelegate[0]);
    }

    public final void queryRanking() {
        // Query code 116 with positional arguments: the range, user, page size, page number and a
        // trailing 0. The order must match what the inherited presenter expects.
        presenter.queryPage(this, 116, startDate, endDate, BaseApplication.getUserID(), pageSize, pageNo, 0);
    }
}
