/*
 * Robolectric tests that fill in bills in BillActivity, save them through the app's own save
 * chooser, and then read the stub server's database to see what was stored. A typical test opens a
 * bill kind by its tile code and adds lines through add, which answers the picker the bill opens.
 * It waits until the server has priced the lines and edits quantities or prices. It reads the
 * stock or balances before the save with number(), saves with save(bill, label), waits for the
 * bill to finish, then queries again. Refusal cases check the dialog or toast instead and that the
 * count of 单据 rows has not changed. Every query goes through a fresh connection to the rule's stub
 * server.
 */
package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.fensatra.lite.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import app.bill.BillData;
import app.bill.BillItem;

/** Bill entry, job 6: a bill saved through the app's own submit action (BillSubmitter) to Bill2.api. */
@RunWith(RobolectricTestRunner.class)
public class BillSubmitTest {
    /**
     * Each test gets the stub server from this rule; tests insert or update its rows directly to
     * set up a case.
     */
    @Rule public final StubServer stub = new StubServer();

    @Before
    public void setUp() {
        // Both BillEntryTest and these tests begin from the same settings set by useDefaults.
        BillEntryTest.useDefaults();
    }

    /** Taps 单个添加 on the bill's list page and answers the picker it opens with its row. */
    private static void add(BillActivity bill, Class<? extends android.app.Activity> picker, int row) {
        // The empty body is meant: each check of the condition takes one recorded intent off the
        // queue. This drains older intents, so the next one read is the picker this tap opens.
        while (shadowOf(bill).getNextStartedActivityForResult() != null) {
            // pickers opened by the bill itself before
        }
        bill.findViewById(R.id.singleadd).performClick();
        // The tap may open the picker later, so the test polls until a started-for-result intent
        // shows up.
        ShadowActivity.IntentForResult pick = LoginTest.await(() -> shadowOf(bill).getNextStartedActivityForResult());
        // Answers the picker with the given row as if the user had picked it there.
        BillHeaderTest.choose(bill, pick, picker, row);
    }

    /** The save action (the toolbar's action), then the chooser's entry with this label and 确定. */
    public static void save(BillActivity bill, String action) {
        // The toolbar action opens a chooser dialog that lists the save actions this bill kind
        // offers.
        bill.findViewById(R.id.action_view).performClick();
        AlertDialog chooser;
        try {
            // It waits for the newest dialog to be a showing AlertDialog. If none comes, the new
            // AssertionError carries the last toast, which usually says why the chooser did not
            // open.
            chooser = LoginTest.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog d && d.isShowing() ? d : null);
        } catch (AssertionError e) {
            throw new AssertionError("no save chooser; last message: " + BillEntryTest.toast(), e);
        }
        android.widget.ListView entries = chooser.getListView();
        // at stays -1 when no entry matches; with several equal labels the last one wins.
        int at = -1;
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (entries.getAdapter().getItem(i).toString().equals(action)) at = i;
        }
        // The label is the failure message, so a missing action names itself.
        assertTrue(action, at >= 0);
        // The entry is chosen first, and 确定 then confirms that choice.
        shadowOf(entries).performItemClick(at);
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Returns the first column of the first row. The query must return a row; aggregate queries
     * wrap sum in coalesce so the value is never SQL null.
     */
    private BigDecimal number(String sql) throws SQLException {
        try (Connection c = stub.server.connect(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            rs.next();
            return rs.getBigDecimal(1);
        }
    }

    @Test
    public void postedSalesBillOfTwoGoodsIsStoredWithItsStockTakenOut() throws Exception {
        // "ywxs" opens a sales bill; data is the same BillData object the bill edits, so the test
        // can change lines directly.
        BillActivity bill = BillHeaderTest.open(LoginTest.logIn(), "ywxs");
        BillData data = bill.getPresenter().getBillData();
        // Picker rows 0 and 1 are 可口可乐 and 农夫山泉; the first line's quantity is then raised to 2.
        add(bill, GoodsSelectListActivity.class, 0);
        add(bill, GoodsSelectListActivity.class, 1);
        // priced by the server (Call 94): 可口可乐 2.50 a can, 农夫山泉 1.40 a bottle
        LoginTest.await(() -> data.getList1().size() == 2 && ((BillItem) data.getList1().get(1)).get单价() > 0);
        ((BillItem) data.getList1().get(0)).set数量(2);
        // Stock in warehouse 1 with an empty batch, read before the save so the checks below
        // compare deltas, not absolute seed values.
        BigDecimal cans = number("select 数量 from 库存 where 仓库ID = 1 and 商品ID = 1 and 批号 = ''");
        BigDecimal bottles = number("select 数量 from 库存 where 仓库ID = 1 and 商品ID = 2 and 批号 = ''");
        // Customer 1's receivable before the save.
        BigDecimal owed = number("select 应收余额 from 往来单位 where id = 1");
        // "过账" posts the bill, which moves stock and balances; drafts and orders below do not.
        save(bill, "过账");
        // The bill finishes only after the server accepted the save, so the queries below see the
        // stored rows.
        LoginTest.await(bill::isFinishing);
        // The bill is looked up by the number the app gave it, and its id must match the one the
        // app received.
        try (Connection c = stub.server.connect(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(
                "select b.id, b.单据类型ID, b.往来单位ID, b.金额, b.单据状态, (select count(*) from 单据明细 d where d.单据ID = b.id)"
                        + " from 单据 b where b.单据编号 = '" + data.getOrderno() + "'")) {
            assertTrue(rs.next());
            assertEquals(data.getOrderid(), rs.getInt(1));
            // Type 1 for a sales bill, partner 1 and status 1 as posted.
            assertEquals(1, rs.getInt(2));
            assertEquals(1, rs.getInt(3));
            // 6.4 = 2 × 2.50 + 1 × 1.40; compareTo is used so 6.4 and 6.40 are equal despite their
            // different scale.
            assertEquals(0, new BigDecimal("6.4").compareTo(rs.getBigDecimal(4)));
            assertEquals(1, rs.getInt(5));
            // The sub-select counts the two stored lines.
            assertEquals(2, rs.getInt(6));
        }
        // Stock drops by exactly the quantities sold: 2 cans and 1 bottle.
        assertEquals(0, cans.subtract(new BigDecimal(2)).compareTo(number(
                "select 数量 from 库存 where 仓库ID = 1 and 商品ID = 1 and 批号 = ''")));
        assertEquals(0, bottles.subtract(BigDecimal.ONE).compareTo(number(
                "select 数量 from 库存 where 仓库ID = 1 and 商品ID = 2 and 批号 = ''")));
        // Customer 1's receivable grows by the bill total, 6.4.
        assertEquals(0, owed.add(new BigDecimal("6.4")).compareTo(number("select 应收余额 from 往来单位 where id = 1")));
    }

    @Test
    public void postedSalesReturnTakesItsGoodsIntoTheWarehouseItsHeaderShows() throws Exception {
        // "ywxsth" opens a sales return.
        BillActivity bill = BillHeaderTest.open(LoginTest.logIn(), "ywxsth");
        BillData data = bill.getPresenter().getBillData();
        // the user has no default in-warehouse: the header asks for the one the goods come back into
        BillHeaderTest.choose(bill, BillHeaderTest.tapRow(bill, "入库仓库"), EDchoiceActivility.class, 1);
        // Row 1 of the warehouse chooser is 门店仓, warehouse id 2 in the queries below.
        assertEquals("门店仓", BillHeaderTest.rowValue(bill, "入库仓库").getText().toString());
        // Picker row 5 is goods 6, 白猫洗洁精.
        add(bill, GoodsSelectListActivity.class, 5);
        LoginTest.await(() -> data.getList1().size() == 1 && ((BillItem) data.getList1().get(0)).get单价() > 0);
        ((BillItem) data.getList1().get(0)).writeValue(null, "数量", "2");
        // coalesce gives 0 when warehouse 2 has no stock row for the goods yet, so before.add does
        // not meet a null.
        String soap = "select coalesce(sum(数量), 0) from 库存 where 仓库ID = 2 and 商品ID = 6";
        BigDecimal before = number(soap);
        BigDecimal owed = number("select 应收余额 from 往来单位 where id = 1");
        save(bill, "过账");
        LoginTest.await(bill::isFinishing);
        // A type 4 row with this id must name warehouse 2 as its in-warehouse; compareTo works
        // because number() returns the id as a BigDecimal.
        assertEquals(0, new BigDecimal(2).compareTo(number("select 入库仓库ID from 单据 where 单据类型ID = 4 and id = " + data.getOrderid())));
        // two bottles of 白猫洗洁精 at 11.50 come back into 门店仓 and the customer owes 23.00 less
        assertEquals(0, before.add(new BigDecimal(2)).compareTo(number(soap)));
        // 23 = 2 × 11.50, taken off customer 1's receivable.
        assertEquals(0, owed.subtract(new BigDecimal(23)).compareTo(number("select 应收余额 from 往来单位 where id = 1")));
    }

    @Test
    public void postedPurchaseReturnTakesItsGoodsOutOfTheWarehouseItsHeaderShows() throws Exception {
        // "jhthd" opens a purchase return.
        BillActivity bill = BillHeaderTest.open(LoginTest.logIn(), "jhthd");
        BillData data = bill.getPresenter().getBillData();
        // the goods go back to the supplier 华东食品批发 out of the warehouse the header asks for
        BillHeaderTest.choose(bill, BillHeaderTest.tapRow(bill, "往来单位"), CustomerManage.class, 3);
        // For a purchase return the header asks for the out-warehouse, and row 1 is again 门店仓.
        BillHeaderTest.choose(bill, BillHeaderTest.tapRow(bill, "出库仓库"), EDchoiceActivility.class, 1);
        assertEquals("门店仓", BillHeaderTest.rowValue(bill, "出库仓库").getText().toString());
        add(bill, GoodsSelectListActivity.class, 0);
        LoginTest.await(() -> data.getList1().size() == 1 && ((BillItem) data.getList1().get(0)).get单价() > 0);
        ((BillItem) data.getList1().get(0)).writeValue(null, "数量", "2");
        String cans = "select coalesce(sum(数量), 0) from 库存 where 仓库ID = 2 and 商品ID = 1";
        BigDecimal before = number(cans);
        save(bill, "过账");
        LoginTest.await(bill::isFinishing);
        // The stored row has type 3, out-warehouse 2 and partner 4, the supplier picked at row 3.
        assertEquals(0, new BigDecimal(2).compareTo(number("select 出库仓库ID from 单据 where 单据类型ID = 3 and 往来单位ID = 4 and id = " + data.getOrderid())));
        // two cans of 可口可乐 leave 门店仓
        assertEquals(0, before.subtract(new BigDecimal(2)).compareTo(number(cans)));
    }

    @Test
    public void serverRefusalIsShownAsItsMessageAndTheBillStaysOpen() throws Exception {
        // The save must be refused by the server. The test checks the message, that no 单据 row was
        // added and that the bill stays open.
        BillActivity bill = BillHeaderTest.open(LoginTest.logIn(), "ywxs");
        BillData data = bill.getPresenter().getBillData();
        add(bill, GoodsSelectListActivity.class, 0);
        LoginTest.await(() -> data.getList1().size() == 1 && ((BillItem) data.getList1().get(0)).get单价() > 0);
        // the number the sales bill will be given is already held by a bill of another kind
        String next;
        // Computes the next sales number the same way: it takes the highest numeric suffix of type
        // 1 numbers matching ^XS-digits, adds one and pads it to four digits. For example, a
        // highest of XS-0007 gives XS-0008.
        try (Connection c = stub.server.connect(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(
                "select 'XS-' || lpad(cast(coalesce(max(cast(substring(单据编号, 4) as int)), 0) + 1 as varchar), 4, '0')"
                        + " from 单据 where 单据类型ID = 1 and regexp_like(单据编号, '^XS-[0-9]+$')")) {
            rs.next();
            next = rs.getString(1);
            // Takes that number with a bill of type 4, so the new sales bill's number clashes with
            // a bill of another kind.
            st.executeUpdate("insert into 单据 (id, 单据编号, 单据类型ID, 单据状态) values (9901, '" + next + "', 4, 1)");
        }
        // Counted after the blocking row is inserted, so an unchanged count means the refused bill
        // stored nothing.
        int bills = number("select count(*) from 单据").intValue();
        // Resetting toasts makes MainScreen::toast return this save's message and not an older
        // one.
        org.robolectric.shadows.ShadowToast.reset();
        save(bill, "过账");
        assertEquals("单据编号已存在：" + next, LoginTest.await(app.report.MainScreen::toast));
        assertEquals(bills, number("select count(*) from 单据").intValue());
        assertTrue(!bill.isFinishing());
    }

    /** The text field of the newest showing dialog that has one (DialogUtils.showTextInput), other than `not`. */
    private static android.widget.EditText prompt(android.app.Dialog not) {
        // It polls until the newest dialog is showing, is not `not`, and contains a text field.
        // Passing the first dialog as `not` waits for a fresh prompt after a wrong answer.
        return LoginTest.await(() -> {
            android.app.Dialog d = ShadowDialog.getLatestDialog();
            return d == null || d == not || !d.isShowing() ? null : field(d.getWindow().getDecorView());
        });
    }

    /**
     * Depth-first search that returns the first EditText in the view tree, or null.
     */
    private static android.widget.EditText field(android.view.View v) {
        if (v instanceof android.widget.EditText) return (android.widget.EditText) v;
        if (!(v instanceof android.view.ViewGroup)) return null;
        for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            android.widget.EditText e = field(((android.view.ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    @Test
    public void saleBelowMinimumPriceIsPostedOnlyWithThePriceGuardPassword() throws Exception {
        // Sets 1234 as the password for posting type 1 bills below the minimum price.
        try (Connection c = stub.server.connect(); Statement st = c.createStatement()) {
            st.executeUpdate("insert into 系统选项 (内容, 单据类型ID, 值) values ('低于最低售价过账控制密码', 1, 1234)");
        }
        BillActivity bill = BillHeaderTest.open(LoginTest.logIn(), "ywxs");
        BillData data = bill.getPresenter().getBillData();
        add(bill, GoodsSelectListActivity.class, 0);
        LoginTest.await(() -> data.getList1().size() == 1 && ((BillItem) data.getList1().get(0)).get单价() > 0);
        ((BillItem) data.getList1().get(0)).set单价(2.0); // 可口可乐 sells at 2.20 at least
        // Counted before the save so the assertion while the prompt is open shows that nothing is
        // stored yet.
        int bills = number("select count(*) from 单据").intValue();
        save(bill, "过账");
        // the server sends the row back (-5002); this user may not post it, so the guard asks for the password
        android.widget.EditText entry = prompt(null);
        // This dialog is kept so the second prompt can be told apart from it.
        android.app.Dialog first = ShadowDialog.getLatestDialog();
        assertEquals(bills, number("select count(*) from 单据").intValue());
        // A wrong password first: the guard must refuse it with a toast and ask again.
        entry.setText("1111");
        org.robolectric.shadows.ShadowToast.reset();
        ((AlertDialog) first).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // This is the exact text of the toast after a wrong password.
        assertEquals("密码错误，请检查后重试！", LoginTest.await(app.report.MainScreen::toast));
        // A new prompt, not the first dialog, must appear for the second try.
        entry = prompt(first);
        entry.setText("1234");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With the right password the post goes through and the bill closes.
        LoginTest.await(bill::isFinishing);
        // The line is stored at the entered price 2 (2.0 compares equal to 2).
        assertEquals(0, new BigDecimal(2).compareTo(number("select d.单价 from 单据明细 d where d.单据ID = " + data.getOrderid())));
    }

    /**
     * A sales bill of goods 1 at 2.30 (above the minimum price 2.20, below the stock cost 2.40; the cost password is 4321)
     * saved for posting, after these statements ran on the stub.
     */
    private BillActivity postSaleBelowCost(String... options) throws Exception {
        // Sets 4321 as the below-cost password and a cost of 2.40 for the stock row of goods 1. It
        // then runs the extra statements, opens a sales bill at 2.30 and posts it. It returns
        // right after the save, and the caller checks whether a prompt appears.
        try (Connection c = stub.server.connect(); Statement st = c.createStatement()) {
            st.executeUpdate("insert into 系统选项 (内容, 单据类型ID, 值) values ('低于成本过账控制密码', 1, 4321)");
            st.executeUpdate("update 库存 set 成本价 = 2.40 where 仓库ID = 1 and 商品ID = 1 and 批号 = ''");
            // The extra statements run after the two above, so they can change the option just
            // inserted.
            for (String option : options) st.executeUpdate(option);
        }
        BillActivity bill = BillHeaderTest.open(LoginTest.logIn(), "ywxs");
        BillData data = bill.getPresenter().getBillData();
        add(bill, GoodsSelectListActivity.class, 0);
        LoginTest.await(() -> data.getList1().size() == 1 && ((BillItem) data.getList1().get(0)).get单价() > 0);
        ((BillItem) data.getList1().get(0)).set单价(2.3);
        save(bill, "过账");
        return bill;
    }

    @Test
    public void saleBelowCostIsPostedOnlyWithTheCostPassword() throws Exception {
        // Taken before the helper runs; the helper changes only options and stock rows, not 单据.
        int bills = number("select count(*) from 单据").intValue();
        BillActivity bill = postSaleBelowCost();
        BillData data = bill.getPresenter().getBillData();
        // the server sends the row back (-5003): the cost guard asks for its own password, not the minimum-price one
        android.widget.EditText entry = prompt(null);
        android.app.Dialog asked = ShadowDialog.getLatestDialog();
        // The title tells the cost guard's prompt apart from the minimum-price prompt.
        assertEquals("请输入成本价过账密码", ((android.widget.TextView) asked.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(bills, number("select count(*) from 单据").intValue());
        entry.setText("4321");
        ((AlertDialog) asked).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LoginTest.await(bill::isFinishing);
        // The stored price is 2.3, below the cost of 2.40.
        assertEquals(0, new BigDecimal("2.3").compareTo(number("select d.单价 from 单据明细 d where d.单据ID = " + data.getOrderid())));
    }

    @Test
    public void saleBelowCostIsPostedWithoutThePasswordByAUserAllowedToPostBelowCost() throws Exception {
        // admin holds 低于成本价允许过账 (价格权限) and the system option no longer withholds it;
        // 录入单据时低于成本过账显示提示信息 stays off
        BillActivity bill = postSaleBelowCost("update 系统选项 set 值 = 1 where 内容 = '低于成本价允许过账'");
        BillData data = bill.getPresenter().getBillData();
        // the server sends the row back (-5003) and the guard lets it through: no password is asked
        assertEquals("posted", LoginTest.await(() -> bill.isFinishing() ? "posted"
                : ShadowDialog.getLatestDialog() instanceof AlertDialog d && d.isShowing() && field(d.getWindow().getDecorView()) != null
                ? "asked " + ((android.widget.TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText() : null));
        assertEquals(0, new BigDecimal("2.3").compareTo(number("select d.单价 from 单据明细 d where d.单据ID = " + data.getOrderid())));
    }

    @Test
    public void serialsNotInStockStopTheSaleAndAreListedUntilTheyAreRight() throws Exception {
        BillActivity bill = BillHeaderTest.open(LoginTest.logIn(), "ywxs");
        BillData data = bill.getPresenter().getBillData();
        // Picker row 4 is goods 5, which has serial numbers.
        add(bill, GoodsSelectListActivity.class, 4);
        LoginTest.await(() -> data.getList1().size() == 1 && ((BillItem) data.getList1().get(0)).get单价() > 0);
        BillItem coffee = (BillItem) data.getList1().get(0);
        assertEquals(5, coffee.get商品ID());
        // NQ5001..NQ5003 are in stock, NQ5009 is not
        coffee.set序列号("NQ5001,NQ5009");
        int bills = number("select count(*) from 单据").intValue();
        save(bill, "过账");
        // The refusal dialog is recognised by its R.id.listView, which lists the rejected serials.
        AlertDialog refused = (AlertDialog) LoginTest.await(() -> {
            android.app.Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.listView) != null ? d : null;
        });
        assertEquals("产品序列号重复", ((android.widget.TextView) refused.findViewById(R.id.textView)).getText().toString());
        android.widget.ListView rows = refused.findViewById(R.id.listView);
        // Only the serial not in stock is listed; NQ5001 is not.
        assertEquals(1, rows.getAdapter().getCount());
        // The list's items are maps, keyed here by 序列号.
        assertEquals("NQ5009", ((java.util.Map<?, ?>) rows.getAdapter().getItem(0)).get("序列号"));
        assertEquals(bills, number("select count(*) from 单据").intValue());
        assertTrue(!bill.isFinishing());
        // Confirming only closes the dialog; the bill stays open so the serials can be corrected
        // and the bill saved again.
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // with serials in stock the sale is saved
        coffee.set序列号("NQ5001,NQ5002");
        save(bill, "过账");
        LoginTest.await(bill::isFinishing);
        // Exactly one new bill after the corrected save.
        assertEquals(bills + 1, number("select count(*) from 单据").intValue());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void photosOfTheBillAreUploadedIntoItsSlotsOnceItIsSaved() throws Exception {
        BillActivity bill = BillHeaderTest.open(LoginTest.logIn(), "ywxs");
        BillData data = bill.getPresenter().getBillData();
        add(bill, GoodsSelectListActivity.class, 0);
        LoginTest.await(() -> data.getList1().size() == 1 && ((BillItem) data.getList1().get(0)).get单价() > 0);
        // a photo taken with the bill
        java.io.File photo = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "bill-photo.jpg");
        // The bytes are arbitrary; they are only compared back byte for byte, never decoded as an
        // image.
        byte[] picture = "JPEG-bytes-of-the-delivery".getBytes(java.nio.charset.StandardCharsets.UTF_8);
        java.nio.file.Files.write(photo.toPath(), picture);
        // The bill's photo list holds file paths; this photo fills the first slot.
        data.getBillPhotos().add(photo.getPath());
        save(bill, "过账");
        LoginTest.await(bill::isFinishing);
        // Rows come ordered by slot number, so the first row must be slot 1.
        try (Connection c = stub.server.connect(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(
                "select 序号, 内容 from 单据图片 where 单据类型ID = 1 and 单据ID = " + data.getOrderid() + " order by 序号")) {
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
            // The stored content equals the file's bytes exactly.
            org.junit.Assert.assertArrayEquals(picture, rs.getBytes(2));
            // the three empty slots store nothing
            assertTrue(!rs.next());
        }
        // the uploaded photo is not kept on the device
        assertTrue(!photo.exists());
    }

    @Test
    public void postedReceiptIsStoredWithTheAccountAndTheReceivableAppliedAndCountsInTheCashList() throws Exception {
        // main is kept to open the daily report from it at the end.
        NewMainActivity main = LoginTest.logIn();
        // "skd" opens a receipt.
        BillActivity bill = BillHeaderTest.open(main, "skd");
        BillData data = bill.getPresenter().getBillData();
        // a receipt names its partner on the header, then the account the money goes into
        BillHeaderTest.choose(bill, BillHeaderTest.tapRow(bill, "往来单位"), CustomerManage.class, 0);
        // Picker row 0 of the customers is partner 1.
        assertEquals(1, data.getPartnerid());
        // On a receipt, 单个添加 opens the account picker; row 0 is 现金.
        add(bill, AccountChoose.class, 0);
        LoginTest.await(() -> data.getList1().size() == 1);
        BillItem cash = (BillItem) data.getList1().get(0);
        assertEquals("现金", cash.get名称());
        // The receipt line's amount is set through its 单价 field, 100.
        cash.set单价(100);
        // Account 1's balance and customer 1's receivable, read before the save.
        BigDecimal balance = number("select 余额 from 账户 where id = 1");
        BigDecimal owed = number("select 应收余额 from 往来单位 where id = 1");
        save(bill, "过账");
        LoginTest.await(bill::isFinishing);
        try (Connection c = stub.server.connect(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(
                "select b.单据类型ID, b.往来单位ID, b.金额, b.单据状态 from 单据 b where b.id = " + data.getOrderid())) {
            assertTrue(rs.next());
            // The stored type is 101, with partner 1, amount 100 and status 1 as posted.
            assertEquals(101, rs.getInt(1));
            assertEquals(1, rs.getInt(2));
            assertEquals(0, new BigDecimal(100).compareTo(rs.getBigDecimal(3)));
            assertEquals(1, rs.getInt(4));
        }
        // Money goes into account 1 (+100) and off the customer's receivable (−100).
        assertEquals(0, balance.add(new BigDecimal(100)).compareTo(number("select 余额 from 账户 where id = 1")));
        assertEquals(0, owed.subtract(new BigDecimal(100)).compareTo(number("select 应收余额 from 往来单位 where id = 1")));
        // the account it was paid into is the bill's account row (单据账户), which its 账户明细 tab and the cash list read
        assertEquals(0, new BigDecimal(100).compareTo(number("select 金额 from 单据账户 where 账户ID = 1 and 单据ID = " + data.getOrderid())));
        // The daily report is opened from its "rb" tile, and its cash button starts the cash list
        // activity.
        DailyReport report = Robolectric.buildActivity(DailyReport.class, DailyReportTest.openTile(main, "rb")).setup().get();
        LoginTest.await(() -> report.findViewById(R.id.cash_btn) != null);
        report.findViewById(R.id.cash_btn).performClick();
        // The test builds the cash list from the intent the report started, since Robolectric only
        // records it.
        CashList cashList = Robolectric.buildActivity(CashList.class, shadowOf(report).getNextStartedActivity()).setup().get();
        // the seed's receipt of 500 and this one of 100 came in today; the fee of 180 went out
        java.util.Map<?, ?> till = DailyReportTest.row(DailyReportTest.rows(cashList), "账户名称", "现金");
        // 600 = the seed's 500 + this receipt's 100.
        DailyReportTest.assertAmount("600", till.get("本日收入"));
        DailyReportTest.assertAmount("4680", till.get("期初余额"));
    }

    /** A line's amount as the stub stored it (单据明细). */
    private BigDecimal lineAmount(int bill, int line) throws SQLException {
        // It reads a stored line's amount by bill id and line number.
        return number("select 金额 from 单据明细 where 单据ID = " + bill + " and 行号 = " + line);
    }

    /** The stock of goods 1 (可口可乐) in all warehouses. */
    private BigDecimal cansInStock() throws SQLException {
        // It sums over every warehouse, with coalesce giving 0 when no rows exist.
        return number("select coalesce(sum(数量), 0) from 库存 where 商品ID = 1");
    }

    @Test
    public void draftSalesBillKeepsTheAmountOfEachLine() throws Exception {
        // A sales bill saved as a draft ("保存草稿"), to check each line's stored amount.
        BillActivity bill = BillHeaderTest.open(LoginTest.logIn(), "ywxs");
        BillData data = bill.getPresenter().getBillData();
        add(bill, GoodsSelectListActivity.class, 0);
        add(bill, GoodsSelectListActivity.class, 1);
        LoginTest.await(() -> data.getList1().size() == 2 && ((BillItem) data.getList1().get(1)).get单价() > 0);
        ((BillItem) data.getList1().get(0)).writeValue(null, "数量", "2");
        save(bill, "保存草稿");
        LoginTest.await(bill::isFinishing);
        // 2 cans at 2.50 and a bottle at 1.40, as the lines of the 6.40 bill
        assertEquals(0, new BigDecimal(5).compareTo(lineAmount(data.getOrderid(), 1)));
        // The second line is 1 bottle at 1.40.
        assertEquals(0, new BigDecimal("1.4").compareTo(lineAmount(data.getOrderid(), 2)));
    }

    @Test
    public void salesOrderFromItsTileIsSavedAsAnOrderAndMovesNoStock() throws Exception {
        // Mode 2 and a home tile list with ddxs are set before login, so the order tile is there
        // to open.
        app.util.ModeFlags.setMode(2);
        app.util.PrefsHelper.getPrefs(RuntimeEnvironment.getApplication()).edit().putString("savehome", "{\"0\":[\"ddxs\"]}").commit();
        BillActivity bill = BillHeaderTest.open(LoginTest.logIn(), "ddxs");
        BillData data = bill.getPresenter().getBillData();
        add(bill, GoodsSelectListActivity.class, 0);
        LoginTest.await(() -> data.getList1().size() == 1 && ((BillItem) data.getList1().get(0)).get单价() > 0);
        ((BillItem) data.getList1().get(0)).writeValue(null, "数量", "4");
        BigDecimal cans = cansInStock();
        // "保存订单" saves the bill as an order, not a posted sale.
        save(bill, "保存订单");
        LoginTest.await(bill::isFinishing);
        try (Connection c = stub.server.connect(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(
                "select b.单据类型ID, b.单据编号, b.往来单位ID, b.出库仓库ID, b.金额, b.单据状态, d.商品ID, d.数量, d.单位"
                        + " from 单据 b join 单据明细 d on d.单据ID = b.id where b.id = " + data.getOrderid())) {
            assertTrue(rs.next());
            // Type 6 is the sales order; it must have partner 1, out-warehouse 1 and status 1.
            assertEquals(6, rs.getInt(1));
            assertEquals(data.getOrderno(), rs.getString(2));
            assertEquals(1, rs.getInt(3));
            assertEquals(1, rs.getInt(4));
            // 10 = 4 cans × 2.50.
            assertEquals(0, BigDecimal.TEN.compareTo(rs.getBigDecimal(5)));
            assertEquals(1, rs.getInt(6));
            assertEquals(1, rs.getInt(7));
            assertEquals(0, new BigDecimal(4).compareTo(rs.getBigDecimal(8)));
            assertEquals("罐", rs.getString(9));
        }
        // An order moves no stock, so the total across warehouses is unchanged.
        assertEquals(0, cans.compareTo(cansInStock()));
    }

    @Test
    public void stockCountFromItsTileIsSubmittedAsACollectionAndMovesNoStock() throws Exception {
        // "pdcjd" opens a stock count bill.
        BillActivity bill = BillHeaderTest.open(LoginTest.logIn(), "pdcjd");
        BillData data = bill.getPresenter().getBillData();
        add(bill, GoodsSelectListActivity.class, 0);
        LoginTest.await(() -> data.getList1().size() == 1 && ((BillItem) data.getList1().get(0)).get单价() > 0);
        // 118 cans counted in the main warehouse
        ((BillItem) data.getList1().get(0)).writeValue(null, "数量", "118");
        BigDecimal cans = cansInStock();
        // "提交" submits the count.
        save(bill, "提交");
        LoginTest.await(bill::isFinishing);
        try (Connection c = stub.server.connect(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(
                "select b.单据类型ID, b.单据编号, b.入库仓库ID, b.经手人ID, b.单据状态, b.订单完成, d.商品ID, d.数量, d.单位"
                        + " from 单据 b join 单据明细 d on d.单据ID = b.id where b.id = " + data.getOrderid())) {
            assertTrue(rs.next());
            // The stored type is 1002, with warehouse 1, handler 1, status 1, 订单完成 0 and the
            // counted 118 cans.
            assertEquals(1002, rs.getInt(1));
            assertEquals(data.getOrderno(), rs.getString(2));
            assertEquals(1, rs.getInt(3));
            assertEquals(1, rs.getInt(4));
            assertEquals(1, rs.getInt(5));
            assertEquals(0, rs.getInt(6));
            assertEquals(1, rs.getInt(7));
            assertEquals(0, new BigDecimal(118).compareTo(rs.getBigDecimal(8)));
            assertEquals("罐", rs.getString(9));
        }
        // A count only records quantities; the stock total stays as it was.
        assertEquals(0, cans.compareTo(cansInStock()));
    }

    @Test
    public void warehouseRequisitionFromItsTileIsSavedAndMovesNoStock() throws Exception {
        // Mode 2 and a home tile list with ckyhd, set before login, as for the sales order.
        app.util.ModeFlags.setMode(2);
        app.util.PrefsHelper.getPrefs(RuntimeEnvironment.getApplication()).edit().putString("savehome", "{\"0\":[\"ckyhd\"]}").commit();
        BillActivity bill = BillHeaderTest.open(LoginTest.logIn(), "ckyhd");
        BillData data = bill.getPresenter().getBillData();
        // the shop's warehouse (门店仓) asks the main warehouse (主仓库, the user's default) for two dozen cans
        BillHeaderTest.choose(bill, BillHeaderTest.tapRow(bill, "入库仓库"), EDchoiceActivility.class, 1);
        add(bill, GoodsSelectListActivity.class, 0);
        LoginTest.await(() -> data.getList1().size() == 1 && ((BillItem) data.getList1().get(0)).get单价() > 0);
        ((BillItem) data.getList1().get(0)).writeValue(null, "数量", "24");
        BigDecimal cans = cansInStock();
        save(bill, "过账");
        LoginTest.await(bill::isFinishing);
        // The inner join with 仓库要货 means the query returns a row only if the requisition row was
        // stored too.
        try (Connection c = stub.server.connect(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(
                "select b.单据类型ID, b.单据编号, b.入库仓库ID, b.出库仓库ID, b.部门ID, b.单据状态, y.业务类型, d.商品ID, d.数量, d.单位"
                        + " from 单据 b join 仓库要货 y on y.单据ID = b.id join 单据明细 d on d.单据ID = b.id where b.id = "
                        + data.getOrderid())) {
            assertTrue(rs.next());
            // Type 119, with in-warehouse 2 (门店仓), out-warehouse 1, department 2, status 1 and
            // 业务类型 1.
            assertEquals(119, rs.getInt(1));
            assertEquals(data.getOrderno(), rs.getString(2));
            assertEquals(2, rs.getInt(3));
            assertEquals(1, rs.getInt(4));
            assertEquals(2, rs.getInt(5));
            assertEquals(1, rs.getInt(6));
            assertEquals(1, rs.getInt(7));
            assertEquals(1, rs.getInt(8));
            assertEquals(0, new BigDecimal(24).compareTo(rs.getBigDecimal(9)));
            assertEquals("罐", rs.getString(10));
        }
        // Posting a requisition moves no stock.
        assertEquals(0, cans.compareTo(cansInStock()));
    }

    @Test
    public void branchRequisitionFromItsTileIsSavedAsADraftBranchOrderAndMovesNoStock() throws Exception {
        app.util.ModeFlags.setMode(2);
        try (Connection c = stub.server.connect(); Statement st = c.createStatement()) {
            // Switches on the branch option before login.
            st.execute("update 系统选项 set 值 = 1 where 内容 = '启用分支机构'");
        }
        app.util.PrefsHelper.getPrefs(RuntimeEnvironment.getApplication()).edit().putString("savehome", "{\"0\":[\"jgyhd\"]}").commit();
        BillActivity bill = BillHeaderTest.open(LoginTest.logIn(), "jgyhd");
        BillData data = bill.getPresenter().getBillData();
        // the branch asks for 30 bottles of water at their purchase price 0.90 (a draft: the header names no branch)
        add(bill, GoodsSelectListActivity.class, 1);
        LoginTest.await(() -> data.getList1().size() == 1 && ((BillItem) data.getList1().get(0)).get单价() > 0);
        ((BillItem) data.getList1().get(0)).writeValue(null, "数量", "30");
        BigDecimal stock = number("select coalesce(sum(数量), 0) from 库存 where 商品ID = 2");
        save(bill, "保存草稿");
        LoginTest.await(bill::isFinishing);
        try (Connection c = stub.server.connect(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(
                "select b.单据类型ID, b.单据编号, b.经手人ID, b.部门ID, b.单据状态, d.商品ID, d.数量, d.单位, d.金额"
                        + " from 单据 b join 单据明细 d on d.单据ID = b.id where b.id = " + data.getOrderid())) {
            assertTrue(rs.next());
            // Type 158, saved as a draft with status 0.
            assertEquals(158, rs.getInt(1));
            assertEquals(data.getOrderno(), rs.getString(2));
            assertEquals(1, rs.getInt(3));
            assertEquals(2, rs.getInt(4));
            assertEquals(0, rs.getInt(5));
            assertEquals(2, rs.getInt(6));
            assertEquals(0, new BigDecimal(30).compareTo(rs.getBigDecimal(7)));
            assertEquals("瓶", rs.getString(8));
            // 27 = 30 bottles × 0.90.
            assertEquals(0, new BigDecimal(27).compareTo(rs.getBigDecimal(9)));
        }
        // The stock of goods 2 is unchanged across all warehouses.
        assertEquals(0, stock.compareTo(number("select coalesce(sum(数量), 0) from 库存 where 商品ID = 2")));
    }
}
