/*
 * Opens the report tables of the BillStatisticFragment2 family against the stub server and checks
 * what the grid shows: its data rows, its header row and its totals footer. The cells helper reads
 * the visible texts of one grid row. The rows, header and footer helpers find those grid rows in
 * the list and its parent view, and named and totals map them to column titles. The show helper
 * hosts a report directly with the arguments its form would build, after loading the user's
 * rights. The since and args helpers build those arguments with a date range ending today. Two
 * tests start from the real main-screen tiles instead, through the tap helper, and some follow a
 * row's drill-down into a detail page or activity.
 */
package app.report;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity;
import com.fensatra.t1fxzyb.activity.LoginTest;
import com.fensatra.t1fxzyb.activity.NewMainActivity;
import com.fensatra.t1fxzyb.activity.SalesHistory;
import com.fensatra.t1fxzyb.activity.StubServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.sql.Connection;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.util.ModeFlags;
import fragments.PartnerCostList;
import entry.ShowItemKeys;

/** The report tables: each shows the stub server's rows for its filter, with its totals footer. */
@RunWith(RobolectricTestRunner.class)
public class ReportTableTest {
    /**
     * Each test gets its own stub server, whose database serialStatusFindsASerialInStock queries
     * directly.
     */
    @Rule public final StubServer stub = new StubServer();

    @After
    public void tearDown() {
        // The tracking test switches to mode 2, so the flag is set back to 16 after every test.
        ModeFlags.setMode(16);
    }

    /** The texts of the visible cells of a grid row (title column, then the scrolling strip). */
    static List<String> cells(View row) {
        // Title-column cells come first, then the scrolling strip, so a returned index is a
        // position across both parts.
        List<String> texts = new ArrayList<>();
        for (int id : new int[] {R.id.titlecolum, R.id.scrolllayout}) {
            ViewGroup group = row.findViewById(id);
            for (int i = 0; i < group.getChildCount(); i++) {
                View v = group.getChildAt(i);
                // Hidden cells are skipped, so hiding a column moves every later index one place
                // to the left, which the hidden-columns test relies on.
                if (v instanceof TextView && v.getVisibility() == View.VISIBLE) texts.add(((TextView) v).getText().toString());
            }
        }
        return texts;
    }

    /** The grid's rows once loaded, each as its visible cell texts. */
    static List<List<String>> rows(BillStatisticFragment2 report, int count) {
        ListView list = report.getView().findViewById(R.id.containlist);
        try {
            // Header and footer views are subtracted, so only data rows count; the wait needs at
            // least count of them, not exactly count.
            LoginTest.await(() -> list.getAdapter() != null
                    && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() >= count);
        } catch (AssertionError e) {
            // A timeout is rethrown with the latest toast and the report's arguments attached,
            // since a server error usually shows up only as a toast.
            throw new AssertionError("no rows; last message: " + MainScreen.toast() + " args " + report.getArguments(), e);
        }
        List<List<String>> rows = new ArrayList<>();
        // Walks only the data positions; passing null as convertView makes the adapter build a
        // fresh row each time, so earlier rows are not reused.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            rows.add(cells(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    /** The grid's header: the basic_item row placed just before the list. */
    static List<String> header(BillStatisticFragment2 report) {
        // The header is the sibling just before the list in the same parent, so it depends on the
        // layout placing the header row directly above the list.
        View list = report.getView().findViewById(R.id.containlist);
        ViewGroup parent = (ViewGroup) list.getParent();
        return cells(parent.getChildAt(parent.indexOfChild(list) - 1));
    }

    /** The grid's totals footer: the basic_item row added last, after the list. */
    static List<String> footer(BillStatisticFragment2 report) {
        ViewGroup parent = (ViewGroup) report.getView().findViewById(R.id.containlist).getParent();
        // The footer is taken as the parent's last child, the row added after the list.
        return cells(parent.getChildAt(parent.getChildCount() - 1));
    }

    /** The topmost page of this class the host shows, once it is resumed with its view. */
    static <T extends Fragment> T top(BaseFragmentActivity host, Class<T> type) {
        return LoginTest.await(() -> {
            List<Fragment> fragments = host.getSupportFragmentManager().getFragments();
            // Searches from the end, so the fragment of this class that was added most recently
            // wins, for example a detail page pushed over its list.
            for (int i = fragments.size() - 1; i >= 0; i--) {
                Fragment f = fragments.get(i);
                // The class must match exactly, so top(host, BillStatisticFragment2.class) would
                // not find a BasicStatisticFragment; a fragment also counts only when it is
                // resumed and has a view.
                if (f.getClass() == type && f.getView() != null && f.isResumed()) return type.cast(f);
            }
            return null;
        });
    }

    /** Taps a tile of this page and returns the intent it starts for this screen (the session may start others). */
    static Intent tap(NewMainActivity main, HomeFragment page, int type, String key, Class<?> screen) {
        Intent first = MainScreen.tap(main, page, type, key);
        // getNextStartedActivity removes each intent it returns, so intents started for other
        // screens are discarded until one for this screen arrives.
        return first != null && first.getComponent().getClassName().equals(screen.getName()) ? first : LoginTest.await(() -> {
            Intent next = shadowOf(main).getNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(screen.getName()) ? next : null;
        });
    }

    @Test
    public void salesOrderTrackingFromItsForm() {
        // the tracking table is a tile of edition two
        ModeFlags.setMode(2);
        NewMainActivity main = LoginTest.logIn();
        OrderCategoryFragment page = MainScreen.page(main, OrderCategoryFragment.class);
        // The tap only records the intent, so the host activity is built from it by hand.
        BaseFragmentActivity host = Robolectric.buildActivity(BaseFragmentActivity.class,
                tap(main, page, ShowItemKeys.ORDER_QUERY, "xsddqcgzb", BaseFragmentActivity.class)).setup().get();
        OrderTrackFragment form = LoginTest.await(() -> (OrderTrackFragment) host.getSupportFragmentManager()
                .findFragmentByTag("OrderTrackFragment"));
        LoginTest.await(() -> form.getView() != null);
        // A height of 8000 lays out enough of the form's list for a holder to exist at position 0;
        // findViewHolderForAdapterPosition returns null for a position that is not laid out.
        form.getView().findViewById(R.id.recyclerView).measure(1080, 8000);
        form.getView().findViewById(R.id.recyclerView).layout(0, 0, 1080, 8000);
        ((RecyclerView) form.getView().findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.starttime).performClick();
        // Clicking starttime opens a date picker, which is the latest dialog shown.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate start = LocalDate.now().minusDays(60);
        // DatePickerDialog months count from 0 and LocalDate months from 1, so March (3) is passed
        // as 2.
        picker.updateDate(start.getYear(), start.getMonthValue() - 1, start.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the picker's date-set callback before searching, so the search uses the new start
        // date.
        shadowOf(Looper.getMainLooper()).idle();
        form.getView().findViewById(R.id.search).performClick();
        BillStatisticFragment2 report = top(host, BillStatisticFragment2.class);
        assertEquals("销售订单全程跟踪表", report.requireArguments().getString("title"));
        // the two sales orders of the last 60 days: XD-0801 closed after XS-0001 delivered part of it, XD-0001 waiting
        List<List<String>> rows = rows(report, 2);
        // The positions skip columns such as the date and time, and pick returns the cells in the
        // order the positions are given.
        assertEquals(Arrays.asList("XD-0801", "红星超市", "已审核", "已终止", "528", "480", "1260.00", "1200.00", "500.00",
                "700.00", "302.40", "25.20", "90.91"), pick(rows.get(0), 0, 3, 5, 6, 7, 8, 9, 11, 12, 13, 14, 15, 16));
        assertEquals(Arrays.asList("XD-0001", "待审核", "未执行"), pick(rows.get(1), 0, 5, 6));
        List<String> header = header(report);
        assertEquals(Arrays.asList("单据编码", "单据日期", "单据时间"), header.subList(0, 3));
        // the footer is the server's totals row: both orders
        List<String> footer = footer(report);
        assertEquals("合计", footer.get(0));
        // Footer cells sit one place left of the matching header titles, so the header index minus
        // 1 is used; for example, a title at header index 9 is matched with footer cell 8.
        assertEquals("538.00", footer.get(header.indexOf("订单数量") - 1));
        assertEquals("1850.00", footer.get(header.indexOf("合计金额") - 1));
    }

    /** Opens a report page directly in a host, with the arguments its form builds, a page of this size. */
    static <T extends BillStatisticFragment2> T show(T report, Bundle args, int pageSize) {
        // The host is built with a plain intent that carries no fragment name, and the report is
        // added below.
        BaseFragmentActivity host = Robolectric.buildActivity(BaseFragmentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BaseFragmentActivity.class)).setup().get();
        // the user's rights first (the page masks amounts until they arrive, and under load they may come after the rows)
        for (String rights : new String[] {"ordergoods", "model"}) {
            Object[] loaded = new Object[1];
            new app.util.BillLoader(host, rights).load(map -> loaded[0] = map);
            // The callback stores a non-null map, which ends the wait.
            LoginTest.await(() -> loaded[0]);
        }
        // Arguments and page size are set before showFragment, so the very first load already uses
        // them.
        report.setArguments(args);
        report.setPageSize(pageSize);
        host.showFragment(report);
        // The class comes from the report's own runtime class, so top finds this exact subclass;
        // the cast is unchecked, but it holds because report is a T.
        return top(host, (Class<T>) report.getClass());
    }

    /**
     * Builds the default tracking-table arguments: a start date days back and an end date of
     * today, both as ISO text; since(60) therefore covers the last 60 days plus today.
     */
    static Bundle since(int days) {
        Bundle args = new Bundle();
        args.putString("title", "销售订单全程跟踪表");
        args.putString("startdate", LocalDate.now().minusDays(days).toString());
        args.putString("enddate", LocalDate.now().toString());
        return args;
    }

    @Test
    public void footerFromTheLastRowPagesMaskingAndHiddenColumns() {
        // the sales user may see amounts but not costs
        LoginTest.logIn("sales", "sales123");
        // A page size of 1 makes the first load show one row, although the server has two orders.
        BillStatisticFragment2 report = show(new BillStatisticFragment2(), since(60), 1);
        List<List<String>> rows = rows(report, 1);
        assertEquals(1, rows.size());
        List<String> header = header(report);
        int quantity = header.indexOf("订单数量");
        int profit = header.indexOf("已执行金额毛利");
        // the footer is the last row the server sent: the totals of both orders, though one page shows one
        assertEquals("538.00", footer(report).get(quantity - 1));
        assertEquals("1200.00", rows.get(0).get(header.indexOf("已执行金额")));
        // The sales user's profit column shows "***" in the row and in the footer, while amounts
        // such as 已执行金额 are shown in full.
        assertEquals("***", rows.get(0).get(profit));
        assertEquals("***", footer(report).get(profit - 1));

        // pulling up loads the next page
        ListView list = report.getView().findViewById(R.id.containlist);
        // The adapter's last position is taken as the load-more row; clicking it asks for the next
        // page, and rows(report, 2) then waits for the second order.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        rows = rows(report, 2);
        assertEquals(Arrays.asList("XD-0801", "XD-0001"), Arrays.asList(rows.get(0).get(0), rows.get(1).get(0)));
        // The footer stays the same after the second page, since both pages carry the same totals
        // row.
        assertEquals("538.00", footer(report).get(quantity - 1));

        // hiding 单位名称 moves every later column one cell left, their totals with them
        report.getActivity().findViewById(R.id.action_view).performClick();
        AlertDialog columns = (AlertDialog) ShadowDialog.getLatestDialog();
        // the dialog's list shows each column ticked as it stands; untick 单位名称
        columns.getListView().setItemChecked(3, true);
        columns.getListView().performItemClick(columns.getListView(), 3, 3);
        columns.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dialog's result rebuild the columns before the header is read again.
        shadowOf(Looper.getMainLooper()).idle();
        header = header(report);
        assertEquals(-1, header.indexOf("单位名称"));
        // Hiding one column before 订单数量 moves it from index quantity to quantity - 1.
        assertEquals(quantity - 1, header.indexOf("订单数量"));
        assertEquals("538.00", footer(report).get(header.indexOf("订单数量") - 1));
        assertEquals("480.00", footer(report).get(header.indexOf("已执行数量") - 1));
        // The second order's quantity is read at the new index, which shows that the data rows
        // moved left along with the header.
        assertEquals("10", rows(report, 2).get(1).get(header.indexOf("订单数量")));
    }

    /** A row as header title to cell text. */
    static Map<String, String> named(List<String> header, List<String> row) {
        Map<String, String> named = new LinkedHashMap<>();
        // Stops at the shorter list, so extra cells on either side are dropped instead of causing
        // an error.
        for (int i = 0; i < header.size() && i < row.size(); i++) named.put(header.get(i), row.get(i));
        return named;
    }

    /** The footer as header title to total (the footer's title column holds 合计 alone). */
    static Map<String, String> totals(BillStatisticFragment2 report) {
        List<String> header = header(report);
        List<String> footer = footer(report);
        Map<String, String> named = new LinkedHashMap<>();
        // Header index i is paired with footer index i - 1, starting at i = 2, so the footer's
        // first cell (合计) and the first two header titles are left out; for example, header index
        // 5 is matched with footer cell 4.
        for (int i = 2; i < header.size() && i - 1 < footer.size(); i++) named.put(header.get(i), footer.get(i - 1));
        return named;
    }

    static Bundle args(String title, int days) {
        // Reuses the date range from since and only replaces the title.
        Bundle args = since(days);
        args.putString("title", title);
        return args;
    }

    @Test
    public void salesOrderExecutionShowsEachOrderLine() {
        LoginTest.logIn();
        // A page size of 20 is larger than every expected row count, so one load holds all the
        // rows that are checked.
        BillStatisticFragment2 report = show(new BasicStatisticFragment(), args("销售订单执行情况", 60), 20);
        List<List<String>> rows = rows(report, 4);
        List<String> header = header(report);
        assertEquals(Arrays.asList("单据日期", "单据编号", "往来单位编码"), header.subList(0, 3));
        // XS-0001 delivered 2 of the 4 boxes of water XD-0801 ordered
        Map<String, String> water = named(header, rows.get(2));
        assertEquals("农夫山泉", water.get("商品名称"));
        assertEquals("60.00", water.get("已销售金额"));
        assertEquals("箱", water.get("单位"));
        assertEquals("1200.00", totals(report).get("已销售金额"));
    }

    @Test
    public void salesDetailShowsThePostedSalesLines() {
        LoginTest.logIn();
        BillStatisticFragment2 report = show(new StatisticsFragment2(), args("销售明细列表", 60), 20);
        List<List<String>> rows = rows(report, 6);
        List<String> header = header(report);
        Map<String, String> first = named(header, rows.get(0));
        assertEquals("XS-0001", first.get("单据编号"));
        assertEquals("可口可乐", first.get("商品名称"));
        assertEquals("580.00", first.get("金额"));
        assertEquals("148.00", first.get("毛利"));
        assertEquals("1678.00", totals(report).get("金额"));
        assertEquals("446.40", totals(report).get("毛利"));
    }

    @Test
    public void salesDetailOfAnOrderNumberMatchingNothingSaysSo() {
        LoginTest.logIn();
        Bundle args = args("销售明细列表", 60);
        args.putString("orderno", "XS-9999");
        BillStatisticFragment2 report = show(new StatisticsFragment2(), args, 20);
        // the page counts on only once a page loaded
        LoginTest.await(() -> report.getPage() > 1 || MainScreen.toast() != null);
        assertEquals(null, MainScreen.toast());
        // With no matching rows, the footer shows an empty first cell and then the no-data text.
        assertEquals(Arrays.asList("", "没有数据显示"), footer(report).subList(0, 2));
    }

    @Test
    public void salesCollectionSummaryGroupsByCustomer() {
        LoginTest.logIn();
        BillStatisticFragment2 report = show(new ReportFragment(), args("销售收款汇总列表", 60), 20);
        List<List<String>> rows = rows(report, 3);
        List<String> header = header(report);
        Map<String, String> first = named(header, rows.get(0));
        assertEquals("1", first.get("序号"));
        assertEquals("红星超市", first.get("客户名称"));
        assertEquals("700.00", first.get("欠款金额"));
        assertEquals("1678.00", totals(report).get("销售金额"));
        assertEquals("818.00", totals(report).get("欠款金额"));
    }

    @Test
    public void overdueOrdersWithinTheDaysSet() {
        LoginTest.logIn();
        // Zero days makes the start date and the end date both today.
        BillStatisticFragment2 report = show(new OverdueStatFragment(), args("交货日期报警", 0), 20);
        List<List<String>> rows = rows(report, 2);
        List<String> header = header(report);
        // the purchase order is a day late, the sales order is due in three days
        assertEquals("JD-0001", named(header, rows.get(0)).get("单据编号"));
        assertEquals("1", named(header, rows.get(0)).get("超期天数"));
        assertEquals("-3", named(header, rows.get(1)).get("超期天数"));
        assertEquals("1740.00", totals(report).get("订单金额"));
    }

    @Test
    public void partnerRankingRanksCustomersBySales() {
        LoginTest.logIn();
        BillStatisticFragment2 report = show(new BillStatsFragment(), args("往来单位排行榜列表", 60), 20);
        List<List<String>> rows = rows(report, 3);
        List<String> header = header(report);
        assertEquals(Arrays.asList("红星超市", "佳佳便利店", "阳光餐饮"),
                Arrays.asList(rows.get(0).get(1), rows.get(1).get(1), rows.get(2).get(1)));
        assertEquals("1200.00", named(header, rows.get(0)).get("销售金额"));
        assertEquals("1678.00", totals(report).get("销售金额"));
    }

    @Test
    public void staffRankingSumsTheSalesOfEachMember() {
        LoginTest.logIn();
        BillStatisticFragment2 report = show(new StaffSalesStats(), args("业务员销售排行榜", 60), 20);
        List<List<String>> rows = rows(report, 1);
        Map<String, String> first = named(header(report), rows.get(0));
        assertEquals("李娜", first.get("职员名称"));
        assertEquals("1678.00", first.get("销售金额"));
        assertEquals("1678.00", totals(report).get("销售金额"));
    }

    @Test
    public void goodsRankingOpensThePriceHistoryOfARow() {
        LoginTest.logIn();
        BillStatisticFragment2 report = show(new GoodsSalesRankingFragment(), args("商品销售排行榜列表", 60), 20);
        List<List<String>> rows = rows(report, 4);
        assertEquals("康师傅红烧牛肉面", rows.get(0).get(0));
        assertEquals("600.00", named(header(report), rows.get(0)).get("金额"));
        ListView list = report.getView().findViewById(R.id.containlist);
        // Clicking the scrolling strip of the first data row opens the sales history of that row's
        // goods.
        list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.scrolllayout).performClick();
        Intent history = shadowOf(report.requireActivity()).getNextStartedActivity();
        assertEquals(SalesHistory.class.getName(), history.getComponent().getClassName());
        // The goods id travels as an int extra named 商品ID, and 0 is the default used if the extra
        // is missing.
        assertEquals(3, history.getIntExtra("商品ID", 0));
        assertEquals("康师傅红烧牛肉面历史售价", history.getStringExtra("title"));
    }

    @Test
    public void purchaseStatsDrillDownToTheMembersLines() {
        LoginTest.logIn();
        BillStatisticFragment2 report = show(new PurchaseStatsFragment(), args("职员进货统计", 60), 20);
        List<List<String>> rows = rows(report, 1);
        assertEquals("赵强", named(header(report), rows.get(0)).get("职员名称"));
        assertEquals("5450.00", totals(report).get("进货金额"));
        ListView list = report.getView().findViewById(R.id.containlist);
        list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.scrolllayout).performClick();
        // The drill-down adds BillTypeStatFragment to the same activity, so top finds it over the
        // list.
        BillStatisticFragment2 lines = top((BaseFragmentActivity) report.requireActivity(), BillTypeStatFragment.class);
        assertEquals("赵强采购统计明细", lines.requireArguments().getString("title"));
        // Asks for at least 5 rows and then checks that there are exactly 5, so no extra lines
        // appear after the wait.
        List<List<String>> detail = rows(lines, 5);
        assertEquals(5, detail.size());
        assertEquals("JH-0002", detail.get(0).get(1));
        assertEquals("5450.00", totals(lines).get("折后金额"));
    }

    @Test
    public void receivablesAndPayablesOfEachCustomer() {
        LoginTest.logIn();
        BillStatisticFragment2 report = show(new SettlementStatisticPage(), args("单位应收应付列表", 30), 20);
        List<List<String>> rows = rows(report, 3);
        Map<String, String> first = named(header(report), rows.get(0));
        // XS-0001 left 700 owed before the period; the receipt of today took 500 of it
        assertEquals("红星超市", first.get("结算单位名称"));
        assertEquals("700.00", first.get("期前应收款"));
        assertEquals("500.00", first.get("本期已收款"));
        assertEquals("200.00", first.get("期末应收款"));
        assertEquals("318.00", totals(report).get("期末应收款"));
    }

    @Test
    public void partnerCostsFromTheirTileOpenAPartnersFeeBills() {
        NewMainActivity main = LoginTest.logIn();
        ReportFormFragment page = MainScreen.page(main, ReportFormFragment.class);
        Intent intent = tap(main, page, ShowItemKeys.REPORT, "wldwfytj", PartnerCostList.class);
        // Started activities are only recorded, so the list activity is built from the intent.
        PartnerCostList costs = Robolectric.buildActivity(PartnerCostList.class, intent).setup().get();
        ListView list = costs.findViewById(R.id.containlist);
        LoginTest.await(() -> list.getAdapter() != null
                && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() > 0);
        // today's delivery fee was charged to 阳光餐饮; the list leaves out the totals row the server sends first
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("名称:阳光餐饮", ((TextView) row.findViewById(R.id.product_name)).getText().toString());
        assertEquals("合计费用:180.00", ((TextView) row.findViewById(R.id.unit)).getText().toString());
        // Clicks at the position just after the header views, with an id of 0, to open the
        // partner's fee bills.
        list.performItemClick(row, list.getHeaderViewsCount(), 0);
        Intent detail = shadowOf(costs).getNextStartedActivity();
        assertEquals(BillReportFragment.class.getName(), detail.getStringExtra("className"));
        assertEquals(3, detail.getIntExtra("partnerid", 0));
        // The detail intent names BillReportFragment in className, so a host built from it shows
        // that page.
        BaseFragmentActivity host = Robolectric.buildActivity(BaseFragmentActivity.class, detail).setup().get();
        BillStatisticFragment2 bills = top(host, BillReportFragment.class);
        assertEquals("阳光餐饮费用明细", bills.requireArguments().getString("title"));
        List<List<String>> rows = rows(bills, 1);
        Map<String, String> fee = named(header(bills), rows.get(0));
        assertEquals("FY-0901", fee.get("单据编号"));
        assertEquals("现金", fee.get("账户名称"));
        assertEquals("180.00", totals(bills).get("金额增加"));
    }

    @Test
    public void branchShippingRankingDrillsDownToTheBranchsLines() {
        LoginTest.logIn();
        Bundle args = args("机构发货排行榜", 30);
        // targetType is added to the arguments before show, so the first load already uses it.
        args.putInt("targetType", 0);
        BillStatisticFragment2 report = show(new DeliveryRankFragment(), args, 20);
        List<List<String>> rows = rows(report, 1);
        Map<String, String> east = named(header(report), rows.get(0));
        // both shipping documents of 城东分店: 100 bottles of water, 40 bags of noodles and a barrel of oil
        assertEquals("城东分店", east.get("机构名称"));
        assertEquals("329.00", east.get("发货金额"));
        assertEquals("329.00", totals(report).get("发货金额"));
        ListView list = report.getView().findViewById(R.id.containlist);
        list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.scrolllayout).performClick();
        BillStatisticFragment2 lines = top((BaseFragmentActivity) report.requireActivity(), SalesStatisticFragment.class);
        // The drill-down passes the branch as an int organizeid argument.
        assertEquals(2, lines.requireArguments().getInt("organizeid"));
        List<List<String>> detail = rows(lines, 3);
        assertEquals(3, detail.size());
        assertEquals("农夫山泉", named(header(lines), detail.get(0)).get("商品名称"));
        assertEquals("141.00", totals(lines).get("销售数量"));
    }

    @Test
    public void branchShippingDetailListsThePostedLines() {
        LoginTest.logIn();
        BillStatisticFragment2 report = show(new GoodsBillStats(), args("机构发货明细统计", 30), 20);
        List<List<String>> rows = rows(report, 2);
        // the draft JGFH-0002 stays out
        assertEquals(2, rows.size());
        Map<String, String> water = named(header(report), rows.get(0));
        assertEquals("JGFH-0001", water.get("单据编号"));
        assertEquals("农夫山泉", water.get("商品名称"));
        assertEquals("140.00", water.get("折后金额"));
        assertEquals("270.00", totals(report).get("折后金额"));
    }

    @Test
    public void serialStatusFindsASerialInStock() throws Exception {
        // the last serial number the book holds, with its goods and warehouse
        String serial;
        String goods;
        String warehouse;
        // Takes the highest serial in the database, so the test follows the data and does not fix
        // a serial number in advance.
        try (Connection c = stub.server.connect(); ResultSet r = c.createStatement().executeQuery("select s.序列号, g.名称, w.名称"
                + " from 商品序列号 s join 商品 g on g.id = s.商品ID join 仓库 w on w.id = s.仓库ID order by s.序列号 desc limit 1")) {
            // The query is limited to one row, and next() moves onto it before the three columns
            // are read.
            r.next();
            serial = r.getString(1);
            goods = r.getString(2);
            warehouse = r.getString(3);
        }
        LoginTest.logIn();
        Bundle args = args("序列号状态列表", 30);
        // The serial is added to the filter arguments, so exactly one row should match it.
        args.putString("serial", serial);
        BillStatisticFragment2 report = show(new StockStatisticsFragment(), args, 20);
        List<List<String>> rows = rows(report, 1);
        assertEquals(1, rows.size());
        Map<String, String> found = named(header(report), rows.get(0));
        assertEquals(goods, found.get("商品名称"));
        assertEquals(serial, found.get("序列号"));
        assertEquals("在库", found.get("当前状态"));
        assertEquals(warehouse, found.get("仓库"));
    }

    @Test
    public void salesReconciliationFiltersByItsState() {
        LoginTest.logIn();
        BillStatisticFragment2 report = show(new SettleDetailFragment(), args("销售对账列表", 60), 20);
        List<List<String>> rows = rows(report, 3);
        assertEquals("部分对账", named(header(report), rows.get(0)).get("对账状态"));
        assertEquals("818.00", totals(report).get("未结算金额"));
        // leave out the bills settled in full
        report.getActivity().findViewById(R.id.filter).performClick();
        AlertDialog states = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checks position 0 first, so the click below toggles it off, as in the hidden-columns
        // test.
        states.getListView().setItemChecked(0, true);
        states.getListView().performItemClick(states.getListView(), 0, 0);
        states.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = report.getView().findViewById(R.id.containlist);
        // Waits for exactly two rows, because the three rows loaded before the filter are already
        // on screen and would satisfy an at-least check.
        LoginTest.await(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 2);
        List<String> states2 = new ArrayList<>();
        for (List<String> row : rows(report, 2)) states2.add(named(header(report), row).get("对账状态"));
        assertEquals(Arrays.asList("部分对账", "未对账"), states2);
    }

    /** The cells at these positions. */
    static List<String> pick(List<String> row, int... positions) {
        List<String> picked = new ArrayList<>();
        // Positions beyond the row's size throw IndexOutOfBoundsException; pick(row, 0, 5, 6)
        // returns the cells at 0, 5 and 6 in that order.
        for (int p : positions) picked.add(row.get(p));
        return picked;
    }
}
