/*
 * Robolectric tests for the partner screens: the list behind the "kh" tile, the picker the
 * membership search opens, the partner card and its actions, and the category drawer. openPartners
 * logs in, opens the tile and grants location with GPS on before setup. It gives a GPS fix after
 * setup, so the tests can rely on the distance sort. Tests wait for rows to load and drive taps,
 * search actions and popups. They then assert on the row data maps, on the intents started (often
 * wrapped in a system chooser), on the results returned to the caller and, after an edit, on the
 * stub server's database rows. Drawer and arrow tests advance the looper clock themselves, drawing
 * the screen or stepping frames with the choreographer paused, because the drawer slide and the
 * arrow turn only progress as time and frames advance.
 */
package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.fensatra.lite.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Map;

import views.XListView;

/** Partners (往来单位管理 tile): the list, the picker other screens open, sorting by distance, the card. */
@RunWith(RobolectricTestRunner.class)
public class CustomerManageTest {
    /**
     * Besides serving the app, stub.server.connect() lets the edit test read the partner table
     * directly.
     */
    @Rule public final StubServer stub = new StubServer();

    static Map<?, ?> row(XListView list, int index) {
        // Index 0 is the first partner: the list's header views are skipped by adding their count.
        return (Map<?, ?>) list.getItemAtPosition(list.getHeaderViewsCount() + index);
    }

    static int rows(XListView list) {
        // Data rows only; a count of 7 with one header and one footer gives 5.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The device lets the app locate it: location permission granted, GPS on. */
    static ShadowLocationManager enableLocation() {
        Context app = RuntimeEnvironment.getApplication();
        // Both fine and coarse permissions are granted on the application shadow, so a permission
        // check by either name passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager manager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return manager;
    }

    /** A GPS fix at this point, as the device's location service gives it. */
    static void fixAt(double latitude, double longitude) {
        // The fix carries a 10 m accuracy and the current time, like a fresh reading from the
        // device.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        enableLocation().simulateLocation(fix);
        // Idling the main looper runs what the location delivery posted before the caller
        // continues.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static CustomerManage openPartners() {
        NewMainActivity main = LoginTest.logIn();
        Intent intent = Tiles.open(main, "kh");
        assertEquals(CustomerManage.class.getName(), intent.getComponent().getClassName());
        // Location is enabled before setup so the screen finds GPS on as it starts, and the fix
        // comes after setup.
        enableLocation();
        CustomerManage partners = Robolectric.buildActivity(CustomerManage.class, intent).setup().get();
        fixAt(32.0101, 118.7301);
        return partners;
    }

    @Test
    public void partnerTileListsThePartnersAndTheCardShowsDetailsAndReceivables() {
        CustomerManage partners = openPartners();
        XListView list = partners.findViewById(R.id.containlist);
        // Rows load asynchronously from the stub server; five or more means the full partner list
        // has arrived.
        LoginTest.await(() -> rows(list) >= 5);
        assertEquals("红星超市", row(list, 0).get("名称"));
        // A name typed in the search box and sent lists the partners it matches.
        android.widget.AutoCompleteTextView search = partners.findViewById(R.id.search_text);
        search.setText("佳佳");
        // Calling onEditorAction with IME_ACTION_SEARCH plays the keyboard's search key, which
        // starts the search.
        search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        LoginTest.await(() -> rows(list) == 1 && "佳佳便利店".equals(row(list, 0).get("名称")));
        // An empty search brings back the full list, so the next click hits the first partner
        // again.
        search.setText("");
        search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        LoginTest.await(() -> rows(list) >= 5);
        // The position includes the header offset; no view is passed because the click listener is
        // expected to read the row by position.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        Intent card = shadowOf(partners).getNextStartedActivity();
        assertEquals(CustomerDetail.class.getName(), card.getComponent().getClassName());
        CustomerDetail detail = Robolectric.buildActivity(CustomerDetail.class, card).setup().get();
        TextView name = detail.findViewById(R.id.custname);
        LoginTest.await(() -> name.getText().length() > 0);
        assertEquals("名称:红星超市", name.getText().toString());
        assertEquals("联系人手机:13910000001", ((TextView) detail.findViewById(R.id.tel)).getText().toString());
        detail.findViewById(R.id.sales_receivables).performClick();
        Intent receivables = shadowOf(detail).getNextStartedActivity();
        assertEquals(Salesreceive.class.getName(), receivables.getComponent().getClassName());
        Salesreceive summary = Robolectric.buildActivity(Salesreceive.class, receivables).setup().get();
        TextView left = summary.findViewById(R.id.receivebalance);
        // The receivables summary fills in after a request, so the balance is awaited before the
        // received amount is checked.
        LoginTest.await(() -> left.getText().toString().contains("700"));
        assertTrue(((TextView) summary.findViewById(R.id.received)).getText().toString().startsWith("500"));
    }

    @Test
    public void pickerSortsByDistanceFromHereAndReturnsThePickedPartner() {
        NewMainActivity main = LoginTest.logIn();
        MemberShipSearch search = Robolectric.buildActivity(MemberShipSearch.class, Tiles.open(main, "vip")).setup().get();
        search.findViewById(R.id.contactlayout).performClick();
        // The contact row starts the picker for a result, marking it with the boolean extra
        // "choice".
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(search).getNextStartedActivityForResult();
        assertTrue(pick.intent.getBooleanExtra("choice", false));
        enableLocation();
        CustomerManage picker = Robolectric.buildActivity(CustomerManage.class, pick.intent).setup().get();
        fixAt(32.0101, 118.7301); // by 阳光餐饮, the farthest of the customers from 红星超市
        XListView list = picker.findViewById(R.id.containlist);
        // In pick mode the list holds three rows, not the five or more of the tile.
        LoginTest.await(() -> rows(list) == 3); // the customers alone
        assertEquals("红星超市", row(list, 0).get("名称"));
        picker.findViewById(R.id.filter).performClick();
        android.widget.PopupWindow sort = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The sort popup is the latest popup window shown; its date entry re-sorts the list by
        // distance from the fix.
        sort.getContentView().findViewById(R.id.date).performClick();
        LoginTest.await(() -> rows(list) == 3 && "阳光餐饮".equals(row(list, 0).get("名称")));
        assertEquals("佳佳便利店", row(list, 1).get("名称"));
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        // Picking a row finishes the picker with result code 1; the result is then handed to the
        // search screen as the system would.
        assertTrue(picker.isFinishing());
        assertEquals(1, shadowOf(picker).getResultCode());
        shadowOf(search).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("阳光餐饮", ((TextView) search.findViewById(R.id.business)).getText().toString());
    }

    @Test
    public void theCardEditsThePartner() throws Exception {
        // A one-element array lets cardWithActions return the action popup alongside the card.
        android.widget.PopupWindow[] actions = new android.widget.PopupWindow[1];
        CustomerDetail detail = cardWithActions(actions);
        actions[0].getContentView().findViewById(R.id.edit).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult edit =
                LoginTest.await(() -> shadowOf(detail).getNextStartedActivityForResult());
        AddOrEditCustomer form = Robolectric.buildActivity(AddOrEditCustomer.class, edit.intent).setup().get();
        assertEquals("超市", ((TextView) form.findViewById(R.id.category)).getText().toString());
        assertEquals("C001", ((TextView) form.findViewById(R.id.custno)).getText().toString());
        ((android.widget.EditText) form.findViewById(R.id.contact)).setText("刘洋");
        form.findViewById(R.id.action_view).performClick();
        // Saving ends either with the form finishing or with a toast, and the wait stops at
        // whichever shows first.
        LoginTest.await(() -> form.isFinishing() || Tiles.toast() != null);
        assertEquals("编辑成功", Tiles.toast());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(form).getResultCode());
        // The row is read straight from the stub database: the contact is the new one while the
        // code and category id stay as the form showed them.
        try (java.sql.Connection c = stub.server.connect(); java.sql.ResultSet rs = c.createStatement().executeQuery(
                "select 联系人, 编码, 类别ID from 往来单位 where 名称 = '红星超市'")) {
            assertTrue(rs.next());
            assertEquals("刘洋", rs.getString(1));
            assertEquals("C001", rs.getString(2));
            assertEquals(4, rs.getInt(3));
        }
    }

    /**
     * Taps the screen's menu button, which opens the category drawer with its slide; the slide moves as frames are
     * drawn and time passes, so this draws the screen and lets the clock run until the drawer reports open.
     */
    static android.widget.ListView openDrawer(SearchMenuActivity screen) {
        androidx.drawerlayout.widget.DrawerLayout drawer = screen.findViewById(R.id.drawerlayout);
        android.widget.ListView menu = screen.findViewById(R.id.menulist);
        screen.findViewById(R.id.menu).performClick();
        android.view.View decor = screen.getWindow().getDecorView();
        // The 1080 by 1920 bitmap only gives decor.draw a surface to draw on.
        android.graphics.Canvas canvas = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(1080, 1920, android.graphics.Bitmap.Config.ARGB_8888));
        // Each round advances the looper clock by 50 ms and draws a frame, so the slide moves
        // until the drawer reports the menu open.
        LoginTest.await(() -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            decor.draw(canvas);
            return drawer.isDrawerOpen(menu);
        });
        return menu;
    }

    /** Taps the drawer's category of this name, once the drawer lists it. */
    static void tapCategory(android.widget.ListView menu, String name) {
        // The lambda returns the position of the first entry whose data map has this name, or null
        // while the drawer has not listed it yet, so await yields that position.
        int at = LoginTest.await(() -> {
            for (int i = 0; i < menu.getCount(); i++) {
                Object data = ((app.order.TreeNode<?>) menu.getItemAtPosition(i)).getData();
                if (data instanceof Map && name.equals(((Map<?, ?>) data).get("名称"))) return i;
            }
            return null;
        });
        // The click carries a row view built by the adapter, so the item listener gets a real view
        // and the entry's id.
        menu.performItemClick(menu.getAdapter().getView(at, null, menu), at, menu.getItemIdAtPosition(at));
    }

    @Test
    public void theCategoryDrawerFiltersThePartners() {
        CustomerManage partners = openPartners();
        XListView list = partners.findViewById(R.id.containlist);
        LoginTest.await(() -> rows(list) >= 5);
        tapCategory(openDrawer(partners), "餐饮客户");
        LoginTest.await(() -> rows(list) == 1 && "阳光餐饮".equals(row(list, 0).get("名称")));
    }

    /** The names the category drawer lists, top to bottom. */
    static java.util.List<Object> categories(android.widget.ListView menu) {
        java.util.List<Object> names = new java.util.ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) {
            // Every entry must be a TreeNode whose data is a Map; any other entry makes this cast
            // fail.
            names.add(((Map<?, ?>) ((app.order.TreeNode<?>) menu.getItemAtPosition(i)).getData()).get("名称"));
        }
        return names;
    }

    /** The arrow of the drawer's category of this name, as the drawer shows it. */
    static android.view.View arrow(android.widget.ListView menu, String name) {
        // getChildAt takes an index among visible rows: a category at index 3 with first visible
        // position 1 is child 2.
        return menu.getChildAt(categories(menu).indexOf(name) - menu.getFirstVisiblePosition()).findViewById(R.id.icon);
    }

    /** Lets this much time pass a frame at a time: with the choreographer paused, each step of the clock draws one frame. */
    static void runFrames(long millis) {
        // Steps of 16 ms, rounded up, so runFrames(48) gives 3 frames and runFrames(300) gives 19.
        for (long t = 0; t < millis; t += 16) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
        }
    }

    @Test
    public void twoQuickTapsOnACategorysArrowOpenAndCloseItOnce() {
        CustomerManage partners = openPartners();
        android.widget.ListView menu = openDrawer(partners);
        LoginTest.await(() -> categories(menu).contains("供应商"));
        // Frames now come only as the clock runs, so the second tap lands while the arrow's 200 ms turn runs.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        android.view.View arrow = arrow(menu, "零售客户");
        arrow.performClick();
        // 48 ms is 3 frames, well before the arrow's turn ends, so the second tap lands mid-turn.
        runFrames(48);
        arrow.performClick();
        app.order.TreeNode<?> retail = (app.order.TreeNode<?>) menu.getItemAtPosition(categories(menu).indexOf("零售客户"));
        // The sub-category has to be loaded before the final state is checked, so the test cannot
        // pass merely because the load has not happened.
        LoginTest.await(() -> retail.getChildren() != null); // its sub-category 超市 has loaded
        runFrames(300);
        // After the two taps the category is closed again: 超市 is not listed.
        assertEquals(java.util.Arrays.asList("全部", "零售客户", "餐饮客户", "供应商"), categories(menu));
        // A third tap opens it onto 超市, listed once.
        arrow(menu, "零售客户").performClick();
        runFrames(300);
        assertEquals(java.util.Arrays.asList("全部", "零售客户", "超市", "餐饮客户", "供应商"), categories(menu));
    }

    /** The first partner's row view of the list, as the list draws it. */
    static android.view.View firstRow(CustomerManage partners) {
        XListView list = partners.findViewById(R.id.containlist);
        LoginTest.await(() -> rows(list) >= 5);
        // Asks the adapter for a new row bound to the first partner, offset past the headers,
        // rather than a row the list has laid out.
        return list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
    }

    /** The intent the app hands to the system chooser it started last. */
    static Intent chosen(CustomerManage partners) {
        Intent chooser = shadowOf(partners).getNextStartedActivity();
        // The app wraps each action in a chooser; the real intent is in EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void aRowTextsThePartnersMobile() {
        CustomerManage partners = openPartners();
        firstRow(partners).findViewById(R.id.mms).performClick();
        Intent sms = chosen(partners);
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("smsto:13910000001", sms.getData().toString());
    }

    @Test
    public void aRowDialsTheNumberPickedInItsPopup() {
        CustomerManage partners = openPartners();
        firstRow(partners).findViewById(R.id.tell).performClick();
        android.widget.PopupWindow numbers = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Tapping the phone entry dials it; afterwards the popup must no longer be showing.
        numbers.getContentView().findViewById(R.id.tel_layout).performClick();
        Intent dial = chosen(partners);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13910000001", dial.getData().toString());
        assertTrue(!numbers.isShowing());
    }

    @Test
    public void aRowSharesThePartnersContact() {
        CustomerManage partners = openPartners();
        firstRow(partners).findViewById(R.id.share).performClick();
        Intent share = chosen(partners);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The message given on failure is the shared text itself, so a mismatch shows what was
        // sent.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).startsWith("名称:红星超市\n姓名:"));
    }

    /** The card of the first partner (红星超市, a customer) with its action popup open. */
    static CustomerDetail cardWithActions(android.widget.PopupWindow[] actions) {
        CustomerManage partners = openPartners();
        XListView list = partners.findViewById(R.id.containlist);
        LoginTest.await(() -> rows(list) >= 5);
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        // The card comes from the list's first row, and its contact field is awaited before the
        // action button is tapped.
        CustomerDetail detail = Robolectric.buildActivity(CustomerDetail.class, shadowOf(partners).getNextStartedActivity())
                .setup().get();
        TextView contact = detail.findViewById(R.id.contact);
        LoginTest.await(() -> contact.getText().length() > 0);
        detail.findViewById(R.id.action_view).performClick();
        // The action popup is the latest popup window shown, handed back through the array.
        actions[0] = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return detail;
    }

    @Test
    public void theCardOpensTheCustomersSalesOrders() {
        android.widget.PopupWindow[] actions = new android.widget.PopupWindow[1];
        CustomerDetail detail = cardWithActions(actions);
        actions[0].getContentView().findViewById(R.id.relete).performClick();
        Intent orders = shadowOf(detail).getNextStartedActivity();
        // Sales orders open in a generic activity that hosts the fragment named by the className
        // extra, filtered by partner id 1 and order type 6.
        assertEquals(BaseFragmentActivity.class.getName(), orders.getComponent().getClassName());
        assertEquals(app.report.SalesOrderFragment.class.getCanonicalName(), orders.getStringExtra("className"));
        assertEquals(1, orders.getIntExtra("partnerid", 0));
        assertEquals(6, orders.getIntExtra("ordertypeid", 0));
        assertEquals("销售订单", orders.getStringExtra("ordertypename"));
    }

    @Test
    public void theCardHandsANewSalesOrderForTheCustomerToBillEntry() {
        android.widget.PopupWindow[] actions = new android.widget.PopupWindow[1];
        CustomerDetail detail = cardWithActions(actions);
        actions[0].getContentView().findViewById(R.id.neworder).performClick();
        // Starting bill entry is awaited rather than read at once.
        Intent bill = LoginTest.await(() -> shadowOf(detail).getNextStartedActivity());
        assertEquals(BillActivity.class.getName(), bill.getComponent().getClassName());
        assertEquals(6, bill.getIntExtra("ordertypeid", 0));
        assertEquals("销售订单", bill.getStringExtra("ordertypename"));
        assertTrue(bill.getBooleanExtra("fromPartner", false));
        assertEquals("红星超市", bill.getStringExtra("名称"));
    }
}
