/*
 * Drives the sales inspection screen ActivityVerification and the split inspection list under
 * Robolectric, with the StubServer rule as backend. The static helpers reach each screen as a user
 * would, through the 单据 tab tiles, the search button and row icons or row clicks. They then feed
 * codes through the hardware scanner broadcast, wait for inspected quantities and submit through
 * the action bar's mode list. Each test checks the rows stored on the server through
 * stub.server.query, or the intent, result or print bundle the screen produced. ModeFlags is
 * switched to 1 in setUp and back to 16 in tearDown, and the bill caches are cleared around every
 * test.
 */
package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fensatra.lite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import adapter.VerificationAdapter;
import app.bill.BillItem;
import app.report.MainScreen;
import app.report.OrderCategoryFragment;
import app.report.OrderInspectFragment;
import app.report.PickListFragment;
import app.util.AppUtils;
import app.util.BillUtils;
import app.util.ModeFlags;

/**
 * Sales inspection from the 单据 tab: the 销售验货单 tile lists the sales drafts, one is inspected by scanning and submitted
 * (saved, finished with an imported split inspection, split off as a 分量验货单, or posted as a sales bill) or printed; the 分量验货单 tile lists the
 * split inspections, opens one on its lines and deletes one.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityVerificationTest {
    @Rule public final StubServer stub = new StubServer();

    @Before
    public void setUp() {
        // The inspection tiles belong to the editions 1 and 2: the lite edition (16, ModeFlags' own default) hides them.
        ModeFlags.setMode(1);
        // Cleared at start so cachedBundle assertions see only what this test's print step stored.
        BillUtils.cachedBundle = null;
    }

    @After
    public void tearDown() {
        // Put back after each test so later test classes run under the default mode.
        ModeFlags.setMode(16);
        BillUtils.cachedBundle = null;
        app.util.BillLoader.clearCache();
    }

    /** Taps a tile of the 单据 tab (销售验货单 xsdyh, 分量验货单 flyhd) and opens the page it names. */
    static ActivityController<BaseFragmentActivity> openTile(NewMainActivity main, String key) {
        // MainScreen.tap returns the intent the tile starts. When that is null, the assertion
        // message is the latest toast, which shows why nothing opened.
        Intent intent = MainScreen.tap(main, MainScreen.page(main, OrderCategoryFragment.class), 1, key);
        assertNotNull(MainScreen.toast(), intent);
        // setup() drives the host built from the tile's intent to resumed, so its search button
        // and page are ready.
        return Robolectric.buildActivity(BaseFragmentActivity.class, intent).setup();
    }

    /** Opens the inspection of a sales draft the way the user does: tile, 查询, the check icon of its row. */
    static ActivityVerification openInspection(String billNo) {
        NewMainActivity main = LoginTest.logIn();
        ActivityController<BaseFragmentActivity> hostController = openTile(main, "xsdyh");
        BaseFragmentActivity host = hostController.get();
        // The previous screen is paused and stopped before the next one is built, following the
        // lifecycle order of an activity going to the back.
        LoginTest.mainScreen.pause().stop();
        host.findViewById(R.id.search).performClick();
        OrderInspectFragment list = page(host, OrderInspectFragment.class);
        ListView rows = list.requireView().findViewById(R.id.containlist);
        // The row is matched on its 单据编号 value, and the draft must still show 未验货 before
        // inspection starts.
        View row = awaitRow(rows, "单据编号", billNo);
        assertEquals("未验货", ((TextView) row.findViewById(R.id.orderstat)).getText().toString());
        // The row's imageView starts ActivityVerification, and that intent is read from the host's
        // next started activity.
        row.findViewById(R.id.imageView).performClick();
        Intent intent = LoginTest.await(() -> shadowOf(host).getNextStartedActivity());
        // The list host is paused and stopped here, before the inspection screen is built.
        hostController.pause().stop();
        ActivityVerification screen = Robolectric.buildActivity(ActivityVerification.class, intent).setup().get();
        TextView stock = screen.findViewById(R.id.stockname);
        // The stock name showing 主仓库 marks the order as loaded, so callers can count rows and scan
        // right away.
        LoginTest.await(() -> stock.getText().toString().contains("主仓库"));
        return screen;
    }

    /** The page of this class the host shows, once resumed. */
    static <T extends Fragment> T page(BaseFragmentActivity host, Class<T> type) {
        // Only a resumed fragment of the type counts, so a page still being added or already
        // replaced is skipped. The first match is returned, and null means keep waiting.
        return LoginTest.await(() -> {
            for (Fragment f : host.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.isResumed()) return type.cast(f);
            }
            return null;
        });
    }

    /** Waits for the list row whose column has this value and returns its position. */
    static int awaitPosition(ListView rows, String column, String value) {
        return LoginTest.await(() -> {
            // Positions start after the header views because the adapter's positions include them;
            // with one header, the first data row is position 1. Only Map items are compared, so
            // other header or footer items never match.
            for (int i = rows.getHeaderViewsCount(); i < rows.getAdapter().getCount(); i++) {
                Object row = rows.getAdapter().getItem(i);
                if (row instanceof Map && value.equals(((Map<?, ?>) row).get(column))) return i;
            }
            return null;
        });
    }

    /** Waits for the list row whose column has this value and returns its view. */
    static View awaitRow(ListView rows, String column, String value) {
        // getView is called without a recycled view, so it builds the row for that position fresh,
        // and its clickable children can be used even though the row is not laid out on screen.
        return rows.getAdapter().getView(awaitPosition(rows, column, value), null, rows);
    }

    static VerificationAdapter goods(ActivityVerification screen) {
        // The goods list is a RecyclerView whose VerificationAdapter holds the BillItem rows.
        return (VerificationAdapter) ((RecyclerView) screen.findViewById(R.id.listView)).getAdapter();
    }

    /** The row of a goods on the screen. */
    static BillItem row(ActivityVerification screen, String goodsId) {
        // The rows are compared on 商品ID, and null is returned when no row has this goods ID.
        for (Object o : goods(screen).getItems()) {
            if (goodsId.equals(((BillItem) o).get("商品ID"))) return (BillItem) o;
        }
        return null;
    }

    /** A code from the hardware scanner (its broadcast), as the scanner of a PDA sends it. */
    static void scan(ActivityVerification screen, String code) {
        // The SCANRESULT action with a value extra is the form the screen receives, and idling the
        // main looper delivers it before this returns.
        screen.sendBroadcast(new Intent("android.intent.action.SCANRESULT").putExtra("value", code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the inspected quantity of a goods reaches this number. */
    static void awaitInspected(ActivityVerification screen, String goodsId, int quantity) {
        // compareTo and not equals, because BigDecimal.equals also compares scale: 2.00 and 2 are
        // equal by compareTo but not by equals.
        LoginTest.await(() -> AppUtils.toBigDecimal(row(screen, goodsId).get("验货数量")).compareTo(BigDecimal.valueOf(quantity)) == 0);
    }

    /** Taps the submit button of the action bar and picks a submit mode of the yh_submit list. */
    static void submit(ActivityVerification screen, int mode) {
        // mode is the position of the item in the mode list. Across these tests, 0 saves, 1
        // finishes with an imported split inspection, 2 posts a sales bill and 3 splits off a
        // 分量验货单.
        screen.getSupportActionBar().getCustomView().findViewById(R.id.action_view).performClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // The item is clicked first and the positive button pressed after it, in that order.
        choice.getListView().performItemClick(null, mode, mode);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void anOrderOfTwoGoodsIsInspectedByScanningBothCodesThenSubmitted() throws Exception {
        ActivityVerification screen = openInspection("XS-1401");
        // The draft XS-1401 opens with two goods rows, with goods IDs 1 and 2 below.
        assertEquals(2, goods(screen).getItemCount());
        // Scanning this code twice takes goods 1 from 1 to 2. Each wait lets the count settle
        // before the next scan.
        scan(screen, "6928804011142");
        awaitInspected(screen, "1", 1);
        scan(screen, "6928804011142");
        awaitInspected(screen, "1", 2);
        scan(screen, "6921168509256");
        awaitInspected(screen, "2", 1);
        // The summary total is 2 + 1 = 3 across both rows.
        assertTrue(((TextView) screen.findViewById(R.id.yanhuonum)).getText().toString().startsWith("验货总数:3"));

        // Mode 0 saves and returns to the inspection list, named by the className extra.
        submit(screen, 0);
        Intent list = LoginTest.await(() -> shadowOf(screen).getNextStartedActivity());
        assertEquals(OrderInspectFragment.class.getCanonicalName(), list.getStringExtra("className"));
        List<List<String>> lines = stub.server.query("select 行号, 验货数量 from 验货明细 where 单据ID = 1401 order by 行号",
                List.of(), "华盛商贸").data();
        assertEquals(List.of(List.of("1", "2"), List.of("2", "1")), lines);
        assertEquals("1", stub.server.query("select 状态 from 单据验货 where 单据ID = 1401", List.of(), "华盛商贸").data().get(0).get(0));
    }

    @Test
    public void anInspectedOrderIsPostedAsASalesBillWithoutTheGoodsLeftOut() throws Exception {
        ActivityVerification screen = openInspection("XS-1401");
        scan(screen, "6928804011142");
        awaitInspected(screen, "1", 1);
        scan(screen, "6928804011142");
        awaitInspected(screen, "1", 2);
        // Only goods 1 is inspected, so goods 2 stays at zero when posting with mode 2.
        submit(screen, 2);
        // the bottle was not inspected: taken off the bill, it is posted without it
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // The zero-quantity prompt is a second dialog, so the wait skips the mode choice dialog
        // and takes the next one that is showing.
        AlertDialog drop = LoginTest.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog d && d != choice
                && d.isShowing() ? d : null);
        assertTrue(((TextView) drop.findViewById(android.R.id.message)).getText().toString().contains("验货数量为零"));
        drop.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent list = LoginTest.await(() -> shadowOf(screen).getNextStartedActivity());
        assertEquals(OrderInspectFragment.class.getCanonicalName(), list.getStringExtra("className"));
        // Posting sets 单据状态 to 1 and keeps only goods 1, quantity 2, among the bill's lines.
        assertEquals("1", stub.server.query("select 单据状态 from 单据 where id = 1401", List.of(), "").data().get(0).get(0));
        assertEquals(List.of(List.of("1", "2")), stub.server.query("select 商品ID, cast(数量 as int) from 单据明细 where 单据ID = 1401",
                List.of(), "").data());
        // Stock of warehouse 1 with an empty batch is then 118 for goods 1 and 600 for goods 2,
        // read in 商品ID order.
        assertEquals(List.of(List.of("118"), List.of("600")), stub.server.query("select cast(数量 as int) from 库存 where 仓库ID = 1"
                + " and 商品ID in (1, 2) and 批号 = '' order by 商品ID", List.of(), "").data());
    }

    @Test
    public void aSplitSaleKeepsTheInspectedPartAsASplitInspectionBill() throws Exception {
        ActivityVerification screen = openInspection("XS-1401");
        scan(screen, "6928804011142");
        awaitInspected(screen, "1", 1);
        // With one unit of goods 1 inspected, mode 3 splits that part off.
        submit(screen, 3);
        // The split mode goes on to the split inspection list instead of the inspection list.
        Intent next = LoginTest.await(() -> shadowOf(screen).getNextStartedActivity());
        assertEquals(PickListFragment.class.getCanonicalName(), next.getStringExtra("className"));
        // The split inspection with id 1 (FLYH-0001, used by the other tests) is excluded, so only
        // the new bill is counted.
        List<List<String>> saved = stub.server.query("select f.单据编号, d.原单行号, d.验货数量 from 分量验货单 f join 分量验货明细 d"
                + " on d.验货单ID = f.id where f.原单ID = 1401 and f.id > 1", List.of(), "").data();
        assertEquals(1, saved.size());
        assertEquals(List.of("1", "1"), saved.get(0).subList(1, 3));
        BaseFragmentActivity host = Robolectric.buildActivity(BaseFragmentActivity.class, next).setup().get();
        ListView rows = page(host, PickListFragment.class).requireView().findViewById(R.id.containlist);
        View row = awaitRow(rows, "BillSN", saved.get(0).get(0));
        // The row shows the source bill number with its ID in brackets.
        assertEquals("XS-1401(1401)", ((TextView) row.findViewById(R.id.no)).getText().toString());
    }

    @Test
    public void theSplitInspectionListDeletesABill() throws Exception {
        NewMainActivity main = LoginTest.logIn();
        BaseFragmentActivity host = openTile(main, "flyhd").get();
        host.findViewById(R.id.search).performClick();
        ListView rows = page(host, PickListFragment.class).requireView().findViewById(R.id.containlist);
        // On this list the row's imageView deletes, and its confirmation dialog is accepted next.
        awaitRow(rows, "BillSN", "FLYH-0001").findViewById(R.id.imageView).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Tiles.toast gives the latest toast text, and the wait ends on the success message.
        LoginTest.await(() -> "删除成功".equals(Tiles.toast()));
        assertTrue(stub.server.query("select id from 分量验货单 where id = 1", List.of(), "").data().isEmpty());
        // Once the headers and footers are subtracted, no data rows are left after the delete.
        assertEquals(0, rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());
    }

    @Test
    public void anImportedSplitInspectionAddsItsCountAndIsTakenIn() throws Exception {
        ActivityVerification screen = openInspection("XS-1401");
        // importComp opens the split inspection list to pick a bill for the result.
        screen.findViewById(R.id.importComp).performClick();
        Intent pick = LoginTest.await(() -> shadowOf(screen).getNextStartedActivity());
        BaseFragmentActivity host = Robolectric.buildActivity(BaseFragmentActivity.class, pick).setup().get();
        ListView rows = page(host, PickListFragment.class).requireView().findViewById(R.id.containlist);
        awaitRow(rows, "BillSN", "FLYH-0001");
        // The host's action_view sets the result, and the test checks result code 123.
        host.findViewById(R.id.action_view).performClick();
        assertEquals(123, shadowOf(host).getResultCode());
        // The result is not routed between these separately built activities, so receiveResult
        // hands it to the screen.
        shadowOf(screen).receiveResult(pick, 123, shadowOf(host).getResultIntent());
        awaitInspected(screen, "1", 1);  // the can the split inspection counted
        scan(screen, "6928804011142");
        awaitInspected(screen, "1", 2);
        scan(screen, "6921168509256");
        awaitInspected(screen, "2", 1);

        // Mode 1 finishes with the import: the 单据验货 status becomes 2, and split inspection 1
        // records 1401 as its 引入单据ID.
        submit(screen, 1);
        Intent list = LoginTest.await(() -> shadowOf(screen).getNextStartedActivity());
        assertEquals(OrderInspectFragment.class.getCanonicalName(), list.getStringExtra("className"));
        assertEquals("2", stub.server.query("select 状态 from 单据验货 where 单据ID = 1401", List.of(), "").data().get(0).get(0));
        assertEquals("1401", stub.server.query("select 引入单据ID from 分量验货单 where id = 1", List.of(), "").data().get(0).get(0));
    }

    @Test
    public void printingWithoutADefaultPrinterOpensThePrinterChoiceWithTheInspection() {
        ActivityVerification screen = openInspection("XS-1401");
        scan(screen, "6921168509256");
        awaitInspected(screen, "2", 1);
        // No default_print is stored in this class, so printing goes to the printer choice in
        // BluetoothMain.
        screen.findViewById(R.id.print).performClick();
        Intent printers = LoginTest.await(() -> shadowOf(screen).getNextStartedActivity());
        assertEquals(BluetoothMain.class.getName(), printers.getComponent().getClassName());
        // The print data waits in cachedBundle: model key xsdyh, isYh set, and list1 holding both
        // goods rows although only goods 2 was scanned.
        assertEquals("xsdyh", BillUtils.cachedBundle.getString("modelKey"));
        assertTrue(BillUtils.cachedBundle.getBoolean("isYh"));
        List<?> printed = ((app.util.ListParcelable) BillUtils.cachedBundle.getParcelable("list1")).getList();
        assertEquals(2, printed.size());
    }

    @Test
    public void aSplitInspectionOfTheListOpensOnItsLinesAndIsSavedAgain() throws Exception {
        NewMainActivity main = LoginTest.logIn();
        ActivityController<BaseFragmentActivity> hostController = openTile(main, "flyhd");
        BaseFragmentActivity host = hostController.get();
        LoginTest.mainScreen.pause().stop();
        host.findViewById(R.id.search).performClick();
        ListView rows = page(host, PickListFragment.class).requireView().findViewById(R.id.containlist);
        int at = awaitPosition(rows, "BillSN", "FLYH-0001");
        // Clicking the row itself, not its icon, opens the split inspection in
        // ActivityVerification.
        rows.performItemClick(rows.getAdapter().getView(at, null, rows), at, at);
        Intent intent = LoginTest.await(() -> shadowOf(host).getNextStartedActivity());
        hostController.pause().stop();
        ActivityVerification screen = Robolectric.buildActivity(ActivityVerification.class, intent).setup().get();
        TextView stock = screen.findViewById(R.id.stockname);
        LoginTest.await(() -> stock.getText().toString().contains("主仓库"));
        // Only its one line loads, already at the quantity 1 it was saved with.
        assertEquals(1, goods(screen).getItemCount());
        awaitInspected(screen, "1", 1);
        scan(screen, "6928804011142");
        awaitInspected(screen, "1", 2);

        // a split inspection is saved again as one: no choice of mode
        screen.getSupportActionBar().getCustomView().findViewById(R.id.action_view).performClick();
        // The screen finishes with RESULT_OK instead of showing the mode list.
        LoginTest.await(screen::isFinishing);
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(List.of(List.of("FLYH-0001", "1", "2")), stub.server.query("select f.单据编号, d.原单行号, d.验货数量 from"
                + " 分量验货单 f join 分量验货明细 d on d.验货单ID = f.id where f.id = 1", List.of(), "").data());
    }
}
