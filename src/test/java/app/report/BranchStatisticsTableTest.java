/*
 * Opens several branch, confirmation and gift report tables against the stub server and checks
 * their rows and footer totals. Each test logs in, builds the report bundle with args, adds any
 * filter key the report needs, and shows the table through show. The body rows are then paired
 * with the header by named, so cells are read by column title rather than by position, and totals
 * reads the footer the same way. The last test also drives the filter dialog of the hosting
 * activity and waits on the list adapter until only the unreconciled rows remain.
 */
package app.report;

import static app.report.ReportTableTest.args;
import static app.report.ReportTableTest.header;
import static app.report.ReportTableTest.named;
import static app.report.ReportTableTest.rows;
import static app.report.ReportTableTest.show;
import static app.report.ReportTableTest.totals;
import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.fensatra.lite.R;

import com.fensatra.t1fxzyb.activity.LoginTest;
import com.fensatra.t1fxzyb.activity.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;


/** The branch report tables: each shows the stub server's rows for its filter, with its totals footer. */
@RunWith(RobolectricTestRunner.class)
public class BranchStatisticsTableTest {
    /**
     * Each test gets a fresh stub server, and every figure asserted below, such as 96.00 or
     * 215.00, comes from its seeded data.
     */
    @Rule public final StubServer stub = new StubServer();

    @Test
    public void confirmationLinesOfOneConfirmation() {
        LoginTest.logIn();
        Bundle args = args("机构要货确认单明细", 30);
        // AutoID selects the one confirmation whose lines the detail table lists.
        args.putInt("AutoID", 1);
        BillStatisticFragment2 report = show(new StatisticsActivity(), args, 20);
        List<List<String>> rows = rows(report, 2);
        // YHQR-0001 of 城东分店 confirmed 58 cans of cola and 38 bags of noodles; the other confirmations stay out
        assertEquals(2, rows.size());
        // rows.get(1) must be the noodles line, so the row order the server returns is part of
        // what is checked.
        Map<String, String> noodles = named(header(report), rows.get(1));
        assertEquals("YHQR-0001", noodles.get("单据编号"));
        assertEquals("城东分店", noodles.get("往来机构"));
        assertEquals("康师傅红烧牛肉面", noodles.get("商品名称"));
        assertEquals("主仓库", noodles.get("仓库名称"));
        // 96.00 is 58 + 38, the quantities of the two lines, shown with two decimals.
        assertEquals("96.00", totals(report).get("商品数量"));
    }

    @Test
    public void confirmationExecutionOfTheRequestingBranch() {
        LoginTest.logIn();
        Bundle args = args("机构要货确认单执行情况", 30);
        // The requesting branch goes in as the string 2 under organizeid_yh, not as an int.
        args.putString("organizeid_yh", "2");
        BillStatisticFragment2 report = show(new StockOrderFragment(), args, 20);
        List<List<String>> rows = rows(report, 3);
        // the lines of 城东分店's two confirmations; 总部's YHQR-0003 stays out
        assertEquals(3, rows.size());
        Map<String, String> cola = named(header(report), rows.get(0));
        assertEquals("可口可乐", cola.get("商品名称"));
        assertEquals("城东分店", cola.get("要货机构"));
        assertEquals("45.00", cola.get("未执行金额"));
        Map<String, String> totals = totals(report);
        assertEquals("120.00", totals.get("确认数量"));
        assertEquals("150.00", totals.get("已执行金额"));
        assertEquals("20.00", totals.get("未收货数量"));
    }

    @Test
    public void branchRequisitionExecutionByArrivalDate() {
        LoginTest.logIn();
        // With the default date type and a 30-day range, four lines come back and the cola line is
        // first.
        BillStatisticFragment2 report = show(new StatisticFragment2(), args("机构要货执行情况", 30), 20);
        List<List<String>> rows = rows(report, 4);
        assertEquals(4, rows.size());
        Map<String, String> cola = named(header(report), rows.get(0));
        assertEquals("总部", cola.get("发货机构"));
        assertEquals("45.00", cola.get("未发货金额"));
        assertEquals("215.00", totals(report).get("收货金额"));
        // by arrival date, today's range holds only the dish soap 总部 asked for
        Bundle args = args("机构要货执行情况", 0);
        args.putInt("dateType", 0);
        report = show(new StatisticFragment2(), args, 20);
        rows = rows(report, 1);
        assertEquals(1, rows.size());
        assertEquals("白猫洗洁精", named(header(report), rows.get(0)).get("商品名称"));
    }

    @Test
    public void giftDetailListsTheGiftsOfPostedBills() {
        LoginTest.logIn();
        BillStatisticFragment2 report = show(new StatisticsFragment(), args("赠品明细", 60), 20);
        List<List<String>> rows = rows(report, 2);
        // the dish soap given with the draft XS-0003 stays out
        assertEquals(2, rows.size());
        Map<String, String> cans = named(header(report), rows.get(0));
        assertEquals("XS-0001", cans.get("单据编号"));
        assertEquals("红星超市", cans.get("往来单位"));
        assertEquals("30.00", cans.get("赠送金额"));
        // 30.00 and 8.40 belong to the cola row of XS-0001 alone, while 27.00 is the footer over
        // both rows.
        assertEquals("8.40", cans.get("赠送差价"));
        assertEquals("27.00", totals(report).get("赠送成本"));
    }

    @Test
    public void branchReconciliationKeepsTheUnreconciledBills() {
        LoginTest.logIn();
        BillStatisticFragment2 report = show(new StatisticFragment(), args("机构往来对账", 60), 20);
        List<List<String>> rows = rows(report, 3);
        // Keying by bill number plus goods name lets each line be found without knowing its
        // position, and LinkedHashMap keeps the row order; a repeated key would keep only the
        // later line.
        Map<String, Map<String, String>> lines = new java.util.LinkedHashMap<>();
        // raised sums 应收增加 over every row, so the footer is checked against the table's own cells
        // and not against a fixed number.
        java.math.BigDecimal raised = java.math.BigDecimal.ZERO;
        for (List<String> row : rows) {
            Map<String, String> line = named(header(report), row);
            lines.put(line.get("单据编号") + "/" + line.get("商品名称"), line);
            raised = raised.add(new java.math.BigDecimal(line.get("应收增加")));
        }
        // 城东分店's return lowers what it is owed, its shipment of the reconciled JGFH-0001 raises it
        assertEquals("-14", lines.get("JGFT-9201/农夫山泉").get("应收余额").replaceAll("\\.0+$", ""));
        Map<String, String> noodles = lines.get("JGFH-0001/康师傅红烧牛肉面");
        assertEquals("总部", noodles.get("往来机构"));
        assertEquals("256", noodles.get("应收余额").replaceAll("\\.0+$", ""));
        assertEquals("是", noodles.get("对账"));
        // setScale(2) gives the sum the footer's two decimals, so 256 becomes 256.00; it throws if
        // the sum has more than two decimals.
        assertEquals(raised.setScale(2).toString(), totals(report).get("应收增加"));
        // leave out the reconciled bills
        report.getActivity().findViewById(R.id.filter).performClick();
        AlertDialog states = (AlertDialog) ShadowDialog.getLatestDialog();
        states.getListView().setItemChecked(0, true);
        states.getListView().performItemClick(states.getListView(), 0, 0);
        states.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the OK button before the list is polled.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = report.getView().findViewById(R.id.containlist);
        // Only body rows are counted, with header and footer views left out, and the wait ends
        // when exactly two fewer rows remain than before the filter.
        LoginTest.await(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount()
                == rows.size() - 2);
        List<String> bills = new java.util.ArrayList<>();
        for (List<String> row : rows(report, 1)) {
            Map<String, String> line = named(header(report), row);
            // Each row left after the filter must be unreconciled.
            assertEquals("否", line.get("对账"));
            bills.add(line.get("单据编号"));
        }
        // The return JGFT-9201 must still lead the filtered list.
        assertEquals("JGFT-9201", bills.get(0));
    }
}
