/*
 * Shows each branch report directly with ReportTableTest.show and a titled argument bundle, then
 * checks its rows and footer totals against the stub data by column title. column maps every row
 * through the report's current header, so a value is found by its title wherever the column sits.
 * One test drills from a goods row into that goods' bill lines on the same host, and another hides
 * a column and checks the values stay under their titles. ModeFlags is static, so tearDown sets it
 * back after each test.
 */
package app.report;

import static app.report.ReportTableTest.args;
import static app.report.ReportTableTest.header;
import static app.report.ReportTableTest.named;
import static app.report.ReportTableTest.rows;
import static app.report.ReportTableTest.show;
import static app.report.ReportTableTest.top;
import static app.report.ReportTableTest.totals;
import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity;
import com.fensatra.t1fxzyb.activity.LoginTest;
import com.fensatra.t1fxzyb.activity.StubServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.util.ModeFlags;

/** The branch report tables: each shows the stub server's rows for its filter and adds up its own footer. */
@RunWith(RobolectricTestRunner.class)
public class BranchReportTableTest {
    @Rule public final StubServer stub = new StubServer();

    @After
    public void tearDown() {
        // Sets the shared mode after every test so the next test starts from it.
        ModeFlags.setMode(16);
    }

    /** One column of every row. */
    static List<String> column(BillStatisticFragment2 report, List<List<String>> rows, String title) {
        // The header is read each time column is called, so after a column is hidden the titles
        // match the rows shown at that moment.
        List<String> header = header(report);
        List<String> cells = new ArrayList<>();
        for (List<String> row : rows) cells.add(named(header, row).get(title));
        return cells;
    }

    @Test
    public void branchReceiptDetailListsTheReceivedLinesReturnsNegative() {
        LoginTest.logIn();
        Bundle args = args("机构收货明细统计", 30);
        // Tells the receipt report which bill types to cover, as a comma-separated list.
        args.putString("billTypes", "151,153");
        BillStatisticFragment2 report = show(new BillStatisticFragment(), args, 20);
        List<List<String>> rows = rows(report, 3);
        assertEquals(3, rows.size());
        // Two received lines of JGSH-9101, then one return line of JGST-9102.
        assertEquals(Arrays.asList("JGSH-9101", "JGSH-9101", "JGST-9102"), column(report, rows, "单据编号"));
        assertEquals(Arrays.asList("收", "收", "退"), column(report, rows, "标记"));
        Map<String, String> back = named(header(report), rows.get(2));
        assertEquals("城东分店", back.get("往来机构名称"));
        // the return counts negative; the footer adds up the rows
        assertEquals("-14.00", back.get("折后金额"));
        assertEquals("130.00", totals(report).get("数量"));
        // With the return at -14.00, the two received lines come to 270.00, and 270 − 14 = 256.
        assertEquals("256.00", totals(report).get("折后金额"));
    }

    @Test
    public void branchRequisitionStatsDrillDownToTheGoodsLines() {
        LoginTest.logIn();
        BillStatisticFragment2 report = show(new GoodsOrgStatFragment(), args("机构要货统计", 30), 20);
        List<List<String>> rows = rows(report, 5);
        assertEquals(Arrays.asList("可口可乐", "农夫山泉", "康师傅红烧牛肉面", "金龙鱼调和油", "白猫洗洁精"),
                column(report, rows, "商品名称"));
        Map<String, String> totals = totals(report);
        // Footer sums over all five goods rows.
        assertEquals("134.00", totals.get("要货数量"));
        assertEquals("141.00", totals.get("发货数量"));
        assertEquals("140.00", totals.get("收货数量"));
        assertEquals("10.00", totals.get("收货退货数量"));
        // the noodles' lines: asked and confirmed on YHQR-0001, shipped on JGFH-0001, received on JGSH-9101
        ListView list = report.getView().findViewById(R.id.containlist);
        // Clicking the cells of the third row, the noodles, opens the goods-line page on the same
        // host.
        list.getAdapter().getView(list.getHeaderViewsCount() + 2, null, list).findViewById(R.id.scrolllayout).performClick();
        BillStatisticFragment2 lines = top((BaseFragmentActivity) report.requireActivity(), DeliveryStatisticPage.class);
        // The drilled page receives the row's goods ID as its goodsid argument.
        assertEquals(3, lines.requireArguments().getInt("goodsid"));
        List<List<String>> detail = rows(lines, 3);
        assertEquals(Arrays.asList("YHQR-0001", "JGFH-0001", "JGSH-9101"), column(lines, detail, "单据编号"));
        Map<String, String> sums = totals(lines);
        // The noodles' figures across the three bills: 40 asked, 38 confirmed, 40 shipped and 40
        // received.
        assertEquals(Arrays.asList("40.00", "38.00", "40.00", "40.00"),
                Arrays.asList(sums.get("要货数量"), sums.get("确认数量"), sums.get("发货数量"), sums.get("收货数量")));
    }

    @Test
    public void branchSalesSumsEachGoodsSales() {
        LoginTest.logIn();
        BillStatisticFragment2 report = show(new GoodsSalesFragment(), args("机构终端销售汇总表", 60), 20);
        List<List<String>> rows = rows(report, 1);
        // Only the first row is checked here; the footer sums 销售金额 over the whole report.
        assertEquals("康师傅红烧牛肉面", column(report, rows, "商品名称").get(0));
        assertEquals("1678.00", totals(report).get("销售金额"));
    }

    @Test
    public void hidingAColumnOfAColumnPickerReportKeepsEachValueUnderItsTitle() {
        LoginTest.logIn();
        BillStatisticFragment2 report = show(new GoodsSalesFragment(), args("机构终端销售汇总表", 60), 20);
        Map<String, String> noodles = named(header(report), rows(report, 1).get(0));
        // untick 销售数量 in the column picker
        report.requireActivity().findViewById(R.id.action_view).performClick();
        AlertDialog columns = (AlertDialog) ShadowDialog.getLatestDialog();
        // As in the distribution chooser, the row is checked first so the flipping click leaves
        // 销售数量 unticked.
        columns.getListView().setItemChecked(2, true);
        columns.getListView().performItemClick(columns.getListView(), 2, 2);
        columns.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> header = header(report);
        // The whole header after hiding: seven titles, 销售数量 gone.
        assertEquals(Arrays.asList("商品编码", "商品名称", "销售金额", "销售均价", "单位", "规格", "型号"), header);
        Map<String, String> shown = named(header, rows(report, 1).get(0));
        // Values are compared by title with those read before hiding, so a cell shifted under the
        // wrong title would fail here.
        assertEquals(noodles.get("销售金额"), shown.get("销售金额"));
        assertEquals(noodles.get("单位"), shown.get("单位"));
        // The footer keeps 销售金额's sum after the column change.
        assertEquals("1678.00", totals(report).get("销售金额"));
    }

    @Test
    public void requisitionReceiptsShowWhatWasReceived() {
        LoginTest.logIn();
        BillStatisticFragment2 report = show(new ReceiptOrderFragment(), args("机构要货单列表", 30), 20);
        List<List<String>> rows = rows(report, 3);
        assertEquals(Arrays.asList("YHQR-0001", "YHQR-0002", "YHQR-0003"), column(report, rows, "单据编号"));
        // Each confirmation shows its own receipt state, and the footer adds up the received
        // quantities.
        assertEquals(Arrays.asList("部分收货", "未收货", "全部收货"), column(report, rows, "收货状态"));
        assertEquals("50.00", totals(report).get("收货数量"));
    }

    @Test
    public void branchBalancesSplitBeforeAndInThePeriod() {
        LoginTest.logIn();
        BillStatisticFragment2 report = show(new PaymentStatisticFragment(), args("机构往来款统计", 0), 20);
        List<List<String>> rows = rows(report, 2);
        // One row per branch, 总部 first.
        assertEquals(Arrays.asList("总部", "城东分店"), column(report, rows, "机构名称"));
        // yesterday's shipment JGFH-0001 less an older return is owed by 总部 from before today; today's receipt less its
        // return is owed to 城东分店
        Map<String, String> head = named(header(report), rows.get(0));
        assertEquals(Arrays.asList("256.00", "0.00", "256.00"),
                Arrays.asList(head.get("期前应收款"), head.get("本期应收款"), head.get("期末应收款")));
        // 城东分店's 本期应付款 equals the footer's 期末应付款, 256.00.
        assertEquals("256.00", named(header(report), rows.get(1)).get("本期应付款"));
        assertEquals("256.00", totals(report).get("期末应付款"));
    }
}
