/*
 * Logs in as the "sales" user and checks the report page of the main screen. The REPORT and
 * WARNING groups must list exactly these keys in display order, and the negative stock warning
 * must show a count of 1. Taps must follow the user's rights: the stock tile and the negative
 * stock warning each start their activity, while "zycgjh" starts nothing and shows the
 * author_forbidden toast instead.
 */
package app.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.LoginTest;
import com.fensatra.t1fxzyb.activity.NegativeStore;
import com.fensatra.t1fxzyb.activity.NewMainActivity;
import com.fensatra.t1fxzyb.activity.NowStockSearch;
import com.fensatra.t1fxzyb.activity.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import entry.ShowItemKeys;

/** The report menu page of the main screen: its entries, opened by the user's rights. */
@RunWith(RobolectricTestRunner.class)
public class ReportFormFragmentTest {
    @Rule public final StubServer stub = new StubServer();

    @Test
    public void reportEntriesOpenByTheUsersRights() {
        // Logs in as a user other than the default, because the tiles and the rights checked below
        // depend on who is logged in.
        NewMainActivity main = LoginTest.logIn("sales", "sales123");
        ReportFormFragment reports = MainScreen.page(main, ReportFormFragment.class);
        assertEquals(Arrays.asList("rb", "ph", "kc", "sp", "kh", "vip", "xs", "xsskhz", "dwysyf", "zycgjh", "wldwfytj"),
                MainScreen.keys(reports, ShowItemKeys.REPORT));
        assertEquals(Arrays.asList("负库存报警", "上限报警", "下限报警", "进货订单报警", "销售订单报警", "过生日会员查询"),
                MainScreen.keys(reports, ShowItemKeys.WARNING));
        // the warnings carry their counts (Call 0): one goods item is below zero
        LoginTest.await(() -> "1".equals(MainScreen.badge(reports, ShowItemKeys.WARNING, "负库存报警")));

        Intent stock = MainScreen.tap(main, reports, ShowItemKeys.REPORT, "kc");
        assertEquals(NowStockSearch.class.getName(), stock.getComponent().getClassName());
        assertEquals("实时库存查询", stock.getStringExtra("name"));
        Intent negative = MainScreen.tap(main, reports, ShowItemKeys.WARNING, "负库存报警");
        assertEquals(NegativeStore.class.getName(), negative.getComponent().getClassName());
        // 职员进货统计: neither the module nor the option right
        assertNull(MainScreen.tap(main, reports, ShowItemKeys.REPORT, "zycgjh"));
        assertEquals(main.getString(R.string.author_forbidden), MainScreen.toast());
    }
}
