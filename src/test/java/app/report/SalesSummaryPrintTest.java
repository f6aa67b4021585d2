/*
 * Drives the sales collection summary report from login to printed receipt under Robolectric, with
 * the printer device class shadowed. It stores a default_print value, logs in, opens the report by
 * key xsskhz, moves the start date sixty days back and searches. It then waits for the partner row
 * in the result table and runs the table's secondary action. The bytes from
 * BillPrintTest.printed() are decoded as GBK and checked for the title, the start date, the
 * partner and the sales total label.
 */
package app.report;

import static org.junit.Assert.assertTrue;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity;
import com.fensatra.t1fxzyb.activity.BillPrintTest;
import com.fensatra.t1fxzyb.activity.LoginTest;
import com.fensatra.t1fxzyb.activity.NewMainActivity;
import com.fensatra.t1fxzyb.activity.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.LocalDate;

import app.util.PrefsHelper;

/** The sales collection summary (销售收款汇总) printed from its report over Bluetooth. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BillPrintTest.PrinterDevice.class)
public class SalesSummaryPrintTest {
    @Rule public final StubServer stub = new StubServer();

    @Before
    public void setUp() {
        // Cleared before pairing so assertions never see a bill bundle left by an earlier test.
        app.util.BillUtils.cachedBundle = null;
        BillPrintTest.pairPrinter();
    }

    @After
    public void tearDown() {
        // The loaded bills are dropped after each test along with the bundle, so the next test
        // loads its own.
        app.util.BillLoader.clearCache();
        app.util.BillUtils.cachedBundle = null;  // leave no bill parked for the next test
    }

    @Test
    public void theSummaryPrintsItsPartnersAndTotals() {
        PrefsHelper.getPrefs(RuntimeEnvironment.getApplication()).edit()
                .putString("default_print", "00:11:22:33:44:55").commit();
        NewMainActivity main = LoginTest.logIn();
        BaseFragmentActivity host = FilterFormTest.report(main, "xsskhz");
        SalesCollectionSummaryFragment form = Forms.top(host, SalesCollectionSummaryFragment.class);
        // The receipt is later expected to print this same date through LocalDate.toString, as
        // yyyy-MM-dd.
        Forms.date(form, R.id.starttime, LocalDate.now().minusDays(60));
        Forms.search(form);
        ReportFragment table = Forms.top(host, ReportFragment.class);
        // The partner name in the flattened table text shows the search result has arrived, so
        // printing covers real rows.
        LoginTest.await(() -> texts(table.requireView()).contains("红星超市"));
        // Printing starts here, and the receipt is read only after this call.
        table.onSecondaryAction();
        // The lambda returns the decoded text only once the print date label appears, and null
        // before that, so a half-written receipt is not checked.
        String receipt = LoginTest.await(() -> {
            // The printed bytes are GBK, so the Chinese labels only match after decoding with that
            // charset.
            String s = new String(BillPrintTest.printed(), java.nio.charset.Charset.forName("GBK"));
            return s.contains("打印日期") ? s : null;
        });
        // The whole receipt is the assertion message, so a failure shows exactly what was printed.
        assertTrue(receipt, receipt.contains("销售收款汇总"));
        assertTrue(receipt, receipt.contains("开始日期:" + LocalDate.now().minusDays(60)));
        assertTrue(receipt, receipt.contains("红星超市"));
        assertTrue(receipt, receipt.contains("销售金额合计:"));
    }

    /**
     * Flattens a view tree depth-first into each TextView's text followed by '|'. For cells "A"
     * then "B" it yields "A|B|". A TextView is checked before ViewGroup, so its subclasses count
     * as text. Other views add nothing.
     */
    static String texts(android.view.View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof android.widget.TextView) {
            out.append(((android.widget.TextView) view).getText()).append('|');
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
