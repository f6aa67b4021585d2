/*
 * Tests a new bill made from its home tile: a header filled from the user's stored defaults and
 * numbered by the server, goods picked into a line, a posting with its stock and receivable
 * effects, discount decimal places, and the refusal of an empty bill. setUp stores the defaults
 * before every test. newBill finds the home page, taps the new-bill tile of a module key, builds
 * the BillActivity from the intent it starts, and waits until the bill has a number. useDefaults,
 * newBill and toast are static, and the other bill tests reuse them.
 */
package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.fensatra.lite.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import adapter.TabPagerAdapter;
import app.bill.BillData;
import app.report.HomeFragment;
import app.util.BillUtils;
import app.util.PrefsHelper;
import entry.ShowItemKeys;

/** A new bill from its home tile: BillLoader.startBill (Calls 78, 95, 99), the header (Call 96), the goods picker (Call 12). */
@RunWith(RobolectricTestRunner.class)
public class BillEntryTest {
    @Rule public final StubServer stub = new StubServer();

    @Before
    public void setUp() {
        // Defaults must be stored before login and before the bill screen reads them.
        useDefaults();
    }

    /** The user's bill defaults (DefultOrderSet): handler, department, customer and warehouse. */
    static void useDefaults() {
        // commit() writes synchronously, so the values are in place before the next line runs. The
        // ids must match stub rows; the tests read them back as partner 1, staff 1, department 2
        // and out warehouse 1.
        PrefsHelper.getPrefs(RuntimeEnvironment.getApplication()).edit().putString("defultset",
                "{handin:'王明',handinid:1,depart:'销售部',departid:2,customer:'红星超市',customerid:1,outstore:'主仓库',"
                        + "outstoreid:1,phone:'',tel:'',customeradd:'',customercode:'C001',purchaseadd:'',purchasecode:'',"
                        + "out_hw:'0',in_hw:'0'}").commit();
    }

    /** Taps the home tile that makes a new bill of this module key and returns the bill screen it opens. */
    static BillActivity newBill(NewMainActivity main, String key) {
        ViewPager2 pager = main.findViewById(R.id.view_pager);
        // The adapter's fragments are searched by exact class; if several match, the last one
        // wins.
        HomeFragment home = null;
        for (Object f : ((TabPagerAdapter) pager.getAdapter()).getFragments()) {
            if (f.getClass() == HomeFragment.class) home = (HomeFragment) f;
        }
        // The result is copied into an effectively final variable for the lambdas below. If no
        // home page exists it stays null and the wait throws.
        HomeFragment page = home;
        LoginTest.await(() -> page.isResumed() && !page.getItems().isEmpty());
        // The tile's position is looked up inside the tap, once the list has its items.
        Tiles.tap(page.getView().findViewById(R.id.recyclerView), () -> newBillTile(page, key));
        // screens opened before may start theirs late: take the bill screen's intent
        Intent intent = LoginTest.await(() -> {
            Intent next = shadowOf(main).getNextStartedActivity();
            // Because && binds tighter than ||, null (nothing started yet) is returned as-is and
            // the wait goes on. A BillActivity intent ends the wait; any other intent is logged,
            // dropped, and the loop keeps polling.
            if (next == null || next.getComponent() != null && next.getComponent().getClassName().equals(BillActivity.class.getName())) {
                return next;
            }
            System.err.println("newBill skips " + next + " " + next.getExtras());
            return null;
        });
        BillActivity bill = Robolectric.buildActivity(BillActivity.class, intent).setup().get();
        BillData data = bill.getPresenter().getBillData();
        // the presenter has run: the header is filled and the server has numbered the bill
        LoginTest.await(() -> !data.getBundle().getString("orderno", "").isEmpty());
        return bill;
    }

    private static int newBillTile(HomeFragment page, String key) {
        // Scans every item and keeps the last one whose model key matches and whose type is
        // NEW_ORDER. It returns -1 when no tile matches.
        int position = -1;
        for (int i = 0; i < page.getItems().size(); i++) {
            ShowItemKeys item = (ShowItemKeys) page.getItems().get(i);
            if (key.equals(item.getModelKey()) && item.getType() == ShowItemKeys.NEW_ORDER) position = i;
        }
        return position;
    }

    /** The text of the app's last toast (DialogUtils shows its own view). */
    static String toast() {
        android.widget.Toast t = ShadowToast.getLatestToast();
        // Reads the text through the toast's custom view. It returns null when no toast has been
        // shown, and would throw for a toast without that view.
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.textView)).getText().toString();
    }

    @Test
    public void newSalesBillFromItsTileIsDatedNumberedAndFilledWithTheUserDefaults() {
        // The "ywxs" tile opens a sales bill, order type 1.
        BillActivity bill = newBill(LoginTest.logIn(), "ywxs");
        BillData data = bill.getPresenter().getBillData();
        assertEquals(1, data.getOrdertypeid());
        assertEquals("销售单", ((TextView) bill.findViewById(R.id.title)).getText().toString());
        // The number is "XS-" followed by exactly four digits.
        assertTrue(data.getOrderno(), data.getOrderno().matches("XS-\\d{4}"));
        // The bill date is the server's date, formatted the way BillUtils formats dates.
        assertEquals(BillUtils.dateFormat.format(BaseApplication.getServerDate()), data.getOrderdate());
        assertEquals(1, data.getPartnerid());
        assertEquals("红星超市", data.getPartner());
        assertEquals(1, data.getStaffid());
        assertEquals(2, data.getDepartid());
        assertEquals(1, data.getOutstockid());
    }

    @Test
    public void defaultsNamingACustomerWithoutItsIdStillOpenTheBill() {
        // DefultOrderSet drops "customerid" (and "customercode") when the picked customer came without them
        PrefsHelper.getPrefs(RuntimeEnvironment.getApplication()).edit().putString("defultset",
                "{handin:'王明',handinid:1,depart:'销售部',departid:2,customer:'红星超市',outstore:'主仓库',"
                        + "outstoreid:1,phone:'',tel:'',customeradd:'',purchaseadd:'',purchasecode:'',out_hw:'0',in_hw:'0'}").commit();
        BillActivity bill = newBill(LoginTest.logIn(), "ywxs");
        BillData data = bill.getPresenter().getBillData();
        assertEquals(1, data.getOrdertypeid());
        assertTrue(data.getOrderno(), data.getOrderno().matches("XS-\\d{4}"));
        // Without a customer id the partner name stays empty, yet the handler and warehouse from
        // the same defaults are still applied.
        assertEquals("", data.getPartner());
        assertEquals(1, data.getStaffid());
        assertEquals(1, data.getOutstockid());
    }

    @Test
    public void goodsPickedInTheGoodsListBecomeALineOfTheBill() throws Exception {
        BillActivity bill = newBill(LoginTest.logIn(), "ywxs");
        // The add button starts the goods picker for a result.
        bill.findViewById(R.id.singleadd).performClick();
        ShadowActivity.IntentForResult pick = LoginTest.await(() -> shadowOf(bill).getNextStartedActivityForResult());
        GoodsSelectListActivity goods = Robolectric.buildActivity(GoodsSelectListActivity.class, pick.intent).setup().get();
        LoginTest.await(() -> goods.listAdapter.getCount() > 0);
        goods.onListItemClick(0);
        // The picker finishes with result code 12, which is handed back to the bill as if the
        // picker had returned.
        assertEquals(12, shadowOf(goods).getResultCode());
        shadowOf(bill).receiveResult(pick.intent, 12, shadowOf(goods).getResultIntent());
        LoginTest.await(() -> !bill.getPresenter().getBillData().getList1().isEmpty());
        Map<?, ?> line = (Map<?, ?>) bill.getPresenter().getBillData().getList1().get(0);
        assertEquals("可口可乐", line.get("名称"));
        // The line is a Map and a BillItem at once; goods id 1 is the first goods the picker
        // lists.
        assertEquals(1, ((app.bill.BillItem) line).get商品ID());
        TextView count = bill.findViewById(R.id.countNum);
        LoginTest.await(() -> count.getText().toString().equals("条目数量:1"));
    }

    @Test
    public void postedSalesBillIsStoredByTheServerWithStockAndReceivableApplied() throws Exception {
        NewMainActivity main = LoginTest.logIn();
        BillActivity bill = newBill(main, "ywxs");
        bill.findViewById(R.id.singleadd).performClick();
        ShadowActivity.IntentForResult pick = LoginTest.await(() -> shadowOf(bill).getNextStartedActivityForResult());
        GoodsSelectListActivity goods = Robolectric.buildActivity(GoodsSelectListActivity.class, pick.intent).setup().get();
        LoginTest.await(() -> goods.listAdapter.getCount() > 0);
        goods.onListItemClick(0);
        shadowOf(bill).receiveResult(pick.intent, 12, shadowOf(goods).getResultIntent());
        BillData data = bill.getPresenter().getBillData();
        LoginTest.await(() -> !data.getList1().isEmpty());
        app.bill.BillItem line = (app.bill.BillItem) data.getList1().get(0);
        // the quantity, price and discount typed into the line
        line.set数量(3);
        line.set单价(2.5);
        line.set折扣(100);
        // Settlement and submit are set on the data before the direct call, and the server replies
        // that the bill is posted.
        data.setSettleid(1);
        data.setSubmit(true);
        java.math.BigDecimal[] before = stockAndReceivable();
        Object[] reply = new Object[1];
        // Posts through the network API directly, not through the screen's save button, under the
        // user id and book name path.
        app.network.NetApiHolder.netApis.postBillData(BaseApplication.getUID() + "/" + BaseApplication.getBookName(),
                new app.network.ApiRequest(data.getBundle())).subscribe(main.getLifecycle(), r -> reply[0] = r, e -> reply[0] = e);
        // The reply holds either the JSON answer or the error; the wait ends on whichever comes
        // first. An error then fails on the cast below.
        LoginTest.await(() -> reply[0]);
        com.google.gson.JsonObject answer = (com.google.gson.JsonObject) reply[0];
        int billId = answer.get("BillID").getAsInt();
        assertEquals("单据已过账：" + data.getOrderno(), answer.get("Result").getAsString());
        try (java.sql.Connection c = stub.server.connect(); java.sql.Statement st = c.createStatement()) {
            // The bill id comes from the server's reply as an int.
            java.sql.ResultSet rs = st.executeQuery("select b.单据编号, b.单据类型ID, b.往来单位ID, b.金额, b.单据状态, d.商品ID, d.数量,"
                    + " d.单位 from 单据 b join 单据明细 d on d.单据ID = b.id where b.id = " + billId);
            assertTrue(rs.next());
            assertEquals(data.getOrderno(), rs.getString(1));
            assertEquals(1, rs.getInt(2));
            assertEquals(1, rs.getInt(3));
            assertEquals(0, new java.math.BigDecimal("7.5").compareTo(rs.getBigDecimal(4)));
            assertEquals(1, rs.getInt(5));
            assertEquals(1, rs.getInt(6));
            assertEquals(0, new java.math.BigDecimal(3).compareTo(rs.getBigDecimal(7)));
            assertEquals("罐", rs.getString(8));
        }
        // posted: three cans leave the main warehouse and the customer owes 7.50 more
        java.math.BigDecimal[] after = stockAndReceivable();
        // Stock falls by the 3 cans and the receivable rises by 7.50.
        assertEquals(0, before[0].subtract(new java.math.BigDecimal(3)).compareTo(after[0]));
        assertEquals(0, before[1].add(new java.math.BigDecimal("7.5")).compareTo(after[1]));
    }

    /** The stock of goods 1 in the main warehouse and the receivable of customer 1, in the stub. */
    private java.math.BigDecimal[] stockAndReceivable() throws java.sql.SQLException {
        try (java.sql.Connection c = stub.server.connect(); java.sql.Statement st = c.createStatement()) {
            // A select made only of scalar subqueries always yields one row, so next() is not
            // checked. A missing stock or partner row comes back as null and would fail the
            // arithmetic in the caller.
            java.sql.ResultSet rs = st.executeQuery("select (select 数量 from 库存 where 仓库ID = 1 and 商品ID = 1 and 批号 = ''),"
                    + " (select 应收余额 from 往来单位 where id = 1)");
            rs.next();
            return new java.math.BigDecimal[] {rs.getBigDecimal(1), rs.getBigDecimal(2)};
        }
    }

    @Test
    public void aDiscountTypedIntoALineKeepsThePlacesOfTheDiscountRowOfTheDecimalPlaces() throws Exception {
        // 折扣, the third row of 小数位数 (Call 78), takes three places; the sixth (合计金额) keeps two
        try (java.sql.Connection c = stub.server.connect(); java.sql.Statement st = c.createStatement()) {
            // Row 3 of the decimal-places table is the discount row; it now asks for three places.
            st.executeUpdate("update 小数位数 set 小数位数 = 3 where 序号 = 3");
        }
        // Makes the discount column visible in the sales bill's rows.
        PrefsHelper.getPrefs(RuntimeEnvironment.getApplication(), 1).edit().putString("bill_setting_detail", "[\"折扣\",true]").commit();
        // discountScale is static, so it is saved here and restored in finally so that later tests
        // see the earlier value.
        int discountScale = BillUtils.discountScale;
        try {
            BillActivity bill = BillGoodsTest.billWithOneLine("ywxs");
            app.bill.BillItem line = (app.bill.BillItem) bill.getPresenter().getBillData().getList1().get(0);
            LoginTest.await(() -> line.get单价() > 0);
            android.view.View row = BillGoodsTest.row(BillGoodsTest.goodsPage(bill), 0);
            // Typing 95.555 and leaving the field keeps all three places, both on screen and in
            // the line.
            BillGoodsTest.type((android.widget.EditText) BillGoodsTest.columnView(row, "折扣:"), "95.555");
            assertEquals("95.555", BillGoodsTest.column(row, "折扣:"));
            assertEquals(95.555, line.get折扣(), 1e-9);
        } finally {
            BillUtils.discountScale = discountScale;
        }
    }

    @Test
    public void aBillWithoutGoodsIsRefusedWithTheAppsMessage() {
        BillActivity bill = newBill(LoginTest.logIn(), "ywxs");
        // Saving a bill with no lines only shows the app's toast.
        bill.findViewById(R.id.action_view).performClick();
        LoginTest.await(() -> toast() != null);
        assertEquals("请先选择商品!", toast());
    }
}
