/*
 * Drives four order-query forms against the stub server's database through the app's own flow: log
 * in, tap a tile on the order-query page or open a report entry, set the form's date and filters,
 * search, then inspect the list fragment that replaces the form on the same host. Row checks use
 * BillListTest.numbers and BillListTest.column, which walk the adapter's row maps in order, so an
 * index found with numbers lines up with getItem. ModeFlags is static and two tests change it
 * before logging in, so tearDown puts it back after every test.
 */
package app.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity;
import com.fensatra.t1fxzyb.activity.LoginTest;
import com.fensatra.t1fxzyb.activity.NewMainActivity;
import com.fensatra.t1fxzyb.activity.OrdersDetail;
import com.fensatra.t1fxzyb.activity.StubServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import app.util.ModeFlags;
import entry.ShowItemKeys;

/** The lists the order-query tiles open through their forms: orders, warehouse requisitions, stock-take collections. */
@RunWith(RobolectricTestRunner.class)
public class BillQueryListsTest {
    @Rule public final StubServer stub = new StubServer();

    @After
    public void tearDown() {
        // Runs after every test, including those that never change the mode, so each test starts
        // from the same mode whatever ran before it.
        ModeFlags.setMode(16);
    }

    /** Opens the form of an order-query tile in its host. */
    static BaseFragmentActivity query(NewMainActivity main, String key) {
        // Taps the tile with the given key on the order-query page and returns the host activity
        // built from the tap's intent, whose top fragment is the tile's form.
        OrderCategoryFragment orders = MainScreen.page(main, OrderCategoryFragment.class);
        return Forms.host(MainScreen.tap(main, orders, ShowItemKeys.ORDER_QUERY, key));
    }

    @Test
    public void theOrderFormListsTheOrdersOfItsRange() {
        // Set before logIn so the session starts in this mode; the tile and its form are reached
        // only afterwards.
        ModeFlags.setMode(2);
        NewMainActivity main = LoginTest.logIn();
        BaseFragmentActivity host = query(main, "ddxs");
        OrderFilterFragment form = Forms.top(host, OrderFilterFragment.class);
        assertEquals("销售订单查询", form.getFragmentTitle());
        Forms.date(form, R.id.starttime, LocalDate.now().minusDays(5));
        Forms.search(form);
        SalesOrderFragment list = Forms.top(host, SalesOrderFragment.class);
        assertEquals(LocalDate.now().minusDays(5).toString(), list.getStartDate());
        LoginTest.await(() -> list.getAdapter().getCount() > 0);
        // numbers walks the same items in the same order as the adapter, so this position is
        // XD-0001's adapter position.
        int at = BillListTest.numbers(list).indexOf("XD-0001");
        assertEquals("红星超市", ((Map<?, ?>) list.getAdapter().getItem(at)).get("往来单位"));
        // column returns distinct values, so a one-element list means every row is a 销售订单.
        assertEquals(List.of("销售订单"), BillListTest.column(list, "单据类型"));
    }

    @Test
    public void theRequisitionFormListsTheRequisitionsOfTheChosenKind() {
        ModeFlags.setMode(2);
        NewMainActivity main = LoginTest.logIn();
        BaseFragmentActivity host = query(main, "ckyhd");
        WarehouseDeliveryFragment form = Forms.top(host, WarehouseDeliveryFragment.class);
        Forms.date(form, R.id.starttime, LocalDate.now().minusDays(5));
        Forms.choose(form, "billType", 1);
        Forms.search(form);
        OrderListFragment list = Forms.top(host, OrderListFragment.class);
        // The kind chosen on the form as option 1 reaches the list as its billType argument.
        assertEquals(1, list.requireArguments().getInt("billType"));
        LoginTest.await(() -> list.getAdapter().getCount() > 0);
        // 要货 only: YH-0003 is a return
        assertTrue(BillListTest.numbers(list).containsAll(List.of("YH-0002", "YH-0001")));
        assertFalse(BillListTest.numbers(list).contains("YH-0003"));
        Map<?, ?> first = (Map<?, ?>) list.getAdapter().getItem(BillListTest.numbers(list).indexOf("YH-0001"));
        assertEquals("部分出库", first.get("出库情况"));
        // toString then parseDouble accepts the cell whether it holds a number or text, and the
        // tolerance absorbs floating-point rounding.
        assertEquals(42.0, Double.parseDouble(first.get("未执行数量").toString()), 0.001);
    }

    @Test
    public void theCollectionFormListsTheUnusedCollectionsAndARowOpensItsBill() {
        NewMainActivity main = LoginTest.logIn();
        BaseFragmentActivity host = query(main, "pdcjd");
        BillFilterFragment3 form = Forms.top(host, BillFilterFragment3.class);
        Forms.date(form, R.id.starttime, LocalDate.now().minusDays(5));
        // State option 1 keeps only unused collections: PDCJ-0001 drops out and the state column
        // holds just 未引用.
        Forms.choose(form, "billState", 1);
        Forms.search(form);
        CollectRecordListFragment list = Forms.top(host, CollectRecordListFragment.class);
        assertEquals("盘点采集单列表", list.getFragmentTitle());
        LoginTest.await(() -> list.getAdapter().getCount() > 0);
        assertEquals("PDCJ-0002", BillListTest.numbers(list).get(0));
        assertFalse(BillListTest.numbers(list).contains("PDCJ-0001"));
        assertEquals(List.of("未引用"), BillListTest.column(list, "采集记录状态"));
        views.XListView rows = list.getBinding().containList;
        // Position getHeaderViewsCount() is the first data row, past the list's header views.
        rows.performItemClick(new View(host), rows.getHeaderViewsCount(), 0);
        Intent bill = LoginTest.await(() -> shadowOf(host).getNextStartedActivity());
        assertEquals(OrdersDetail.class.getName(), bill.getComponent().getClassName());
        // The detail activity receives the bill by its ID and bill type, as the stub data gives
        // them for PDCJ-0002.
        assertEquals("7712", bill.getStringExtra("单据ID"));
        assertEquals(1002, bill.getIntExtra("ordertypeid", -1));
    }

    @Test
    public void theConfirmationFormListsTheConfirmationsOfThePickedBranch() throws Exception {
        try (java.sql.Connection c = stub.server.connect()) {
            // Switches on 启用分支机构 in the stub's system options before logging in, so the session
            // sees the option when the report is opened.
            c.createStatement().execute("update 系统选项 set 值 = 1 where 内容 = '启用分支机构'");
        }
        NewMainActivity main = LoginTest.logIn();
        BaseFragmentActivity host = FilterFormTest.report(main, "jgyhqrdcx");
        BranchConfirmQueryFragment form = Forms.top(host, BranchConfirmQueryFragment.class);
        Forms.date(form, R.id.starttime, LocalDate.now().minusDays(5));
        Intent picker = Forms.pick(host, form, "branchid", 1);
        // Forms.pick hands back the intent that opened the branch picker; its queryBranch extra is
        // checked as the stub data gives it.
        assertEquals(910, picker.getIntExtra("queryBranch", 0));
        assertEquals("城东分店", Forms.shown(form, "branchid"));
        Forms.search(form);
        OrderConfirmListFragment list = Forms.top(host, OrderConfirmListFragment.class);
        assertEquals("机构要货确认单查询", list.getFragmentTitle());
        LoginTest.await(() -> list.getAdapter().getCount() > 0);
        // Both rows belong to the picked branch and YHQR-0002 comes first, so getItem(1) below is
        // YHQR-0001.
        assertEquals(List.of("YHQR-0002", "YHQR-0001"), BillListTest.numbers(list));
        assertEquals(List.of("城东分店"), BillListTest.column(list, "要货机构"));
        assertEquals("部分执行", ((Map<?, ?>) list.getAdapter().getItem(1)).get("执行状态"));
    }
}
