/*
 * Tests that editing or copying a bill from its audit detail screen opens the bill entry screen
 * with the bill's lines, and that saving from there writes the expected rows into the stub
 * server's database. Most tests open a detail screen through BillDetailTest helpers and wait for
 * its bill data. They then fire the edit or copy action, take the new screen from billEntry, and
 * check either the presenter's BillData or the database through number. The StubServer rule
 * answers the app's calls and owns the database. setUp and tearDown reset static caches so one
 * test's loaded bill cannot carry over into the next. The last three tests cover a restricted
 * user's refusal, price masking, and a branch receipt posted into its account.
 */
package com.fensatra.t1fxzyb.activity;

import static com.fensatra.t1fxzyb.activity.BillDetailTest.awaitBillData;
import static com.fensatra.t1fxzyb.activity.BillDetailTest.openAuditedBill;
import static com.fensatra.t1fxzyb.activity.BillDetailTest.texts;
import static com.fensatra.t1fxzyb.activity.BillDetailTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.fensatra.lite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import app.bill.BillData;
import entry.ShowItemKeys;

/** Edit and copy of a bill from its detail page: bill entry opens with the bill's lines. */
@RunWith(RobolectricTestRunner.class)
public class BillEditTest {
    /**
     * A rule gives each test its own stub server; the tests reach its database through
     * stub.server.connect().
     */
    @Rule public final StubServer stub = new StubServer();

    @Before
    public void setUp() {
        // BillLoader keeps a static cache, so it is cleared on both sides of every test rather
        // than only once.
        app.util.BillLoader.clearCache();
        BillDetailTest.clearFileProviderRoots();
    }

    @After
    public void tearDown() {
        app.util.BillLoader.clearCache();
        // The static cached bundle is dropped after each test so the next bill does not start from
        // this one's values.
        app.util.BillUtils.cachedBundle = null;
    }

    /** The bill entry that the detail page started, once its presenter has filled the pages. */
    static BillActivity billEntry(OrdersDetail detail) {
        Intent entry;
        // The wrapped AssertionError adds the last toast to the failure, because a refused edit
        // shows a message instead of starting a screen.
        try {
            entry = LoginTest.await(() -> shadowOf(detail).getNextStartedActivity());
        } catch (AssertionError e) {
            throw new AssertionError("no bill entry; last message: " + toast(), e);
        }
        // The started intent must name BillActivity; any other screen fails here before it is
        // built.
        assertEquals(BillActivity.class.getName(), entry.getComponent().getClassName());
        // setup() drives the activity through create, start and resume with the detail page's
        // intent, so its presenter starts loading.
        BillActivity bill = Robolectric.buildActivity(BillActivity.class, entry).setup().get();
        TextView count = bill.findViewById(R.id.countNum);
        // The count label reaching "条目数量:1" is taken as the sign that the presenter has filled the
        // pages. Every bill opened through this helper therefore has to have exactly one line.
        LoginTest.await(() -> count.getText().toString().equals("条目数量:1"));
        return bill;
    }

    @Test
    public void editOpensTheDraftInBillEntryWithItsLines() {
        AuditDetail detail = openAuditedBill("销售单", "XS-0003");
        LoginTest.await(() -> texts(detail.getWindow().getDecorView()).contains("单据编号:XS-0003"));
        LoginTest.await(() -> texts(detail.getWindow().getDecorView()).contains("白猫洗洁精"));
        awaitBillData(detail);
        // The edit action: the entry that follows keeps the bill's own id and number.
        detail.onActionViewClicked();
        BillActivity bill = billEntry(detail);
        BillData data = bill.getPresenter().getBillData();
        assertEquals(6, data.getOrderid());
        assertEquals("XS-0003", data.getOrderno());
        // Each line is also a Map keyed by column title, so the goods name is read by its key.
        assertEquals("白猫洗洁精", ((Map<?, ?>) data.getList1().get(0)).get("商品名称"));
        assertTrue(texts(bill.getWindow().getDecorView()).contains("白猫洗洁精"));
    }

    @Test
    public void copyOpensANewBillWithTheSameLines() {
        AuditDetail detail = openAuditedBill("销售单", "XS-0003");
        LoginTest.await(() -> texts(detail.getWindow().getDecorView()).contains("单据编号:XS-0003"));
        awaitBillData(detail);
        // The copy action: the entry that follows is a new bill.
        detail.onActionButtonClicked();
        BillActivity bill = billEntry(detail);
        BillData data = bill.getPresenter().getBillData();
        // A copy has order id 0 and its line carries no g_ID, so saving it cannot touch the
        // original bill's rows.
        assertEquals(0, data.getOrderid());
        assertNull(((Map<?, ?>) data.getList1().get(0)).get("g_ID"));
        assertTrue(texts(bill.getWindow().getDecorView()).contains("白猫洗洁精"));
    }

    /** One value of the stub's database. */
    private java.math.BigDecimal number(String sql, Object... args) throws java.sql.SQLException {
        // Binds each argument by position (JDBC indexes start at 1) and returns the first column
        // of the first row. A query with no row fails the assertion, with the SQL as its message.
        try (java.sql.Connection c = stub.server.connect(); java.sql.PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) st.setObject(i + 1, args[i]);
            try (java.sql.ResultSet rs = st.executeQuery()) {
                assertTrue(sql, rs.next());
                return rs.getBigDecimal(1);
            }
        }
    }

    @Test
    public void aLineOfTheEditedDraftIsPostedWithItsNewAmount() throws Exception {
        AuditDetail detail = openAuditedBill("销售单", "XS-0003");
        LoginTest.await(() -> texts(detail.getWindow().getDecorView()).contains("白猫洗洁精"));
        awaitBillData(detail);
        detail.onActionViewClicked();
        BillActivity bill = billEntry(detail);
        // the draft's 5 bottles at 11.50 become 8
        app.bill.BillItem line = (app.bill.BillItem) bill.getPresenter().getBillData().getList1().get(0);
        // Setting the quantity recomputes the amount: 8 × 11.50 = 92.
        line.set数量(8);
        assertEquals(92, line.get金额(), 0.001);
        BillSubmitTest.save(bill, "过账");
        LoginTest.await(bill::isFinishing);
        // compareTo, not equals, so 92 matches a stored 92.00 whatever its scale; the row must be
        // id 6 in posted state 1.
        assertEquals(0, new java.math.BigDecimal("92").compareTo(number("select 金额 from 单据 where id = 6 and 单据状态 = 1")));
    }

    @Test
    public void aCopySavesAsANewBillUnderANumberOfItsOwn() throws Exception {
        AuditDetail detail = openAuditedBill("销售单", "XS-0003");
        LoginTest.await(() -> texts(detail.getWindow().getDecorView()).contains("白猫洗洁精"));
        awaitBillData(detail);
        detail.onActionButtonClicked();
        BillActivity bill = billEntry(detail);
        BillData data = bill.getPresenter().getBillData();
        // The server numbers the copy asynchronously; the count is taken only after the number has
        // arrived.
        LoginTest.await(() -> !data.getOrderno().isEmpty());
        int bills = number("select count(*) from 单据").intValue();
        BillSubmitTest.save(bill, "保存草稿");
        // Waiting for either outcome means a duplicate number fails at once, and the next
        // assertion then carries that toast as its message.
        LoginTest.await(() -> bill.isFinishing() || toast().contains("已存在"));
        assertTrue(toast(), bill.isFinishing());
        assertEquals(bills + 1, number("select count(*) from 单据").intValue());
        // 57.5 is the original's 5 bottles at 11.50 copied unchanged, saved as a draft (state 0)
        // under the new number and an id other than 6.
        assertEquals(0, new java.math.BigDecimal("57.5").compareTo(number(
                "select 金额 from 单据 where 单据编号 = ? and id <> 6 and 单据状态 = 0", data.getOrderno())));
    }

    /** The sales user (no cost right, no right to change posted bills) opens the purchase order of its warning. */
    static AuditDetail openPurchaseOrderAsSales() {
        // Logging in as this user is what brings the missing rights into play for both tests that
        // use this helper.
        NewMainActivity main = AuditCentreTest.logInAs("sales", "sales123");
        PurchaseList list = Robolectric.buildActivity(PurchaseList.class,
                BillDetailTest.tapHomeTile(main, ShowItemKeys.WARNING, "进货订单报警")).setup().get();
        LoginTest.await(() -> texts(list.getWindow().getDecorView()).contains("宏达日化"));
        // The first row of the warning list is the purchase order the later waits expect.
        list.onListItemClick(0);
        AuditDetail detail = Robolectric.buildActivity(AuditDetail.class,
                LoginTest.await(() -> shadowOf(list).getNextStartedActivity())).setup().get();
        LoginTest.await(() -> texts(detail.getWindow().getDecorView()).contains("单据编号:JD-0001"));
        return detail;
    }

    @Test
    public void aPostedBillIsNotEditableWithoutTheRight() {
        AuditDetail detail = openPurchaseOrderAsSales();
        awaitBillData(detail);
        detail.onActionViewClicked();
        LoginTest.await(() -> toast().contains("不允许编辑"));
        // After the refusal toast, no screen may have been started.
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void pricesOfAPurchaseOrderAreMaskedWithoutTheCostRight() {
        AuditDetail detail = openPurchaseOrderAsSales();
        LoginTest.await(() -> texts(detail.getWindow().getDecorView()).contains("白猫洗洁精"));
        String shown = texts(detail.getWindow().getDecorView());
        // Price and amount read *** while the quantity stays visible.
        assertTrue(shown, shown.contains("单价:***|数量:100.00(瓶)|金额:***"));
        assertTrue(shown, shown.contains("付款金额:***"));
    }

    @Test
    public void aBranchReceiptShowsItsAccountAndIsPostedIntoItFromItsDetail() throws Exception {
        // new data: a draft receipt of 300 in cash from the branch 城东分店, awaiting audit
        try (java.sql.Connection c = stub.server.connect(); java.sql.Statement st = c.createStatement()) {
            // Turns on the system option the branch receipt needs before any screen is opened.
            st.execute("update 系统选项 set 值 = 1 where 内容 = '启用分支机构'");
            st.executeUpdate("insert into 单据 (id, 单据编号, 单据类型ID, 单据日期, 经手人ID, 部门ID, 制单人ID, 金额, 已结金额,"
                    + " 单据状态, 审核状态, 摘要) values (950, 'JGSK-0950', 154, current_date, 1, 2, 1, 300, 300, 0, 4, '')");
            // The bill's account row and its branch row both point back to bill 950.
            st.executeUpdate("insert into 单据账户 values (950, 1, 300)");
            st.executeUpdate("insert into 机构单据 values (950, 1, 2)");
        }
        NewMainActivity main = LoginTest.logIn();
        // The mode is switched only for this test; the finally block puts back 16 even when an
        // assertion fails, so later tests are unaffected.
        app.util.ModeFlags.setMode(2);
        try {
            CommonAuditList list = Robolectric.buildActivity(CommonAuditList.class,
                    BillDetailTest.tapHomeTile(main, ShowItemKeys.AUDIT, "机构收款单")).setup().get();
            LoginTest.await(() -> texts(list.getWindow().getDecorView()).contains("JGSK-0950"));
            list.onListItemClick(0);
            AuditDetail detail = Robolectric.buildActivity(AuditDetail.class,
                    LoginTest.await(() -> shadowOf(list).getNextStartedActivity())).setup().get();
            LoginTest.await(() -> texts(detail.getWindow().getDecorView()).contains("现金|金额:300.00"));
            awaitBillData(detail);
            // The cash balance is read before posting so the check after the save can compare
            // against it.
            java.math.BigDecimal cash = number("select 余额 from 账户 where id = 1");
            detail.onActionViewClicked();
            BillActivity bill = billEntry(detail);
            assertEquals("城东分店", bill.getPresenter().getBillData().getBranch());
            BillSubmitTest.save(bill, "过账");
            LoginTest.await(bill::isFinishing);
            assertEquals(0, new java.math.BigDecimal(300).compareTo(number("select 金额 from 单据账户 where 单据ID = 950 and 账户ID = 1")));
            // Posting adds the receipt's 300 to the account's balance read before the save.
            assertEquals(0, cash.add(new java.math.BigDecimal(300)).compareTo(number("select 余额 from 账户 where id = 1")));
        } finally {
            app.util.ModeFlags.setMode(16);
        }
    }
}
