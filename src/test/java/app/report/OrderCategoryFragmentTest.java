/*
 * Checks two main-screen pages against the stub server: the order category page with its query
 * tiles, and, with the mode flag set to 2, the audit page that becomes the first tab. Each test
 * logs in, reaches a page through MainScreen, reads the tile keys and badges, then taps a tile and
 * checks the activity and extras of the intent it starts. The audit badges are compared with
 * counts that the waiting helper reads straight from the stub server's database, so the expected
 * numbers follow the data rather than being fixed in the test. The mode flag changes inside a test
 * and is reset after each one.
 */
package app.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity;
import com.fensatra.t1fxzyb.activity.CommonAuditList;
import com.fensatra.t1fxzyb.activity.LoginTest;
import com.fensatra.t1fxzyb.activity.NewMainActivity;
import com.fensatra.t1fxzyb.activity.StubServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import adapter.TabPagerAdapter;
import app.util.ModeFlags;
import entry.ShowItemKeys;

/** The order category page and, in mode two, the audit page of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class OrderCategoryFragmentTest {
    /**
     * The rule gives each test its own stub server; waiting opens its own connection to that
     * server's database through the rule's server field.
     */
    @Rule public final StubServer stub = new StubServer();

    @After
    public void tearDown() {
        // Resets the mode after every test, so the mode 2 that
        // modeTwoOpensOnTheAuditPageWithItsCounts sets does not carry into the next test's login.
        ModeFlags.setMode(16);
    }

    /** The number of bills of this type waiting for audit in the server's data. */
    private String waiting(int billType) throws SQLException {
        // Counts the rows of 单据 whose 审核状态 is 4 for one 单据类型ID; billType is an int, so the
        // concatenation always adds a plain number literal to the SQL.
        try (Connection c = stub.server.connect(); ResultSet r = c.createStatement().executeQuery(
                "select count(*) from 单据 where 审核状态 = 4 and 单据类型ID = " + billType)) {
            // count(*) always returns exactly one row, so the result of next() is not checked.
            r.next();
            // Requires a positive count, so the badge comparison below checks a number that is
            // really shown and not an empty or zero value.
            assertTrue(r.getInt(1) > 0);
            // Returned as text so it can be compared directly with the badge text; for example, a
            // count of 3 becomes "3".
            return r.getString(1);
        }
    }

    @Test
    public void orderQueryTilesOpenTheQueryPageOfTheirBillType() {
        NewMainActivity main = LoginTest.logIn();
        OrderCategoryFragment orders = MainScreen.page(main, OrderCategoryFragment.class);
        List<String> keys = MainScreen.keys(orders, ShowItemKeys.ORDER_QUERY);
        // Keys come back in display order, so this checks that "ywxs" is the second query tile;
        // "lx" is absent in the default mode, but the mode-two test expects it to be present.
        assertEquals("ywxs", keys.get(1));
        assertFalse(keys.contains("lx"));
        Intent query = MainScreen.tap(main, orders, ShowItemKeys.ORDER_QUERY, "ywxs");
        // The tile opens the generic host activity, which names the fragment to show in
        // "className"; ordertypeid 1 is the same bill type that the mode-two test counts with
        // waiting(1).
        assertEquals(BaseFragmentActivity.class.getName(), query.getComponent().getClassName());
        assertEquals(OrderListFragment3.class.getName(), query.getStringExtra("className"));
        assertEquals("销售单", query.getStringExtra("name"));
        assertEquals(1, query.getIntExtra("ordertypeid", -1));
    }

    @Test
    public void modeTwoOpensOnTheAuditPageWithItsCounts() throws SQLException {
        // Set before logIn so the main screen is built in mode two from the start.
        ModeFlags.setMode(2);
        NewMainActivity main = LoginTest.logIn();
        ViewPager2 pager = main.findViewById(R.id.view_pager);
        List<Fragment> tabs = ((TabPagerAdapter) pager.getAdapter()).getFragments();
        // Read straight from the adapter before page() turns the pager, so this really checks the
        // tab order and not the current tab.
        assertTrue(tabs.get(0) instanceof AuditListFragment);
        AuditListFragment audits = MainScreen.page(main, AuditListFragment.class);
        List<String> keys = MainScreen.keys(audits, ShowItemKeys.AUDIT);
        assertEquals("销售单", keys.get(3));
        assertFalse(keys.contains("仓库出库单"));
        // the bills waiting for audit, counted by bill type (Call 74)
        String sales = waiting(1);
        // page() returns as soon as the tiles exist, but the badge counts load later, so the first
        // badge is awaited.
        LoginTest.await(() -> sales.equals(MainScreen.badge(audits, ShowItemKeys.AUDIT, "销售单")));
        // Once the first badge has its count, the other badges are read without waiting.
        assertEquals(waiting(6), MainScreen.badge(audits, ShowItemKeys.AUDIT, "销售订单"));
        // An empty string means the badge is hidden, which is how badge reports a tile with no
        // count shown.
        assertEquals("", MainScreen.badge(audits, ShowItemKeys.AUDIT, "收款单"));

        Intent list = MainScreen.tap(main, audits, ShowItemKeys.AUDIT, "销售单");
        // In mode two the audit tile opens CommonAuditList and passes the tile key as the title,
        // with the same bill type id 1 that the count query used.
        assertEquals(CommonAuditList.class.getName(), list.getComponent().getClassName());
        assertEquals("销售单", list.getStringExtra("title"));
        assertEquals(1, list.getIntExtra("ordertypeid", -1));
        // the order query page of mode two keeps the warehouse bills
        assertTrue(MainScreen.keys(MainScreen.page(main, OrderCategoryFragment.class), ShowItemKeys.ORDER_QUERY).contains("lx"));
    }
}
