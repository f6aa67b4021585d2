/*
 * Opens filter forms from tiles of the main screen, fills them in through Forms the way a user
 * would, taps search and checks the arguments the result page receives. report chains
 * MainScreen.page and MainScreen.tap to get the tile's intent, and Forms.host starts that intent,
 * after which Forms.top waits for the form or the result fragment. Two tests change shared state
 * before logging in: one turns on the branch option in the stub database, the other sets ModeFlags
 * mode 2. tearDown resets the mode to 16 so no later test inherits mode 2.
 */
package app.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity;
import com.fensatra.t1fxzyb.activity.LoginTest;
import com.fensatra.t1fxzyb.activity.NewMainActivity;
import com.fensatra.t1fxzyb.activity.StubServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.sql.Connection;
import java.time.LocalDate;

import entry.ShowItemKeys;

/** The report filter forms of the report page: their rows, their rules and the result page each opens. */
@RunWith(RobolectricTestRunner.class)
public class FilterFormTest {
    /**
     * The branch test also writes to this server's database through stub.server.connect().
     */
    @Rule public final StubServer stub = new StubServer();

    @After
    public void tearDown() {
        // setMode is static, so without this reset a mode set in one test would carry into the
        // next.
        app.util.ModeFlags.setMode(16);
    }

    /** Opens the form of a report tile in its host. */
    static BaseFragmentActivity report(NewMainActivity main, String key) {
        ReportFormFragment reports = MainScreen.page(main, ReportFormFragment.class);
        // tap returns the intent the tile would start, and Forms.host starts it as a
        // BaseFragmentActivity.
        Intent form = MainScreen.tap(main, reports, ShowItemKeys.REPORT, key);
        return Forms.host(form);
    }

    @Test
    public void aFormOfTheBaseFormOpensItsReportWithTheValuesSet() {
        NewMainActivity main = LoginTest.logIn();
        BaseFragmentActivity host = report(main, "xs");
        BillFilterFragment2 form = Forms.top(host, BillFilterFragment2.class);
        LocalDate today = LocalDate.now();
        // Only the start date is set, which leaves the end at today, as the enddate assertion
        // shows.
        Forms.date(form, R.id.starttime, today.minusDays(7));
        // Index 1 of the department picker shows as 销售部, and its id reaches the arguments as the
        // int 2.
        Forms.pick(host, form, "departid", 1);
        assertEquals("销售部", Forms.shown(form, "departid"));
        Forms.type(form, "orderno", "XS-");
        Forms.search(form);
        StatisticsFragment2 table = Forms.top(host, StatisticsFragment2.class);
        assertEquals("销售明细列表", table.requireArguments().getString("title"));
        assertEquals(today.minusDays(7).toString(), table.requireArguments().getString("startdate"));
        assertEquals(today.toString(), table.requireArguments().getString("enddate"));
        assertEquals(2, table.requireArguments().getInt("departid"));
        assertEquals("XS-", table.requireArguments().getString("orderno"));
    }

    @Test
    public void aFormOfTheOrderFilterOpensItsReportWithTheValuesSet() {
        NewMainActivity main = LoginTest.logIn();
        BaseFragmentActivity host = report(main, "xsskhz");
        SalesCollectionSummaryFragment form = Forms.top(host, SalesCollectionSummaryFragment.class);
        LocalDate today = LocalDate.now();
        Forms.date(form, R.id.starttime, today.minusDays(30));
        Forms.pick(host, form, "staffid", 1);
        Forms.search(form);
        ReportFragment table = Forms.top(host, ReportFragment.class);
        assertEquals("销售收款汇总列表", table.requireArguments().getString("title"));
        assertEquals(today.minusDays(30).toString(), table.requireArguments().getString("startdate"));
        // Index 1 of the staff picker arrives as staffid 2, stored as an int like departid.
        assertEquals(2, table.requireArguments().getInt("staffid"));
    }

    @Test
    public void aBranchFormRefusesAnEmptyBranchAndOpensItsReportForThePickedOne() throws Exception {
        // The option is switched on before logIn, and try-with-resources closes the connection
        // once the update has run.
        try (Connection c = stub.server.connect()) {
            c.createStatement().execute("update 系统选项 set 值 = 1 where 内容 = '启用分支机构'");
        }
        NewMainActivity main = LoginTest.logIn();
        BaseFragmentActivity host = report(main, "jgwldz");
        BranchReconcileFragment form = Forms.top(host, BranchReconcileFragment.class);
        // With no branch picked, search must only show the toast; the null lookup by tag proves no
        // result page was pushed.
        Forms.search(form);
        assertEquals("机构名称不能为空!", MainScreen.toast());
        assertNull(host.getSupportFragmentManager().findFragmentByTag("StatisticFragment"));

        Forms.pick(host, form, "branchid", 1);
        assertEquals("城东分店", Forms.shown(form, "branchid"));
        Forms.search(form);
        StatisticFragment table = Forms.top(host, StatisticFragment.class);
        assertEquals("机构往来对账", table.requireArguments().getString("title"));
        // Unlike departid, branchid is carried as the string 2 for the picked 城东分店.
        assertEquals("2", table.requireArguments().getString("branchid"));

        // the branch payables form keeps the picked branch's code and the chosen kind of statistics
        BaseFragmentActivity payables = report(main, "jgysyfcx");
        OrganizeFilterFragment organize = Forms.top(payables, OrganizeFilterFragment.class);
        Forms.pick(payables, organize, "branchid", 1);
        Forms.choose(organize, "targetType", 1);
        Forms.search(organize);
        PaymentStatisticFragment payments = Forms.top(payables, PaymentStatisticFragment.class);
        // This form passes the branch code 002 and the branch name instead of an id.
        assertEquals("002", payments.requireArguments().getString("organize_code"));
        assertEquals(1, payments.requireArguments().getInt("targetType"));
        assertEquals("城东分店", payments.requireArguments().getString("branch"));
    }

    @Test
    public void anInspectionFormOpensTheBillsToInspectWithItsValues() {
        app.util.ModeFlags.setMode(2);
        NewMainActivity main = LoginTest.logIn();
        OrderCategoryFragment orders = MainScreen.page(main, OrderCategoryFragment.class);
        // This form is reached from the order-query group of the order page, not from the report
        // page.
        BaseFragmentActivity host = Forms.host(MainScreen.tap(main, orders, ShowItemKeys.ORDER_QUERY, "xsdyh"));
        OrderGoodsSearchFragment form = Forms.top(host, OrderGoodsSearchFragment.class);
        Forms.date(form, R.id.starttime, LocalDate.now().minusDays(3));
        Forms.type(form, "orderno", "XS-000");
        Forms.search(form);
        OrderInspectFragment list = Forms.top(host, OrderInspectFragment.class);
        // The list title is the form's name argument followed by 列表.
        assertEquals(form.requireArguments().getString("name") + "列表", list.requireArguments().getString("title"));
        assertEquals(true, list.requireArguments().getBoolean("inspector"));
        assertEquals("XS-000", list.requireArguments().getString("orderno"));
        assertEquals(LocalDate.now().minusDays(3).toString(), list.requireArguments().getString("startdate"));
        // The list loads asynchronously, so numbers are read only after the adapter holds a row.
        LoginTest.await(() -> list.getAdapter().getCount() > 0);
        // the sales drafts to inspect whose number holds the typed text
        assertTrue(BillListTest.numbers(list).containsAll(java.util.List.of("XS-0003", "XS-0004")));
        // Every number must start with the typed prefix, which is stricter than merely containing
        // it.
        for (String number : BillListTest.numbers(list)) assertTrue(number, number.startsWith("XS-000"));
        assertEquals(java.util.List.of("草稿"), BillListTest.column(list, "单据状态"));
    }
}
