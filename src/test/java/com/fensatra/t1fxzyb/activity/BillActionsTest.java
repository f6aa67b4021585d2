/*
 * Drives bill entry against the stub server and checks the results in its tables over JDBC: a
 * draft save, post and print with and without a default printer, the member card check, a gift
 * line, serial numbers, a cash fee bill and an account transfer. sale opens a sales bill from its
 * tile, picks goods rows and waits until every line has a price. detail, fieldOf, addRow and
 * amountField reach the pages and rows that the tests act on. The tests read balances or stock
 * before saving and compare them afterwards with BigDecimal.compareTo, so scale differences such
 * as 10 against 10.00 do not matter. setUp applies BillEntryTest's defaults and clears the shared
 * bundle cache, and tearDown clears it again along with BillLoader's cache.
 */
package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fensatra.lite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import app.bill.BillData;
import app.bill.BillDetailFragment;
import app.bill.BillItem;
import app.util.BillLoader;
import app.util.BillUtils;
import app.util.PrefsHelper;

/** Bill entry, jobs 4 and 6: the save actions of the chooser, the member card check, a gift line and the serials of a row. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BillPrintTest.PrinterDevice.class)
public class BillActionsTest {
    @Rule public final StubServer stub = new StubServer();

    @Before
    public void setUp() {
        BillEntryTest.useDefaults();
        // cachedBundle is static and shared by every test in the JVM, so it is reset before and
        // after each one.
        BillUtils.cachedBundle = null;
    }

    @After
    public void tearDown() {
        BillUtils.cachedBundle = null;
        BillLoader.clearCache();
    }

    /**
     * Returns the first column of the first row; every query passed here selects a single value
     * such as a balance, a count or a status.
     */
    private BigDecimal number(String sql) throws SQLException {
        try (Connection c = stub.server.connect(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            rs.next();
            return rs.getBigDecimal(1);
        }
    }

    /** A new sales bill from its tile with the goods at these rows of the goods list, priced by the stub.server. */
    private static BillActivity sale(int... rows) {
        BillActivity bill = BillHeaderTest.open(LoginTest.logIn(), "ywxs");
        for (int row : rows) BillGoodsTest.pick(bill, row);
        java.util.List<?> lines = bill.getPresenter().getBillData().getList1();
        // Prices arrive from the server after each pick, so a line at a price of zero is still
        // loading.
        LoginTest.await(() -> lines.stream().allMatch(l -> ((BillItem) l).get单价() > 0));
        return bill;
    }

    @Test
    public void aDraftIsStoredUnpostedAndMovesNoStock() throws Exception {
        BillActivity bill = sale(0);
        BillData data = bill.getPresenter().getBillData();
        ((BillItem) data.getList1().get(0)).set数量(4);
        // Stock and the receivable balance are read before saving, so the draft can be shown to
        // leave both unchanged.
        BigDecimal cans = number("select 数量 from 库存 where 仓库ID = 1 and 商品ID = 1 and 批号 = ''");
        BigDecimal owed = number("select 应收余额 from 往来单位 where id = 1");
        BillSubmitTest.save(bill, "保存草稿");
        LoginTest.await(bill::isFinishing);
        // The draft is stored with status 0, while the posted bills below are stored with 1.
        assertEquals(0, number("select 单据状态 from 单据 where 单据编号 = '" + data.getOrderno() + "'").intValue());
        // The amount of 10 is 4 units at the unit price of 2.5 that the post-and-print test also
        // implies (2 units for 5.00).
        assertEquals(0, new BigDecimal(10).compareTo(number("select 金额 from 单据 where id = " + data.getOrderid())));
        assertEquals(0, cans.compareTo(number("select 数量 from 库存 where 仓库ID = 1 and 商品ID = 1 and 批号 = ''")));
        assertEquals(0, owed.compareTo(number("select 应收余额 from 往来单位 where id = 1")));
    }

    @Test
    public void postAndPrintPostsTheBillThenPrintsItsReceiptOnTheUsersPrinter() throws Exception {
        BillPrintTest.pairPrinter();
        // The paired test printer becomes the user's default, so posting prints without asking for
        // a printer.
        PrefsHelper.getPrefs(RuntimeEnvironment.getApplication()).edit()
                .putString("default_print", BillPrintTest.PRINTER).putInt("printType", 0).commit();
        BillActivity bill = sale(0);
        BillData data = bill.getPresenter().getBillData();
        ((BillItem) data.getList1().get(0)).set数量(2);
        BillSubmitTest.save(bill, "过账打印");
        // The receipt is captured by the shadowed printer device; 2 units at 2.50 give the total
        // of 5.00.
        String receipt = BillPrintTest.awaitReceipt();
        assertTrue(receipt, receipt.contains("单据编号:" + data.getOrderno()));
        assertTrue(receipt, receipt.contains("往来单位:红星超市"));
        assertTrue(receipt, receipt.contains("合计金额:5.00"));
        LoginTest.await(bill::isFinishing);
        assertEquals(1, number("select 单据状态 from 单据 where id = " + data.getOrderid()).intValue());
    }

    @Test
    public void postAndPrintWithNoPrinterSetLeavesTheBillToThePrinterChosenForIt() throws Exception {
        BillPrintTest.pairPrinter();
        BillActivity bill = sale(1);
        BillData data = bill.getPresenter().getBillData();
        // Drains the intents that the bill has already started, so the next one read is the
        // printer chooser.
        while (shadowOf(bill).getNextStartedActivity() != null) {
            // screens the bill started before
        }
        BillSubmitTest.save(bill, "过账打印");
        LoginTest.await(bill::isFinishing);
        // Without a default printer the bill still finishes, and the toast sends the user to the
        // chooser.
        assertEquals("打印尚未设置，请在新界面设置选择打印", BillEntryTest.toast());
        android.content.Intent choose = shadowOf(bill).getNextStartedActivity();
        assertEquals(BluetoothMain.class.getName(), choose.getComponent().getClassName());
        BluetoothMain choice = org.robolectric.Robolectric.buildActivity(BluetoothMain.class, choose).setup().get();
        // Tapping the first listed printer prints the receipt of the bill that is waiting.
        BluetoothMainTest.tapRow(BluetoothMainTest.awaitList(choice), 0);
        String receipt = BillPrintTest.awaitReceipt();
        assertTrue(receipt, receipt.contains("单据编号:" + data.getOrderno()));
        assertTrue(receipt, receipt.contains("农夫山") && receipt.contains("1.40"));
        assertEquals(1, number("select 单据状态 from 单据 where id = " + data.getOrderid()).intValue());
    }

    @Test
    public void aMemberCardIsCheckedWithTheServerBeforeTheBillIsPosted() throws Exception {
        BillActivity bill = sale(0);
        BillData data = bill.getPresenter().getBillData();
        // The bill count lets the test show that the refused card stored nothing.
        int bills = number("select count(*) from 单据").intValue();
        // VIP0003 is stopped (Call 305)
        data.setMemcardno("VIP0003");
        // Earlier toasts are cleared, so the awaited toast is the one from the card check.
        ShadowToast.reset();
        BillSubmitTest.save(bill, "过账");
        assertEquals("此会员卡不可使用", LoginTest.await(app.report.MainScreen::toast));
        assertEquals(bills, number("select count(*) from 单据").intValue());
        assertTrue(!bill.isFinishing());
        // VIP0001 is in use: the card of the bill is read (Call 300) and the bill is posted
        data.setMemcardno("VIP0001");
        BillSubmitTest.save(bill, "过账");
        LoginTest.await(bill::isFinishing);
        // The card read before posting fills the holder into the bill data.
        assertEquals("钱芳", data.getVipCard().get("持卡人"));
        assertEquals(bills + 1, number("select count(*) from 单据").intValue());
    }

    /** The detail page of the row at position, once it shows. */
    private static BillDetailFragment detail(BillActivity bill, int position) {
        // Tapping a row's mainLayout opens its detail page as a fragment of the bill.
        BillGoodsTest.row(BillGoodsTest.goodsPage(bill), position).findViewById(R.id.mainLayout).performClick();
        return LoginTest.await(() -> {
            for (Fragment f : bill.getSupportFragmentManager().getFragments()) {
                // Only a resumed detail fragment counts, so one that is still being added is
                // skipped until the next try.
                if (f instanceof BillDetailFragment && f.isResumed()) return (BillDetailFragment) f;
            }
            return null;
        });
    }

    /** The row of the detail page that shows the field with this title. */
    private static View fieldOf(BillDetailFragment page, String title) {
        androidx.recyclerview.widget.RecyclerView list = page.getRecyclerView();
        return LoginTest.await(() -> {
            // Each try measures the list and lays it out on a tall box so that all field rows
            // bind, then scans the children by their name label.
            list.measure(0, 0);
            list.layout(0, 0, 1000, 20000);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView name = list.getChildAt(i).findViewById(R.id.name);
                if (name != null && title.equals(name.getText().toString())) return list.getChildAt(i);
            }
            return null;
        });
    }

    @Test
    public void aGiftLineCountsInTheQuantityButNotInTheAmountOfThePostedBill() throws Exception {
        BillActivity bill = sale(0, 1);
        BillData data = bill.getPresenter().getBillData();
        BillItem water = (BillItem) data.getList1().get(1);
        BillDetailFragment page = detail(bill, 1);
        // Identity check: the detail page edits the same BillItem object that the bill data holds.
        assertTrue(page.goodsItem == water);
        // 赠品 ticked on the row's detail page, then back to the goods page
        android.widget.CheckBox gift = fieldOf(page, "赠品").findViewById(R.id.check);
        assertTrue(gift.isEnabled());
        gift.performClick();
        // Ticking 赠品 zeroes the line's amount at once.
        assertEquals(0, water.get金额(), 0);
        bill.onBackPressed();
        TextView total = BillGoodsTest.goodsPage(bill).getView().findViewById(R.id.total);
        TextView money = BillGoodsTest.goodsPage(bill).getView().findViewById(R.id.totalmoney);
        // The quantity total of 2.00 counts both lines, while the amount of 2.50 covers only the
        // line that is not a gift.
        LoginTest.await(() -> money.getText().toString().equals("成交金额:2.50"));
        assertEquals("数量合计:2.00", total.getText().toString());
        // The stock of goods 2 is read before posting, to show that the gift line leaves stock
        // although it earns nothing.
        BigDecimal bottles = number("select 数量 from 库存 where 仓库ID = 1 and 商品ID = 2 and 批号 = ''");
        BillSubmitTest.save(bill, "过账");
        LoginTest.await(bill::isFinishing);
        // The bill's amount equals the non-gift line alone, and the gift's detail row is stored at
        // zero.
        assertEquals(0, new BigDecimal("2.5").compareTo(number("select 金额 from 单据 where id = " + data.getOrderid())));
        assertEquals(0, BigDecimal.ZERO.compareTo(number("select 金额 from 单据明细 where 商品ID = 2 and 单据ID = " + data.getOrderid())));
        // the gift leaves the warehouse all the same
        assertEquals(0, bottles.subtract(BigDecimal.ONE).compareTo(number(
                "select 数量 from 库存 where 仓库ID = 1 and 商品ID = 2 and 批号 = ''")));
    }

    @Test
    public void serialsPickedForARowSetItsQuantityWhichMayNotGoBelowThem() {
        BillActivity bill = sale(4);
        BillItem coffee = (BillItem) bill.getPresenter().getBillData().getList1().get(0);
        View row = BillGoodsTest.row(BillGoodsTest.goodsPage(bill), 0);
        // Drains earlier pickers, so the next request read is the serials chooser.
        while (shadowOf(bill).getNextStartedActivityForResult() != null) {
            // pickers opened by the bill before
        }
        // the quantity of serial goods is not typed: a tap opens the serials in stock (Call 110)
        row.findViewById(R.id.number).performClick();
        ShadowActivity.IntentForResult pick = LoginTest.await(() -> shadowOf(bill).getNextStartedActivityForResult());
        assertEquals(SerialNumChoose.class.getName(), pick.intent.getComponent().getClassName());
        SerialNumChoose chooser = org.robolectric.Robolectric.buildActivity(SerialNumChoose.class, pick.intent).setup().get();
        android.widget.ListView list = chooser.findViewById(R.id.containlist);
        LoginTest.await(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount()
                - list.getFooterViewsCount() >= 3);
        // The first and third serials are picked; positions count header views.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        list.performItemClick(null, list.getHeaderViewsCount() + 2, 0);
        // The confirm button sits in the action bar's custom view, not in the content view.
        chooser.getSupportActionBar().getCustomView().findViewById(R.id.action_view).performClick();
        shadowOf(bill).receiveResult(pick.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        // The picked serials are joined by a comma in the order picked, and the quantity becomes
        // their count, 2.
        LoginTest.await(() -> "NQ5001,NQ5003".equals(coffee.get序列号()));
        assertEquals(2, coffee.get数量(), 0);
        // fewer than its serials is refused
        ShadowToast.reset();
        // A quantity of 1 is below the 2 serials, so it is rejected: the quantity stays 2 and a
        // toast explains why.
        coffee.writeValue(null, "数量", "1");
        assertEquals(2, coffee.get数量(), 0);
        assertEquals("输入数量低于序列号数量", app.report.MainScreen.toast());
    }

    /** The user's bill defaults name the account that bills are paid from: 现金. */
    private static void usePayingAccount() {
        // defultset holds the bill defaults as JSON text; payaccountid 1 is the 现金 account whose
        // balance the tests read by id 1.
        PrefsHelper.getPrefs(RuntimeEnvironment.getApplication()).edit().putString("defultset",
                "{handin:'王明',handinid:1,depart:'销售部',departid:2,payaccount:'现金',payaccountid:1,phone:'',tel:'',"
                        + "customeradd:'',customercode:'',purchaseadd:'',purchasecode:'',out_hw:'0',in_hw:'0'}").commit();
    }

    /** Picks this row of the bill's item picker (AccountChoose: fee items or accounts) onto its list page. */
    private static void addRow(BillActivity bill, int row) {
        // Drains earlier pickers, so the request read next is the one this click starts.
        while (shadowOf(bill).getNextStartedActivityForResult() != null) {
            // pickers opened by the bill before
        }
        bill.findViewById(R.id.singleadd).performClick();
        // The AccountChoose request and the row to pick are handed to BillHeaderTest.choose.
        BillHeaderTest.choose(bill, LoginTest.await(() -> shadowOf(bill).getNextStartedActivityForResult()), AccountChoose.class, row);
    }

    /** The amount field of a row of the bill's list page, drawn. */
    private static android.widget.EditText amountField(BillActivity bill, int position) {
        // The list page is found as the SalesItemsPage fragment; get throws if no such page is
        // present.
        Fragment page = bill.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof app.bill.SalesItemsPage).findFirst().get();
        androidx.recyclerview.widget.RecyclerView list = page.getView().findViewById(R.id.listView);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        // A row's amount is typed into its price field.
        return LoginTest.await(() -> list.findViewHolderForAdapterPosition(position)).itemView.findViewById(R.id.price);
    }

    @Test
    public void aCashFeeBillIsStoredWithItsFeeLinesAndPaidOutOfTheUsersPayingAccount() throws Exception {
        usePayingAccount();
        BillActivity bill = BillHeaderTest.open(LoginTest.logIn(), "xjfyd");
        BillData data = bill.getPresenter().getBillData();
        // its lines are fee items (运输费, 办公费), picked on the list page
        addRow(bill, 0);
        addRow(bill, 2);
        // Both fee rows must be on the page before their amount fields are reached.
        LoginTest.await(() -> data.getList1().size() == 2);
        // the user of README's start may type each fee's amount
        for (int line = 0; line < 2; line++) {
            android.widget.EditText amount = amountField(bill, line);
            assertTrue(amount.isFocusable());
            // Each row's name decides its amount, so the check holds whichever order the rows land
            // in: 80 for 运输费 and 20 for the other row.
            BillGoodsTest.type(amount, "运输费".equals(((BillItem) data.getList1().get(line)).get名称()) ? "80" : "20");
        }
        BigDecimal cash = number("select 余额 from 账户 where id = 1");
        BillSubmitTest.save(bill, "过账");
        LoginTest.await(bill::isFinishing);
        // Shared tail of the queries: a posted bill (status 1) of type 102 with this id, so a
        // draft or a bill of another type would not match.
        String bill102 = " from 单据 where 单据类型ID = 102 and 单据状态 = 1 and id = " + data.getOrderid();
        assertEquals(0, new BigDecimal(100).compareTo(number("select 金额" + bill102)));
        // The 80 and 20 are checked separately for fee items 1 and 3 of this bill.
        assertEquals(0, new BigDecimal(80).compareTo(number("select sum(金额) from 费用明细 where 费用项目ID = 1 and 单据ID in (select id" + bill102 + ")")));
        assertEquals(0, new BigDecimal(20).compareTo(number("select sum(金额) from 费用明细 where 费用项目ID = 3 and 单据ID in (select id" + bill102 + ")")));
        // The cash balance drops by the full 100, that is 80 + 20.
        assertEquals(0, cash.subtract(new BigDecimal(100)).compareTo(number("select 余额 from 账户 where id = 1")));
    }

    @Test
    public void aTransferPaysTheAmountTypedOnItsRowOutOfThePayingAccountIntoTheRowsAccount() throws Exception {
        // the book fills the paying account's amount (现金, the user's default) from the bill
        try (Connection c = stub.server.connect(); Statement st = c.createStatement()) {
            // The option is stored for bill type 105, the type that the transfer is found under
            // below.
            st.executeUpdate("insert into 系统选项 (内容, 单据类型ID, 值) values ('录入单据时默认单据收付款账户为现金账户', 105, 1)");
        }
        usePayingAccount();
        BillActivity bill = BillHeaderTest.open(LoginTest.logIn(), "zkd");
        BillData data = bill.getPresenter().getBillData();
        // the row is the account the money goes into: 工商银行
        addRow(bill, 1);
        LoginTest.await(() -> data.getList1().size() == 1);
        // The 50 typed on the row becomes the bill's amount; it leaves the cash account and enters
        // the row's bank account.
        BillGoodsTest.type(amountField(bill, 0), "50");
        BigDecimal cash = number("select 余额 from 账户 where id = 1");
        BigDecimal bank = number("select 余额 from 账户 where id = 2");
        BillSubmitTest.save(bill, "过账");
        LoginTest.await(bill::isFinishing);
        assertEquals(0, new BigDecimal(50).compareTo(number("select 金额 from 单据 where 单据类型ID = 105 and 单据状态 = 1 and id = " + data.getOrderid())));
        assertEquals(0, cash.subtract(new BigDecimal(50)).compareTo(number("select 余额 from 账户 where id = 1")));
        // Account 2 gains exactly the 50 that account 1 lost.
        assertEquals(0, bank.add(new BigDecimal(50)).compareTo(number("select 余额 from 账户 where id = 2")));
    }
}
