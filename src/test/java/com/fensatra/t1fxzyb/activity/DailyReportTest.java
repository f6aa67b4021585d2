/*
 * Robolectric tests drive the daily report from a login through the main screen's report tile,
 * then check its pages, charts and drill-down lists against the data served by the StubServer
 * rule. openDailyReport is the usual entry: it logs in through LoginTest, clicks the tile of key
 * "rb" on the report tab, builds the started DailyReport and waits until the funds figures are
 * written. A test then clicks a button or menu entry, reads the intent it started from the
 * activity's shadow, builds that activity and waits with LoginTest.await for its list to fill.
 * setUp and tearDown clear BillLoader's cache, and tearDown puts ModeFlags back to 16, because one
 * test logs in as another user and one switches the edition. Some tests write rows to the stub
 * database before opening the report.
 */
package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.fensatra.lite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import adapter.ListRecyclerAdapter;
import app.report.HomeChartFragment;
import app.report.LedgerFragment;
import app.report.PieGraphFragment;
import app.report.RankingChartFragment;
import app.report.ReportFormFragment;
import app.util.BillUtils;
import app.util.ModeFlags;
import entry.ShowItemKeys;
import kotlin.Triple;
import app.util.BillLoader;

/** The daily report, reached from its tile on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class DailyReportTest {
    /**
     * Tests that need extra data open a JDBC connection through stub.server and insert or update
     * rows before the report loads, so the report reads the changed data.
     */
    @Rule public final StubServer stub = new StubServer();

    @Before
    public void setUp() {
        // Rights are cached per login (the app clears them on logging out); these tests log in as more than one user.
        BillLoader.clearCache();
    }

    @After
    public void tearDown() {
        // Cleared again after the test so that rights loaded for this test's user never reach the
        // next test's login.
        BillLoader.clearCache();
        // Undoes the setMode(1) in the figures test; without it, later tests would see the edition
        // with nine menu entries instead of eight.
        ModeFlags.setMode(16);
    }

    /** Logs in, clicks the main screen's tile of this module key and returns the intent it starts. */
    static Intent openTile(String modelKey) {
        // Uses the default login from LoginTest, so every test built on openDailyReport runs as
        // that user.
        return openTile(LoginTest.logIn(), modelKey);
    }

    /** LoginTest.logIn for another user. */
    static NewMainActivity logInAs(String user, String password) {
        Login login = LoginTest.typeLogin(user, password);
        // Login starts the main screen by intent, which is taken from the login activity's shadow
        // once it exists.
        Intent next = LoginTest.await(() -> shadowOf(login).getNextStartedActivity());
        Intent serviceIntent = new Intent(RuntimeEnvironment.getApplication(), MyService.class);
        // Robolectric does not start a service on bindService, so MyService is built here and its
        // binder is registered with the shadow application; NewMainActivity's bind to MyService
        // then connects to this instance.
        MyService service = Robolectric.buildService(MyService.class, serviceIntent).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                serviceIntent.getComponent(), service.onBind(serviceIntent));
        // setup() runs the main screen through create, start and resume with the intent login
        // produced.
        return Robolectric.buildActivity(NewMainActivity.class, next).setup().get();
    }

    /**
     * Waits for the report tab's fragment to have a view, pages to it, waits for its tile list to
     * fill, clicks the tile whose ShowItemKeys model key matches and returns the intent that click
     * started.
     */
    static Intent openTile(NewMainActivity main, String modelKey) {
        // The report tab of the main screen holds the report and ranking tiles.
        ReportFormFragment tab = LoginTest.await(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments())
                if (f instanceof ReportFormFragment && f.getView() != null) return (ReportFormFragment) f;
            return null;
        });
        ((ViewPager2) main.findViewById(R.id.view_pager)).setCurrentItem(main.getSupportFragmentManager().getFragments().indexOf(tab), false);
        RecyclerView list = LoginTest.await(() -> {
            RecyclerView r = tab.getView().findViewById(R.id.recyclerView);
            // Null is returned until the adapter holds at least one tile, which keeps await
            // polling.
            return r.getAdapter() != null && r.getAdapter().getItemCount() > 0 ? r : null;
        });
        List<?> items = ((ListRecyclerAdapter<?>) list.getAdapter()).getItems();
        // Stays -1 when no tile matches, which the assertion below reports with the key; the loop
        // does not break, so if two tiles share a key the later one is clicked.
        int position = -1;
        for (int i = 0; i < items.size(); i++) {
            if (modelKey.equals(((ShowItemKeys) items.get(i)).getModelKey())) position = i;
        }
        assertTrue("tile " + modelKey, position >= 0);
        list.scrollToPosition(position);
        // Measuring and laying the list out at 1080x1920 creates and binds view holders; without a
        // layout pass, findViewHolderForAdapterPosition would return null and the click would
        // fail.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // getNextStartedActivity hands back and removes the next intent the main screen started,
        // so each click's intent is read only once.
        return LoginTest.await(() -> shadowOf(main).getNextStartedActivity());
    }

    /** The daily report as its tile opens it, once its first page (the funds page) has its figures. */
    static DailyReport openDailyReport() {
        Intent intent = openTile("rb");
        // Checks that tile "rb" starts DailyReport before it is built.
        assertEquals(DailyReport.class.getName(), intent.getComponent().getClassName());
        // The intent from the tile is used, so the report gets the same extras as in the app.
        DailyReport report = Robolectric.buildActivity(DailyReport.class, intent).setup().get();
        // The funds page counts as loaded when the cash figure view exists and its text is not
        // empty; the tests read figures straight away, so they would otherwise see blank fields.
        LoginTest.await(() -> report.findViewById(R.id.cash_number) != null
                && ((TextView) report.findViewById(R.id.cash_number)).getText().length() > 0);
        return report;
    }

    /** The text of the app's last toast (DialogUtils shows its own view). */
    static String toastText() {
        // getLatestToast gives null when no toast has been shown, and then this line fails with a
        // NullPointerException instead of returning a text.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textView)).getText().toString();
    }

    static String text(DailyReport report, int id) {
        // Fails with a ClassCastException or NullPointerException if the id is not a TextView on
        // the current page.
        return ((TextView) report.findViewById(id)).getText().toString();
    }

    @Test
    public void fundsPageShowsTheBalancesAndChartsOfTheDay() {
        DailyReport report = openDailyReport();
        // The title carries the server date in BillUtils.dateFormat, so it follows the server's
        // clock and not the device's.
        assertEquals("资金日报(" + BillUtils.dateFormat.format(BaseApplication.getServerDate()) + ")",
                text(report, R.id.title));
        assertEquals("5000.00", text(report, R.id.cash_number));
        assertEquals("80000.00", text(report, R.id.bank_number));
        assertEquals("500.00", text(report, R.id.today_in));
        assertEquals("800.00", text(report, R.id.today_pay));
        assertEquals("118.00", text(report, R.id.today_sales));
        assertEquals("450.00", text(report, R.id.today_purchase));
        // One child in graph_layout means a single chart view was added for the day.
        assertEquals(1, ((ViewGroup) report.findViewById(R.id.graph_layout)).getChildCount());

        // The receipts/payments chart is built from the row: a tap on its first bar names receipts and their amount.
        View bars = ((ViewGroup) report.findViewById(R.id.today_bar)).getChildAt(0);
        bars.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        bars.layout(0, 0, 400, 300);
        float density = report.getResources().getDisplayMetrics().density;
        // The tap lies a third of the way across the plot, which starts 10dp from the left and
        // ends 5px from the right; its height is 400/1200 of the span from 5px above the bottom up
        // to 12dp from the top. At density 1.0 that gives left 10, width 385, x ≈ 138.3 and y =
        // 295 − 283 × 400 / 1200 ≈ 200.7.
        float left = 10 * density, width = 400 - 5 - left;
        float x = left + width / 3, y = 300 - 5 - (300 - 5 - 12 * density) * 400 / 1200f;
        // A down and an up event at the same point are dispatched and the click is performed too;
        // the toast is read only after all three.
        bars.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        bars.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        bars.performClick();
        assertEquals("今日收款:500.00", toastText());
    }

    /** Picks a day in the report's date picker, opened by a tap on its title. */
    static void pickDate(DailyReport report, Calendar day) {
        // A tap on the title opens the date picker, which is then taken as the latest dialog.
        report.findViewById(R.id.title).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, as DatePickerDialog.updateDate expects, so it is passed on
        // unchanged.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the positive button, so the report has
        // handled the new day before pickDate returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPickedDayReloadsThePageAndGoesToItsLists() {
        DailyReport report = openDailyReport();
        Calendar day = Calendar.getInstance();
        day.setTime(BaseApplication.getServerDate());
        // Tomorrow by the server's date is later than the report allows, so picking it only shows
        // the refusal toast and keeps the day.
        day.add(Calendar.DAY_OF_MONTH, 1);
        pickDate(report, day);
        assertEquals("超过允许最大时间", toastText());

        // Going back two days from tomorrow gives yesterday; the date is formatted here, before
        // the pick, to match the title.
        day.add(Calendar.DAY_OF_MONTH, -2);
        String yesterday = BillUtils.dateFormat.format(day.getTime());
        pickDate(report, day);
        assertEquals("资金日报(" + yesterday + ")", text(report, R.id.title));
        // The reload is complete when today's receipts drop to 0.00, because the stub holds no
        // receipts for yesterday.
        LoginTest.await(() -> "0.00".equals(text(report, R.id.today_in)));
        assertEquals("0.00", text(report, R.id.today_sales));
        assertEquals(1, ((ViewGroup) report.findViewById(R.id.graph_layout)).getChildCount());

        report.findViewById(R.id.cash_btn).performClick();
        Intent cash = shadowOf(report).getNextStartedActivity();
        assertEquals(CashList.class.getName(), cash.getComponent().getClassName());
        // The cash list is opened with Callno 16, and the bank list in a later test with 17; the
        // picked day goes along as "date", so drill-downs follow the chosen day and not the server
        // date.
        assertEquals(16, cash.getIntExtra("Callno", 0));
        assertEquals(yesterday, cash.getStringExtra("date"));
    }

    @Test
    public void receivablesPageRanksTheCustomersAndOpensTheirList() {
        DailyReport report = openDailyReport();
        ListView menu = report.findViewById(R.id.listView);
        // Position 1 of the menu is clicked directly, without open(), so this test depends on the
        // receivables entry being second.
        menu.performItemClick(null, 1, 1);
        // Only a visible RankingChartFragment with rows is taken, so a hidden fragment from
        // another page cannot satisfy the wait.
        RankingChartFragment chart = LoginTest.await(() -> {
            for (Fragment f : report.getSupportFragmentManager().getFragments())
                if (f instanceof RankingChartFragment && f.isVisible() && !((RankingChartFragment) f).getDataList().isEmpty())
                    return (RankingChartFragment) f;
            return null;
        });
        String today = BillUtils.dateFormat.format(BaseApplication.getServerDate());
        assertEquals("应收前十(" + today + ")", text(report, R.id.title));
        assertEquals(2, chart.getDataList().size());

        report.findViewById(R.id.action_view).performClick();
        Intent list = shadowOf(report).getNextStartedActivity();
        assertEquals(DailyIncome.class.getName(), list.getComponent().getClassName());
        // The customer names are passed to the list in the chart's order, which makes the list
        // show the same customers.
        assertEquals("[红星超市, 阳光餐饮]", Arrays.toString(list.getStringArrayExtra("custs")));
        assertEquals(today, list.getStringExtra("date"));
    }

    @Test
    public void todaysSalesListsThePostedSalesOfTheDay() {
        DailyReport report = openDailyReport();
        report.findViewById(R.id.today_sale_btn).performClick();
        Intent intent = shadowOf(report).getNextStartedActivity();
        assertEquals(TodaySalePur.class.getName(), intent.getComponent().getClassName());
        TodaySalePur sales = Robolectric.buildActivity(TodaySalePur.class, intent).setup().get();
        ListView list = sales.findViewById(R.id.listView);
        // The adapter count includes header and footer rows, so the wait needs more items than
        // those before a data row exists.
        LoginTest.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        // The first data row sits right after the headers.
        Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(list.getHeaderViewsCount());
        assertEquals("XS-0901", row.get("单据编号"));
        assertEquals("阳光餐饮", row.get("往来单位"));
    }

    @Test
    public void creditSalesPageListsTheDaysUnpaidSales() {
        DailyReport report = openDailyReport();
        open(report, "本日赊销");
        LedgerFragment ledger = LoginTest.await(() -> {
            for (Fragment f : report.getSupportFragmentManager().getFragments())
                if (f instanceof LedgerFragment && f.getView() != null) return (LedgerFragment) f;
            return null;
        });
        ListView list = ledger.getView().findViewById(R.id.listView);
        LoginTest.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(list.getHeaderViewsCount());
        assertEquals("XS-0901", row.get("单据编号"));
        // compareTo on BigDecimal ignores scale, so 118 equals 118.00; String.valueOf accepts the
        // amount whether it arrives as a number or as text.
        assertEquals(0, new java.math.BigDecimal("118").compareTo(new java.math.BigDecimal(String.valueOf(row.get("欠款金额")))));
    }

    @Test
    public void stockListSplitsTheStockBalanceByWarehouse() {
        DailyReport report = openDailyReport();
        // The funds page's stock figure is read before leaving, to compare with the warehouse
        // rows.
        String stock = text(report, R.id.stock_number);
        report.findViewById(R.id.stock_btn).performClick();
        Intent intent = shadowOf(report).getNextStartedActivity();
        assertEquals(StockList.class.getName(), intent.getComponent().getClassName());
        StockList list = Robolectric.buildActivity(StockList.class, intent).setup().get();
        ListView rows = list.findViewById(R.id.listView);
        int first = rows.getHeaderViewsCount();
        LoginTest.await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > first + rows.getFooterViewsCount());
        java.math.BigDecimal sum = java.math.BigDecimal.ZERO;
        // Only data rows are summed, with header and footer rows skipped at both ends.
        for (int i = first; i < rows.getAdapter().getCount() - rows.getFooterViewsCount(); i++)
            sum = sum.add(new java.math.BigDecimal(String.valueOf(((Map<?, ?>) rows.getAdapter().getItem(i)).get("金额"))));
        assertEquals("主仓库", ((Map<?, ?>) rows.getAdapter().getItem(first)).get("仓库名称"));
        // The sum is rounded half-up to two places before comparing; for example, 100.5 + 20.255 =
        // 120.755 becomes "120.76", and toPlainString keeps it out of exponent form.
        assertEquals(stock, sum.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString());
    }

    /** Clicks the report menu's entry of this title. */
    static void open(DailyReport report, String title) {
        // Menu entries are Triples whose second value is the title shown. As in openTile, the last
        // match wins.
        ListView menu = report.findViewById(R.id.listView);
        int position = -1;
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (title.equals(((Triple<?, ?, ?>) menu.getAdapter().getItem(i)).getSecond())) position = i;
        menu.performItemClick(null, position, position);
    }

    @Test
    public void figuresPageIsOnlyInEditionsThatHaveItAndShowsTheDaysRatios() {
        // With mode 16, set by tearDown, the menu has eight entries.
        assertEquals(8, openDailyReport().<ListView>findViewById(R.id.listView).getAdapter().getCount());
        // Behind the licence check, in an edition with the figures page:
        ModeFlags.setMode(1);
        // After switching the mode, a new report is built from a bare intent, without the tile, so
        // the menu is read again for the new edition.
        DailyReport report = Robolectric.buildActivity(DailyReport.class, new Intent(RuntimeEnvironment.getApplication(), DailyReport.class)).setup().get();
        // Nine entries show that the edition added the figures page.
        LoginTest.await(() -> ((ListView) report.findViewById(R.id.listView)).getAdapter().getCount() == 9);
        open(report, "经营指标");
        LoginTest.await(() -> report.findViewById(R.id.purin_rate) != null && text(report, R.id.purin_rate).length() > 0);
        // Today: sales 118 at a cost of 96, receipts 500 and payments 800, purchases 450.
        assertEquals("22.00", text(report, R.id.gp));
        assertEquals("18.64%", text(report, R.id.gp_rate));
        assertEquals("-300.00", text(report, R.id.in_out));
        assertEquals("62.50%", text(report, R.id.in_out_rate));
        assertEquals("381.36%", text(report, R.id.purin_rate));
    }

    @Test
    public void todaysPaymentsListThePartnersPaidThatDay() {
        DailyReport report = openDailyReport();
        report.findViewById(R.id.today_pay_btn).performClick();
        Intent intent = shadowOf(report).getNextStartedActivity();
        assertEquals(TodayIncome.class.getName(), intent.getComponent().getClassName());
        // The payments list is TodayIncome opened with Callno 20, so one screen serves both
        // directions, told apart by this extra.
        assertEquals(20, intent.getIntExtra("Callno", 0));
        TodayIncome payments = Robolectric.buildActivity(TodayIncome.class, intent).setup().get();
        ListView rows = payments.findViewById(R.id.listView);
        int first = rows.getHeaderViewsCount();
        LoginTest.await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > first + rows.getFooterViewsCount());
        assertEquals("宏达日化", ((Map<?, ?>) rows.getAdapter().getItem(first)).get("往来单位"));
    }

    @Test
    public void feePageSharesTheDaysFeesAndOpensTheirList() {
        DailyReport report = openDailyReport();
        open(report, "费用分析");
        PieGraphFragment pie = LoginTest.await(() -> {
            for (Fragment f : report.getSupportFragmentManager().getFragments())
                if (f instanceof PieGraphFragment && f.getView() != null && ((PieGraphFragment) f).getList() != null
                        && !((PieGraphFragment) f).getList().isEmpty())
                    return (PieGraphFragment) f;
            return null;
        });
        // The stub holds three fee items for today; the pie's first is checked by name.
        assertEquals(3, pie.getList().size());
        assertEquals("水电费", ((Map<?, ?>) pie.getList().get(0)).get("费用名称"));

        report.findViewById(R.id.action_view).performClick();
        Intent list = shadowOf(report).getNextStartedActivity();
        assertEquals(CostDailyList.class.getName(), list.getComponent().getClassName());
        // The fee ids go to the list as an int array in the order shown, not sorted.
        assertEquals("[2, 1, 3]", Arrays.toString(list.getIntArrayExtra("sids")));
        assertEquals(BillUtils.dateFormat.format(BaseApplication.getServerDate()), list.getStringExtra("date"));
    }

    @Test
    public void salesTopTenChartsTheGoodsAndOpensTheirList() {
        DailyReport report = openDailyReport();
        open(report, "销售前十");
        RankingChartFragment chart = LoginTest.await(() -> {
            for (Fragment f : report.getSupportFragmentManager().getFragments())
                if (f instanceof RankingChartFragment && f.isVisible() && !((RankingChartFragment) f).getDataList().isEmpty())
                    return (RankingChartFragment) f;
            return null;
        });
        assertEquals("金龙鱼调和油", ((Map<?, ?>) chart.getDataList().get(0)).get("名称"));

        report.findViewById(R.id.action_view).performClick();
        Intent intent = shadowOf(report).getNextStartedActivity();
        assertEquals(DailySalesList.class.getName(), intent.getComponent().getClassName());
        // A default of -1 means a missing extra cannot pass as 0.
        assertEquals(0, intent.getIntExtra("GetType", -1));
        DailySalesList list = Robolectric.buildActivity(DailySalesList.class, intent).setup().get();
        ListView rows = list.findViewById(R.id.listView);
        int first = rows.getHeaderViewsCount();
        LoginTest.await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > first + rows.getFooterViewsCount());
        assertEquals("P004", ((Map<?, ?>) rows.getAdapter().getItem(first)).get("商品编号"));
        // A goods row opens its sales lines of the day.
        tapRow(list, 0);
        Intent lines = shadowOf(list).getNextStartedActivity();
        assertEquals(ListItemDetail.class.getName(), lines.getComponent().getClassName());
        assertEquals("商品销售明细", lines.getStringExtra("title"));
        // The detail screen is built from the row's intent and its rows are read once loaded.
        List<Map<?, ?>> sold = rows(Robolectric.buildActivity(ListItemDetail.class, lines).setup().get());
        assertEquals("XS-0901", sold.get(0).get("单据编号"));
        // Quantities are compared as amounts, so 2 and 2.00 both pass.
        assertAmount("2", sold.get(0).get("数量"));
    }

    @Test
    public void purchaseTopTenRanksTheSuppliersAndOpensTheGoodsBought() {
        DailyReport report = openDailyReport();
        open(report, "采购前十");
        RankingChartFragment chart = LoginTest.await(() -> {
            for (Fragment f : report.getSupportFragmentManager().getFragments())
                if (f instanceof RankingChartFragment && f.isVisible() && !((RankingChartFragment) f).getDataList().isEmpty())
                    return (RankingChartFragment) f;
            return null;
        });
        assertEquals("华东食品批发", ((Map<?, ?>) chart.getDataList().get(0)).get("供应商名称"));

        report.findViewById(R.id.action_view).performClick();
        Intent intent = shadowOf(report).getNextStartedActivity();
        assertEquals(PurchaseDaily.class.getName(), intent.getComponent().getClassName());
        // One supplier id is passed, so the list shows that supplier's goods.
        assertEquals("[4]", Arrays.toString(intent.getIntArrayExtra("sids")));
        PurchaseDaily list = Robolectric.buildActivity(PurchaseDaily.class, intent).setup().get();
        ListView rows = list.findViewById(R.id.listView);
        int first = rows.getHeaderViewsCount();
        LoginTest.await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > first + rows.getFooterViewsCount());
        assertEquals("雀巢咖啡1+2", ((Map<?, ?>) rows.getAdapter().getItem(first)).get("商品名称"));
        // A goods row opens its purchase lines of the day.
        tapRow(list, 0);
        Intent lines = shadowOf(list).getNextStartedActivity();
        assertEquals(ListItemDetail.class.getName(), lines.getComponent().getClassName());
        assertEquals("商品采购明细", lines.getStringExtra("title"));
        List<Map<?, ?>> bought = rows(Robolectric.buildActivity(ListItemDetail.class, lines).setup().get());
        assertEquals("JH-0901", bought.get(0).get("单据编号"));
        assertAmount("30", bought.get(0).get("数量"));
    }

    @Test
    public void pagesFollowTheUsersRights() {
        // The "sales" user has fewer rights; setUp's cache clearing keeps the default user's
        // rights from being reused.
        Intent intent = openTile(logInAs("sales", "sales123"), "rb");
        DailyReport report = Robolectric.buildActivity(DailyReport.class, intent).setup().get();
        LoginTest.await(() -> report.findViewById(R.id.cash_number) != null && text(report, R.id.cash_number).length() > 0);
        open(report, "应收前十");
        // The receivables entry is refused with a toast and the page does not change, as the title
        // check after it shows.
        assertEquals("你没有权限执行该动作", toastText());
        assertTrue(text(report, R.id.title).startsWith("资金日报("));
        open(report, "销售前十");
        // Sales top ten is allowed, and its page title replaces the funds title.
        assertTrue(text(report, R.id.title).startsWith("销售前十("));
    }

    /** The rows of a list screen once its first page is in (header and footer rows left out). */
    static List<Map<?, ?>> rows(android.app.Activity screen) {
        // Waits for the first page of rows, then copies every item between headers and footers.
        ListView list = screen.findViewById(R.id.listView);
        int first = list.getHeaderViewsCount();
        LoginTest.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > first + list.getFooterViewsCount());
        List<Map<?, ?>> rows = new java.util.ArrayList<>();
        for (int i = first; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++)
            rows.add((Map<?, ?>) list.getAdapter().getItem(i));
        return rows;
    }

    /** The row whose column has this value. */
    static Map<?, ?> row(List<Map<?, ?>> rows, String column, String value) {
        // The first row whose column equals the value is returned; on no match, the AssertionError
        // lists all rows so the failure shows what was loaded.
        for (Map<?, ?> r : rows) if (value.equals(r.get(column))) return r;
        throw new AssertionError("no row " + value + " in " + rows);
    }

    static void assertAmount(String expected, Object actual) {
        // Amounts are compared by BigDecimal value, not text, and the message carries both values
        // for a failing case.
        assertEquals(expected + " vs " + actual, 0, new java.math.BigDecimal(expected).compareTo(new java.math.BigDecimal(String.valueOf(actual))));
    }

    /** Taps a list row as a user does, on its title column. */
    static void tapRow(android.app.Activity screen, int index) {
        ListView list = screen.findViewById(R.id.listView);
        // The row view comes straight from the adapter instead of the laid-out list, so no measure
        // or layout is needed; the header count is added because index counts data rows only.
        list.getAdapter().getView(list.getHeaderViewsCount() + index, null, list).findViewById(R.id.titlecolum).performClick();
    }

    /** The page's chart once it has rows, for the pages drawn by RankingChartFragment. */
    static RankingChartFragment chart(DailyReport report) {
        return LoginTest.await(() -> {
            for (Fragment f : report.getSupportFragmentManager().getFragments())
                if (f instanceof RankingChartFragment && f.isVisible() && !((RankingChartFragment) f).getDataList().isEmpty())
                    return (RankingChartFragment) f;
            return null;
        });
    }

    @Test
    public void cashAndBankListsShowEachAccountsMovementsOfTheDay() {
        DailyReport report = openDailyReport();
        report.findViewById(R.id.cash_btn).performClick();
        CashList cash = Robolectric.buildActivity(CashList.class, shadowOf(report).getNextStartedActivity()).setup().get();
        // Today the cash took in a receipt of 500 and paid a fee of 180.
        Map<?, ?> till = row(rows(cash), "账户名称", "现金");
        assertAmount("4680", till.get("期初余额"));
        assertAmount("500", till.get("本日收入"));
        assertAmount("180", till.get("本日支出"));
        assertAmount("5000", till.get("期末余额"));

        report.findViewById(R.id.bank_btn).performClick();
        Intent intent = shadowOf(report).getNextStartedActivity();
        assertEquals(17, intent.getIntExtra("Callno", 0));
        List<Map<?, ?>> banks = rows(Robolectric.buildActivity(CashList.class, intent).setup().get());
        assertEquals(1, banks.size());
        assertAmount("80800", banks.get(0).get("期初余额"));
        assertAmount("800", banks.get(0).get("本日支出"));
    }

    @Test
    public void receivablesListOpensTheBillsOfACustomersDay() {
        DailyReport report = openDailyReport();
        open(report, "应收前十");
        chart(report);
        report.findViewById(R.id.action_view).performClick();
        DailyIncome income = Robolectric.buildActivity(DailyIncome.class, shadowOf(report).getNextStartedActivity()).setup().get();
        List<Map<?, ?>> rows = rows(income);
        Map<?, ?> red = row(rows, "客户名称", "红星超市");
        assertAmount("500", red.get("收款金额"));
        assertAmount("700", red.get("应收余额"));
        tapRow(income, rows.indexOf(row(rows, "客户名称", "阳光餐饮")));
        Intent intent = shadowOf(income).getNextStartedActivity();
        assertEquals(DailyPayInItemDetail.class.getName(), intent.getComponent().getClassName());
        assertEquals(6, intent.getIntExtra("type", 0));
        List<Map<?, ?>> bills = rows(Robolectric.buildActivity(DailyPayInItemDetail.class, intent).setup().get());
        assertEquals("XS-0901", bills.get(0).get("单据编号"));
        assertAmount("118", bills.get(0).get("未结金额"));
    }

    @Test
    public void payablesListOpensTheBillsOfASuppliersDay() {
        DailyReport report = openDailyReport();
        open(report, "应付前十");
        chart(report);
        report.findViewById(R.id.action_view).performClick();
        DailyPayList pay = Robolectric.buildActivity(DailyPayList.class, shadowOf(report).getNextStartedActivity()).setup().get();
        List<Map<?, ?>> rows = rows(pay);
        assertAmount("800", row(rows, "供应商名称", "宏达日化").get("付款金额"));
        assertAmount("450", row(rows, "供应商名称", "华东食品批发").get("进货金额"));
        tapRow(pay, rows.indexOf(row(rows, "供应商名称", "华东食品批发")));
        Intent intent = shadowOf(pay).getNextStartedActivity();
        assertEquals(7, intent.getIntExtra("type", 0));
        List<Map<?, ?>> bills = rows(Robolectric.buildActivity(DailyPayInItemDetail.class, intent).setup().get());
        assertEquals("JH-0901", bills.get(0).get("单据编号"));
    }

    @Test
    public void feeListListsTheFeeLinesOfTheDay() {
        DailyReport report = openDailyReport();
        open(report, "费用分析");
        LoginTest.await(() -> {
            for (Fragment f : report.getSupportFragmentManager().getFragments())
                if (f instanceof PieGraphFragment && ((PieGraphFragment) f).getList() != null && !((PieGraphFragment) f).getList().isEmpty())
                    return true;
            return false;
        });
        report.findViewById(R.id.action_view).performClick();
        CostDailyList fees = Robolectric.buildActivity(CostDailyList.class, shadowOf(report).getNextStartedActivity()).setup().get();
        List<Map<?, ?>> rows = rows(fees);
        assertEquals(3, rows.size());
        assertEquals("运输费", rows.get(0).get("费用名称"));
        assertAmount("150", rows.get(0).get("金额"));
    }

    @Test
    public void incomePageSharesTheDaysIncomeAndOpensItsLines() {
        DailyReport report = openDailyReport();
        open(report, "收入分析");
        PieGraphFragment pie = LoginTest.await(() -> {
            for (Fragment f : report.getSupportFragmentManager().getFragments())
                if (f instanceof PieGraphFragment && f.isVisible() && ((PieGraphFragment) f).getList() != null
                        && !((PieGraphFragment) f).getList().isEmpty())
                    return (PieGraphFragment) f;
            return null;
        });
        assertEquals("废品收入", ((Map<?, ?>) pie.getList().get(0)).get("收入名称"));
        assertEquals(2, pie.getList().size());

        report.findViewById(R.id.action_view).performClick();
        Intent intent = shadowOf(report).getNextStartedActivity();
        assertEquals("[1, 2]", Arrays.toString(intent.getIntArrayExtra("sids")));
        List<Map<?, ?>> rows = rows(Robolectric.buildActivity(IncomeList.class, intent).setup().get());
        assertEquals("QTSR-0901", rows.get(0).get("单据编号"));
        assertAmount("60", rows.get(1).get("金额"));
    }

    /** The page's pie once it has its rows. */
    static PieGraphFragment pie(DailyReport report) {
        // Takes only a visible pie with a non-empty list, so a pie left from an earlier page is
        // skipped.
        return LoginTest.await(() -> {
            for (Fragment f : report.getSupportFragmentManager().getFragments())
                if (f instanceof PieGraphFragment && f.isVisible() && ((PieGraphFragment) f).getList() != null
                        && !((PieGraphFragment) f).getList().isEmpty())
                    return (PieGraphFragment) f;
            return null;
        });
    }

    /** The rows of the list a pie shows in place of its chart (under the list's header row). */
    static int listRows(ViewGroup chartLayout) {
        // A pie shown as a list has two children in its layout, with the ListView second; the
        // count excludes header and footer rows.
        assertEquals(2, chartLayout.getChildCount());
        ListView list = (ListView) chartLayout.getChildAt(1);
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    @Test
    public void feePageOfMoreThan300ItemsListsThemInsteadOfDrawing() throws Exception {
        // 300 more fee items, each with a line of 1.00 on today's fee bill FY-0902
        try (Connection c = stub.server.connect();
             PreparedStatement item = c.prepareStatement("insert into 费用项目 values (?, ?, ?)");
             PreparedStatement line = c.prepareStatement("insert into 费用明细 values (906, ?, ?, 1)")) {
            // Item ids run 101 to 400 and never collide with the stub's own items; each line pairs
            // a line value of 2 to 301 with the matching item id.
            for (int i = 1; i <= 300; i++) {
                item.setInt(1, 100 + i);
                item.setString(2, "FX" + i);
                item.setString(3, "杂费" + i);
                item.addBatch();
                line.setInt(1, 1 + i);
                line.setInt(2, 100 + i);
                line.addBatch();
            }
            // Items are written before lines, so each line's item exists when the line goes in.
            item.executeBatch();
            line.executeBatch();
        }
        DailyReport report = openDailyReport();
        open(report, "费用分析");
        PieGraphFragment pie = pie(report);
        // The stub's three fee items plus the 300 added make 303 pie entries.
        assertEquals(303, pie.getList().size());
        assertEquals("数据量过大，无法绘制图形，将以列表形式显示",
                ((TextView) SessionTest.alert().findViewById(android.R.id.message)).getText().toString());
        // Every entry reaches the fallback list, none dropped.
        assertEquals(303, listRows(pie.getView().findViewById(R.id.layout)));
    }

    @Test
    public void aDayPickedAfterADayWithoutChartDrawsOnlyItsOwnFees() throws Exception {
        // today's three fee lines are 0.00, so today draws no chart; yesterday's fee bill has one line of 40.00
        try (Connection c = stub.server.connect(); java.sql.Statement s = c.createStatement()) {
            // Zeroing every fee line keeps today's three items in the pie's list while leaving
            // today without a chart.
            s.execute("update 费用明细 set 金额 = 0");
            // current_date − 1 dates the bill yesterday by the database's clock, which the test
            // then picks as server date minus one, so both clocks must agree on the day.
            s.execute("insert into 单据 values (909,'FY-0903',102,current_date - 1,null,null,null,1,1,1,40,40,null,1,0,0,'')");
            s.execute("insert into 费用明细 values (909,1,1,40)");
        }
        DailyReport report = openDailyReport();
        open(report, "费用分析");
        PieGraphFragment pie = pie(report);
        // Today's list still has its three zero entries.
        assertEquals(3, pie.getList().size());
        Calendar day = Calendar.getInstance();
        day.setTime(BaseApplication.getServerDate());
        day.add(Calendar.DAY_OF_MONTH, -1);
        pickDate(report, day);
        ViewGroup chartLayout = pie.getView().findViewById(R.id.layout);
        // The wait ends once the list has the one fee of the picked day; the last child of the
        // layout is taken as that day's chart.
        View chart = LoginTest.await(() -> pie.getList().size() == 1 && chartLayout.getChildCount() > 0
                ? chartLayout.getChildAt(chartLayout.getChildCount() - 1) : null);
        // a tap on the pie names the day's one fee
        chart.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 400, 400);
        // The point (210, 210) lies just off the centre of the 400x400 chart, inside the pie,
        // which has a single slice.
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 210, 210, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 210, 210, 0));
        chart.performClick();
        assertEquals("运输费:40.00", ((TextView) SessionTest.alert().findViewById(android.R.id.message)).getText().toString());
    }
}
