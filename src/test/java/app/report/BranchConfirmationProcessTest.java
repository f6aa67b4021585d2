/*
 * Walks a branch requisition confirmation from the 机构要货确认单处理 report into bill entry. The report is
 * opened through its filter form or shown directly, its rows are read through ReportTableTest
 * helpers, and confirm selects a row and taps ✓. The chosen confirmation reaches BillActivity only
 * through the static BillUtils.cachedBundle, never through intent extras, so setUp saves that
 * bundle and tearDown restores it; setUp also switches on branches in the stub's system options
 * before any test logs in. The last test carries the bill through saving with 过账 and reloads the
 * report to see its new state.
 */
package app.report;

import static app.report.ReportTableTest.header;
import static app.report.ReportTableTest.named;
import static app.report.ReportTableTest.rows;
import static app.report.ReportTableTest.totals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity;
import com.fensatra.t1fxzyb.activity.BillActivity;
import com.fensatra.t1fxzyb.activity.BillSubmitTest;
import com.fensatra.t1fxzyb.activity.LoginTest;
import com.fensatra.t1fxzyb.activity.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.sql.Connection;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.bill.BillData;
import app.bill.BillItem;
import app.util.BillUtils;

/** 机构要货确认单处理: the branches' requisition confirmations, one of which the user takes into bill entry. */
@RunWith(RobolectricTestRunner.class)
public class BranchConfirmationProcessTest {
    @Rule public final StubServer stub = new StubServer();
    /**
     * The cachedBundle found before the test, put back after it so a bundle written by confirm
     * does not reach later tests.
     */
    private Bundle cached;

    @Before
    public void setUp() throws Exception {
        try (Connection c = stub.server.connect()) {
            c.createStatement().execute("update 系统选项 set 值 = 1 where 内容 = '启用分支机构'");
        }
        cached = BillUtils.cachedBundle;
    }

    @After
    public void tearDown() {
        BillUtils.cachedBundle = cached;
    }

    /** Selects a row of the list (a tap on its cells) and taps ✓. */
    static void confirm(BillStatisticFragment2 report, int row) {
        ListView list = report.getView().findViewById(R.id.containlist);
        // Builds the row's view through the adapter at its data position past the header views and
        // clicks its scrolllayout area, which selects that row in the report.
        list.getAdapter().getView(list.getHeaderViewsCount() + row, null, list).findViewById(R.id.scrolllayout).performClick();
        // ✓ is looked up on the host activity rather than in the fragment's own view.
        report.requireActivity().findViewById(R.id.action_view).performClick();
    }

    @Test
    public void aConfirmationGoesToBillEntryWithItsLines() {
        BaseFragmentActivity host = FilterFormTest.report(LoginTest.logIn(), "jgyhqrdcl");
        BranchOrderConfirmFragment form = Forms.top(host, BranchOrderConfirmFragment.class);
        Forms.date(form, R.id.starttime, LocalDate.now().minusDays(30));
        Forms.search(form);
        BranchOrderFragment report = Forms.top(host, BranchOrderFragment.class);
        // The size check makes sure the report shows exactly the three confirmations.
        List<List<String>> rows = rows(report, 3);
        assertEquals(3, rows.size());
        Map<String, String> first = named(header(report), rows.get(0));
        assertEquals(Arrays.asList("YHQR-0001", "城东分店", "100", "250.00", "部分确认"), Arrays.asList(first.get("单据编号"),
                first.get("要货机构名称"), first.get("要货数量"), first.get("要货总额"), first.get("确认状态")));
        assertEquals("134.00", totals(report).get("要货数量"));
        assertEquals("1781.00", totals(report).get("要货总额"));

        // Drops the activities started while the form was opened, so the loop below only sees
        // starts that follow the ✓ tap.
        shadowOf(host).clearNextStartedActivities();
        confirm(report, 0);
        // Takes started intents one by one until one targets BillActivity; any other start is
        // passed over.
        Intent entry = LoginTest.await(() -> {
            Intent next = shadowOf(host).getNextStartedActivity();
            return next != null && BillActivity.class.getName().equals(next.getComponent().getClassName()) ? next : null;
        });
        // No extras at all: the confirmation travels only in BillUtils.cachedBundle.
        assertNull(entry.getExtras());
        // the bill goes by the cached bundle: the confirmation's header and its two confirmed lines
        BillData bill = BillData.create(new Bundle(BillUtils.cachedBundle));
        assertEquals(159, BillUtils.cachedBundle.getInt("ordertypeid"));
        assertEquals("YHQR-0001", bill.getOrderno());
        assertEquals(1, bill.getOrderid());
        assertEquals("城东分店", BillUtils.cachedBundle.getString("要货机构名称"));
        // Header values stay as text in the bundle: 250 here, without the decimals the report
        // shows as 250.00.
        assertEquals("250", BillUtils.cachedBundle.getString("要货总额"));
        List<?> lines = bill.getList1();
        assertEquals(2, lines.size());
        // Index 1 is the second line, the noodles: 38 bags were confirmed and come to 95.
        BillItem noodles = (BillItem) lines.get(1);
        assertEquals(Arrays.asList("康师傅红烧牛肉面", "袋", "38", "95"), Arrays.asList(String.valueOf(noodles.get("名称")),
                String.valueOf(noodles.get("单位名称")), String.valueOf(noodles.get("数量")), String.valueOf(noodles.get("金额"))));
    }

    @Test
    public void aUserWithoutTheRightStaysOnTheList() {
        LoginTest.logIn("sales", "sales123");
        // Shows the report directly, without its filter form, as the user who lacks the right.
        BranchOrderFragment report = ReportTableTest.show(new BranchOrderFragment(), ReportTableTest.args("机构要货确认单处理", 30), 20);
        rows(report, 3);
        // Cleared so the null check below shows that the refused tap wrote no bundle.
        BillUtils.cachedBundle = null;
        confirm(report, 0);
        // The refusal shows up as this toast.
        LoginTest.await(() -> "你没有权限执行该行为".equals(MainScreen.toast()));
        assertNull(BillUtils.cachedBundle);
    }

    @Test
    public void aProcessedConfirmationIsPostedAndListedAsConfirmed() throws Exception {
        // 城东分店 deals with the head office as a partner of its own
        try (Connection c = stub.server.connect()) {
            // Partner 61 carries the branch's name; the next statement links branch 2 to it, and
            // the test waits below for the bill's partner to be set.
            c.createStatement().execute("insert into 往来单位 (id, 编码, 名称, 类型) values (61, 'J002', '城东分店', 1)");
            c.createStatement().execute("update 机构 set 往来单位ID = 61 where id = 2");
        }
        BaseFragmentActivity host = FilterFormTest.report(LoginTest.logIn(), "jgyhqrdcl");
        BranchOrderConfirmFragment form = Forms.top(host, BranchOrderConfirmFragment.class);
        Forms.date(form, R.id.starttime, LocalDate.now().minusDays(30));
        Forms.search(form);
        BranchOrderFragment report = Forms.top(host, BranchOrderFragment.class);
        rows(report, 3);
        shadowOf(host).clearNextStartedActivities();
        confirm(report, 0);
        Intent entry = LoginTest.await(() -> {
            Intent next = shadowOf(host).getNextStartedActivity();
            return next != null && BillActivity.class.getName().equals(next.getComponent().getClassName()) ? next : null;
        });
        // Starts the entry activity from the captured intent; the bill itself comes from the
        // cached bundle.
        BillActivity bill = Robolectric.buildActivity(BillActivity.class, entry).setup().get();
        BillData data = bill.getPresenter().getBillData();
        // The presenter fills the lines and the partner after start, so the test waits for both
        // before editing the quantities.
        LoginTest.await(() -> data.getList1().size() == 2 && data.getPartnerid() > 0);
        // the lines are on the page (their amounts follow the quantities from then on)
        LoginTest.await(() -> ((android.widget.TextView) bill.findViewById(R.id.countNum)).getText().toString().equals("条目数量:2"));
        // YHQR-0001 asked for 60 cans and 40 bags of noodles, 58 and 38 were confirmed: now all of them are
        ((BillItem) data.getList1().get(0)).writeValue(null, "数量", "60");
        ((BillItem) data.getList1().get(1)).writeValue(null, "数量", "40");
        // Saves with 过账; the activity finishes once the bill is posted, which the next line waits
        // for.
        BillSubmitTest.save(bill, "过账");
        LoginTest.await(bill::isFinishing);
        // Shown again with the same title and range, so it queries the server afresh after the
        // posting.
        BranchOrderFragment again = ReportTableTest.show(new BranchOrderFragment(), ReportTableTest.args("机构要货确认单处理", 30), 20);
        Map<String, String> first = named(header(again), rows(again, 3).get(0));
        // 60 plus 40 make the 100 asked on YHQR-0001, so the confirmation now counts as fully
        // confirmed.
        assertEquals(Arrays.asList("YHQR-0001", "100", "已确认"), Arrays.asList(first.get("单据编号"), first.get("要货数量"), first.get("确认状态")));
    }
}
