/*
 * Checks the branch stock and sales distribution reports, whose columns follow the branches picked
 * on the filter form. setUp switches on branches in the stub's system options; pickTwoBranches
 * runs the multi-choice branch picker as its own activity and hands its result back to the form's
 * host. Each test then searches and reads the report by column title through the ReportTableTest
 * helpers. The last test also checks that the columns chosen in the report's chooser are saved to
 * preferences when the report is left.
 */
package app.report;

import static app.report.ReportTableTest.header;
import static app.report.ReportTableTest.named;
import static app.report.ReportTableTest.rows;
import static app.report.ReportTableTest.totals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity;
import com.fensatra.t1fxzyb.activity.BranchGroupChoice;
import com.fensatra.t1fxzyb.activity.LoginTest;
import com.fensatra.t1fxzyb.activity.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.sql.Connection;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.util.PrefsHelper;


/** The branch distribution tables: one column per branch picked on the form, titled after the branch. */
@RunWith(RobolectricTestRunner.class)
public class BranchDistributionTableTest {
    @Rule public final StubServer stub = new StubServer();

    @Before
    public void setUp() throws Exception {
        // Turns on 启用分支机构 in the stub database before each test logs in.
        try (Connection c = stub.server.connect()) {
            c.createStatement().execute("update 系统选项 set 值 = 1 where 内容 = '启用分支机构'");
        }
    }

    /** Picks the first two branches (总部, 城东分店) in the form's multi-choice branch picker. */
    static void pickTwoBranches(BaseFragmentActivity host, BaseBillFragment form) {
        // Tapping the branch row's value starts the picker for a result; the host records that
        // start, which the next line takes.
        Forms.row(form, "branchid").findViewById(R.id.value).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(host).getNextStartedActivityForResult();
        // Robolectric does not launch a started activity by itself, so the picker is built here
        // from the recorded intent.
        Activity picker = Robolectric.buildActivity(BranchGroupChoice.class, asked.intent).setup().get();
        ListView list = picker.findViewById(R.id.containlist);
        // Waits until the list holds more than one branch, counting rows without header and footer
        // views, so both clicks below land on data rows.
        LoginTest.await(() -> list.getAdapter() != null
                && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() > 1);
        list.performItemClick(new View(picker), list.getHeaderViewsCount(), 0);
        // The data row after the first; the two clicks pick 总部 and 城东分店.
        list.performItemClick(new View(picker), list.getHeaderViewsCount() + 1, 0);
        picker.findViewById(R.id.action_view).performClick();
        // Hands the picker's result code and intent back to the host as if the picker had
        // finished, then idles the main looper so the form takes in the picked branches.
        shadowOf(host).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void stockDistributionShowsAColumnPerBranch() {
        BaseFragmentActivity host = FilterFormTest.report(LoginTest.logIn(), "jgkcfb");
        BranchStockFragment form = Forms.top(host, BranchStockFragment.class);
        pickTwoBranches(host, form);
        assertEquals("总部,城东分店", Forms.shown(form, "branchid"));
        Forms.search(form);
        StatisticFragment3 report = Forms.top(host, StatisticFragment3.class);
        // the six goods in stock; the closing row stays out
        List<List<String>> rows = rows(report, 6);
        assertEquals(6, rows.size());
        List<String> header = header(report);
        // Columns 8 to 10: the total, then one per picked branch, each titled with the branch name
        // and （数量）.
        assertEquals(Arrays.asList("合计数量", "总部（数量）", "城东分店（数量）"), header.subList(7, 10));
        // both warehouses are 总部's: 120 cans in 主仓库, 24 in 门店仓; 城东分店 keeps none
        Map<String, String> cola = named(header, rows.get(0));
        assertEquals(Arrays.asList("P001", "可口可乐", "1箱=24罐", "144", "144", "0"), Arrays.asList(cola.get("商品编码"),
                cola.get("商品名称"), cola.get("转换率"), cola.get("合计数量"), cola.get("总部（数量）"), cola.get("城东分店（数量）")));
        Map<String, String> totals = totals(report);
        // All stock is 总部's, so the grand total equals 总部's column and 城东分店's sums to 0.00.
        assertEquals("837.00", totals.get("合计数量"));
        assertEquals("837.00", totals.get("总部（数量）"));
        assertEquals("0.00", totals.get("城东分店（数量）"));
    }

    @Test
    public void salesDistributionShowsTheBranchesThatSoldAndOnRequestTheOthers() {
        BaseFragmentActivity host = FilterFormTest.report(LoginTest.logIn(), "jgxsfb");
        BranchSalesFragment form = Forms.top(host, BranchSalesFragment.class);
        Forms.date(form, R.id.starttime, LocalDate.now().minusDays(60));
        pickTwoBranches(host, form);
        Forms.search(form);
        StatisticReportFragment report = Forms.top(host, StatisticReportFragment.class);
        List<List<String>> rows = rows(report, 4);
        assertEquals(4, rows.size());
        List<String> header = header(report);
        // 城东分店 sold nothing: no columns of its own
        assertEquals(Arrays.asList("合计数量", "合计金额", "总部（数量）", "总部（金额）"), header.subList(7, header.size()));
        Map<String, String> cola = named(header, rows.get(0));
        assertEquals("可口可乐", cola.get("商品名称"));
        assertEquals("240.00", cola.get("总部（数量）"));
        assertEquals("580.00", cola.get("总部（金额）"));
        assertEquals("1678.00", totals(report).get("总部（金额）"));

        // 显示无销售记录机构 brings its columns in
        report.getActivity().findViewById(R.id.filter).performClick();
        // The option list is the latest dialog shown; item 3 is 显示无销售记录机构, and the positive button
        // applies it.
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        options.getListView().performItemClick(options.getListView(), 3, 3);
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the looper and awaiting the new header let the report reload before it is read
        // again.
        shadowOf(Looper.getMainLooper()).idle();
        LoginTest.await(() -> header(report).contains("城东分店（数量）"));
        header = header(report);
        // With the option on, 城东分店's columns come in, ahead of 总部's.
        assertEquals(Arrays.asList("合计数量", "合计金额", "城东分店（数量）", "城东分店（金额）", "总部（数量）", "总部（金额）"),
                header.subList(7, header.size()));
        // Rows are read again, since the reload rebuilt them.
        cola = named(header, rows(report, 4).get(0));
        assertEquals("0.00", cola.get("城东分店（数量）"));
        assertEquals("240.00", cola.get("总部（数量）"));
        // The footer is still there after the reload, with 总部's sum unchanged.
        assertFalse(totals(report).isEmpty());
        assertEquals("1678.00", totals(report).get("总部（金额）"));
    }

    @Test
    public void stockDistributionKeepsTheColumnsChosenWhenLeft() {
        BaseFragmentActivity host = FilterFormTest.report(LoginTest.logIn(), "jgkcfb");
        BranchStockFragment form = Forms.top(host, BranchStockFragment.class);
        pickTwoBranches(host, form);
        Forms.search(form);
        StatisticFragment3 report = Forms.top(host, StatisticFragment3.class);
        rows(report, 6);
        // untick 速记码 and 别名 in the column chooser
        host.findViewById(R.id.action_view).performClick();
        AlertDialog columns = (AlertDialog) ShadowDialog.getLatestDialog();
        // Each row is marked checked first because a click flips a multi-choice row's checked
        // state, so the click then leaves 速记码 and 别名 unticked.
        for (int i : new int[] {2, 3}) {
            columns.getListView().setItemChecked(i, true);
            columns.getListView().performItemClick(columns.getListView(), i, i);
        }
        columns.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The two unticked columns are gone, so 单位 and 停用 now follow 商品编码.
        assertEquals(Arrays.asList("商品编码", "单位", "停用"), header(report).subList(0, 3));

        // Leaving the report is what stores the choice; the await waits until the fragment's view
        // is gone.
        host.onBackPressed();
        LoginTest.await(() -> report.getView() == null);
        // all ten columns (eight fixed, one per branch) but the third and fourth
        assertEquals(0b1111110011L, PrefsHelper.getLong(host, "StatisticFragment3config", 0));
    }
}
