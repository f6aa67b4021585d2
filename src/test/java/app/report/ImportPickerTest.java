/*
 * Follows the import button of a new bill to its source-bill query form, runs the search and ticks
 * one line in the picker, then checks the line handed back to the bill. Both tests open the bill
 * from a home tile, wait until it has a number, click importDdLayout and start the host named by
 * the intent that asks for a result. pickOne clicks a line, confirms with the action button and
 * reads the picked lines from BillUtils.cachedBundle. The first test needs ModeFlags mode 2, which
 * tearDown resets; the second turns on branches in the stub database and seeds the home grid in
 * preferences.
 */
package app.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity;
import com.fensatra.t1fxzyb.activity.BillActivity;
import com.fensatra.t1fxzyb.activity.LoginTest;
import com.fensatra.t1fxzyb.activity.NewMainActivity;
import com.fensatra.t1fxzyb.activity.StubServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import app.util.BillUtils;
import app.util.ListParcelable;
import app.util.ModeFlags;
import entry.ShowItemKeys;

/** A bill's import of source lines: the 调入 query forms and the line pickers they open (Calls 170-172, 157). */
@RunWith(RobolectricTestRunner.class)
public class ImportPickerTest {
    /**
     * Each test gets its own stub server; the branch test also updates its options table directly.
     */
    @Rule public final StubServer stub = new StubServer();

    @After
    public void tearDown() {
        // setMode is static, so mode 2 from the first test must not carry into later tests.
        ModeFlags.setMode(16);
    }

    /** Ticks the line at this position, confirms, and returns the one line the picker hands back to the bill. */
    private static Map<?, ?> pickOne(BaseFragmentActivity host, android.widget.Adapter lines, int at) {
        // The line view is built straight from the adapter with a throwaway FrameLayout as its
        // parent, so the click reaches the adapter's own view without laying out a list.
        View line = lines.getView(at, null, new FrameLayout(host));
        line.findViewById(R.id.container).performClick();
        host.findViewById(R.id.action_view).performClick();
        assertEquals(133, shadowOf(host).getResultCode());
        // The picked lines come back through the static cachedBundle under selected and not
        // through the result intent, so that is where they are read.
        List<?> picked = ((ListParcelable) BillUtils.cachedBundle.getParcelable("selected")).getList();
        // Exactly one ticked line must come back, and each entry is cast to a Map.
        assertEquals(1, picked.size());
        return (Map<?, ?>) picked.get(0);
    }

    @Test
    public void aTransferImportsThePickedOpenLinesOfARequisition() {
        // the import of source bills belongs to the editions with warehouse bills
        ModeFlags.setMode(2);
        NewMainActivity main = LoginTest.logIn();
        HomeFragment home = MainScreen.page(main, HomeFragment.class);
        Intent start = MainScreen.tap(main, home, ShowItemKeys.NEW_ORDER, "ywtjdb");
        BillActivity bill = Robolectric.buildActivity(BillActivity.class, start).setup().get();
        // Waiting for a non-empty orderno lets the bill finish loading before import is tapped;
        // the empty-string default keeps a missing number from failing on null.
        LoginTest.await(() -> !bill.getPresenter().getBillData().getBundle().getString("orderno", "").isEmpty());
        bill.findViewById(R.id.importDdLayout).performClick();
        // The started activity is polled because the click may start it only after posted work has
        // run.
        ShadowActivity.IntentForResult asked = LoginTest.await(() -> shadowOf(bill).getNextStartedActivityForResult());
        assertEquals(OrderQueryFragment.class.getName(), asked.intent.getStringExtra("className"));
        assertEquals(119, asked.intent.getIntExtra("importBillId", 0));

        // Forms.host starts the requested intent itself, and its className extra decides which
        // form appears.
        BaseFragmentActivity host = Forms.host(asked.intent);
        OrderQueryFragment form = Forms.top(host, OrderQueryFragment.class);
        assertEquals("调入仓库要货单查询", form.getFragmentTitle());
        Forms.date(form, R.id.starttime, LocalDate.now().minusDays(5));
        Forms.search(form);
        ProductSelectFragment picker = Forms.top(host, ProductSelectFragment.class);
        LoginTest.await(() -> picker.getAdapter().getCount() > 0);
        // the open lines of the posted requisitions in the range; the draft YH-0002 is not among them
        assertTrue(BillListTest.numbers(picker).containsAll(List.of("YH-0001", "YH-0003")));
        assertFalse(BillListTest.numbers(picker).contains("YH-0002"));

        // tick the cola line of YH-0001: it takes what is still open (48 asked, 30 delivered)
        int at = -1;
        // If several rows match, the last one wins; if none does, at stays -1.
        for (int i = 0; i < picker.getAdapter().getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) picker.getAdapter().getItem(i);
            if ("YH-0001".equals(row.get("单据编号")) && "可口可乐".equals(row.get("商品名称"))) at = i;
        }
        Map<?, ?> row = pickOne(host, picker.getAdapter(), at);
        assertEquals("可口可乐", row.get("名称"));
        assertEquals("YH-0001", row.get("源单据编号"));
        // 18 is the open remainder, 48 asked minus 30 delivered, and parsing toString accepts the
        // value whether it is a number or a string.
        assertEquals(18.0, Double.parseDouble(row.get("数量").toString()), 0.001);
    }

    @Test
    public void aBranchReceiptTakesThePickedLinesOfABranchDelivery() throws Exception {
        try (java.sql.Connection c = stub.server.connect()) {
            c.createStatement().execute("update 系统选项 set 值 = 1 where 内容 = '启用分支机构'");
        }
        // the user has put the branch receipt on the home grid
        app.util.PrefsHelper.getPrefs(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putString("savehome", "{\"0\":[\"jgshd\",\"ywxs\"],\"1\":[\"ywxs\"]}").commit();
        NewMainActivity main = LoginTest.logIn();
        HomeFragment home = MainScreen.page(main, HomeFragment.class);
        Intent start = MainScreen.tap(main, home, ShowItemKeys.NEW_ORDER, "jgshd");
        BillActivity bill = Robolectric.buildActivity(BillActivity.class, start).setup().get();
        LoginTest.await(() -> !bill.getPresenter().getBillData().getBundle().getString("orderno", "").isEmpty());
        bill.findViewById(R.id.importDdLayout).performClick();
        ShadowActivity.IntentForResult asked = LoginTest.await(() -> shadowOf(bill).getNextStartedActivityForResult());
        assertEquals(OrderQueryFragment2.class.getName(), asked.intent.getStringExtra("className"));

        BaseFragmentActivity host = Forms.host(asked.intent);
        OrderQueryFragment2 form = Forms.top(host, OrderQueryFragment2.class);
        assertEquals("调入机构发货单查询", form.getFragmentTitle());
        Forms.search(form);
        OrderListFragment2 picker = Forms.top(host, OrderListFragment2.class);
        LoginTest.await(() -> picker.getAdapter().getCount() > 0);
        // the lines of the posted delivery of yesterday; the draft JGFH-0002 is not offered
        assertEquals(List.of("JGFH-0001"), BillListTest.column(picker, "单据编号"));
        assertEquals(2, picker.getAdapter().getCount());

        // The first line offered is the water line, taken with its full quantity of 100.
        Map<?, ?> row = pickOne(host, picker.getAdapter(), 0);
        assertEquals("农夫山泉", row.get("名称"));
        assertEquals("JGFH-0001", row.get("源单据编号"));
        assertEquals(100.0, Double.parseDouble(row.get("数量").toString()), 0.001);
    }
}
