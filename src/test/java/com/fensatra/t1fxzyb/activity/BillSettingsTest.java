/*
 * Robolectric tests for a bill's field settings. Each test opens a new sales bill, changes its
 * settings page, then checks what the bill's own pages show afterwards. changeSettings runs the
 * whole round trip: it taps the toolbar menu item and takes the intent the bill started for a
 * result. It builds that page as a real activity, lays out its row list and lets the test toggle
 * or drag rows. Then it destroys the page and hands the bill a cancelled result. BillLoader's
 * cache and BillUtils.cachedBundle are static, so they are cleared around each test.
 */
package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import adapter.ListRecyclerAdapter;
import app.bill.BaseMarker;
import app.bill.BillBaseFragment;
import app.report.MainInputInfo;
import entry.BillShownItem;

/** Bill field settings, from the bill's menu: header fields and detail columns of one bill kind. */
@RunWith(RobolectricTestRunner.class)
public class BillSettingsTest {
    @Rule public final StubServer stub = new StubServer();

    @Before
    public void setUp() {
        // Clearing the static loader cache here means nothing loaded in an earlier test of this
        // JVM leaks into this one.
        app.util.BillLoader.clearCache();
    }

    @After
    public void tearDown() {
        app.util.BillLoader.clearCache();
        // cachedBundle is static and outlives the activity, so it is reset by hand after each
        // test.
        app.util.BillUtils.cachedBundle = null;
    }

    /**
     * Opens the settings page of menu item (1 header, 2 detail) of the bill, lets change do its
     * work on the page's rows, closes the page and hands the bill its result.
     */
    static void changeSettings(BillActivity bill, int menuItem, java.util.function.Consumer<RecyclerView> change) {
        // the bill's toolbar menu
        android.view.Menu menu = ((androidx.appcompat.widget.Toolbar) bill.findViewById(com.fensatra.lite.R.id.toolbar)).getMenu();
        // Menu items can be added after the activity is set up, so the test polls until the item
        // exists instead of tapping at once.
        LoginTest.await(() -> menu.findItem(menuItem) != null);
        menu.performIdentifierAction(menuItem, 0);
        // Robolectric only records an activity started for a result, so the test takes that
        // recorded intent and builds the settings page itself.
        ShadowActivity.IntentForResult open = LoginTest.await(() -> shadowOf(bill).getNextStartedActivityForResult());
        ActivityController<BaseFragmentActivity> page = Robolectric.buildActivity(BaseFragmentActivity.class, open.intent).setup();
        // find returns null until the list with a ListRecyclerAdapter is in the view tree, and
        // await keeps polling on null.
        RecyclerView rows = LoginTest.await(() -> find(page.get().getWindow().getDecorView()));
        // Without measure and layout the RecyclerView creates no child views, and toggle walks
        // child views. The tall 8000 px frame gives the rows room to be laid out together.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 8000);
        change.accept(rows);
        // The page is torn down first, then the bill gets RESULT_CANCELED with no data; the tests
        // still expect the bill's pages to reflect the change afterwards.
        page.pause().stop().destroy();
        shadowOf(bill).receiveResult(open.intent, android.app.Activity.RESULT_CANCELED, null);
    }

    /**
     * Depth-first search that returns the first RecyclerView backed by a ListRecyclerAdapter, or
     * null when the subtree has none.
     */
    static RecyclerView find(View view) {
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() instanceof ListRecyclerAdapter) return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the switch of the row named name. */
    static void toggle(RecyclerView rows, String name) {
        // Only rows that currently have a child view are seen, so a name not laid out ends in the
        // AssertionError below.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView swtch = rows.getChildAt(i).findViewById(com.fensatra.lite.R.id.switchBtn);
            if (swtch.getText().toString().equals(name)) {
                swtch.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Drags the row at from to to, as the drag handler does. */
    static void drag(RecyclerView rows, int from, int to) {
        ((ListRecyclerAdapter<?>) rows.getAdapter()).moveItem(from, to);
    }

    /**
     * Returns the first fragment of the bill that is an instance of kind, in the fragment
     * manager's order; it fails the test if there is none.
     */
    static <T> T page(BillActivity bill, Class<T> kind) {
        for (Fragment f : bill.getSupportFragmentManager().getFragments()) {
            if (kind.isInstance(f)) return kind.cast(f);
        }
        throw new AssertionError("no " + kind);
    }

    @Test
    public void detailColumnsSwitchedOnAndOffShowOnTheGoodsPage() {
        BillActivity bill = BillEntryTest.newBill(LoginTest.logIn(), "ywxs");
        BaseMarker goods = page(bill, BaseMarker.class);
        // Before any change the goods page shows exactly these two detail columns, in this order.
        assertEquals(Arrays.asList("库存数量", "折后金额"), Arrays.asList(goods.getTitles()));
        // Menu item 2 opens the detail-column settings; item 1 would open the header fields.
        changeSettings(bill, 2, rows -> {
            toggle(rows, "折后金额");
            toggle(rows, "规格");
            // 规格 goes after 库存数量
            drag(rows, indexOf(rows, "规格"), indexOf(rows, "库存数量"));
        });
        // 折后金额 is switched off and 规格 is switched on and placed after 库存数量, so exactly these two
        // titles remain.
        assertEquals(Arrays.asList("库存数量", "规格"), Arrays.asList(goods.getTitles()));
        // saved for the sales bill (kind 1) alone
        assertEquals(-1, app.util.PrefsHelper.getPrefs(bill, 3).getString("bill_setting_detail", "").indexOf("规格"));
    }

    /**
     * Looks in the adapter's items, not in the laid-out children, so it finds the position of a
     * row even if that row has no view.
     */
    static int indexOf(RecyclerView rows, String name) {
        List<?> items = ((ListRecyclerAdapter<?>) rows.getAdapter()).getItems();
        for (int i = 0; i < items.size(); i++) if (((MainInputInfo) items.get(i)).getName().equals(name)) return i;
        throw new AssertionError("no row " + name);
    }

    @Test
    public void headerFieldsSwitchedOffOrMovedChangeTheHeaderPage() {
        BillActivity bill = BillEntryTest.newBill(LoginTest.logIn(), "ywxs");
        BillBaseFragment<?, ?> header = page(bill, BillBaseFragment.class);
        changeSettings(bill, 1, rows -> {
            toggle(rows, "部门");
            // Dragging to position 0 puts 会员卡 first among the movable rows; the assertion below
            // shows it still lands after the leading 单据日期 and 单据编号.
            drag(rows, indexOf(rows, "会员卡"), 0);
        });
        List<String> shown = new ArrayList<>();
        for (BillShownItem item : header.getShownItemList()) shown.add(item.getTitle());
        // the number and date lead always; 会员卡 now comes first, 部门 is gone
        assertEquals(Arrays.asList("单据日期", "单据编号", "会员卡", "往来单位", "经手人", "出库仓库", "结算单位"), shown.subList(0, 7));
        // indexOf gives -1 because the switched-off field no longer appears anywhere in the header
        // list.
        assertEquals(-1, shown.indexOf("部门"));
    }
}
