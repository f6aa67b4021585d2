/*
 * Tests the goods page of a bill: typing into rows, the row detail page, server prices for several
 * bill kinds, freight and cost spread over lines, sales history from the row menu, member points,
 * multi-unit entry, barcode scanning, and configurable extra columns. setUp stores defaults that
 * also name an in-warehouse and a supplier, so purchase and transfer bills open with a full
 * header. Static helpers build on BillEntryTest.newBill. billWithOneLine and pick add goods
 * through the picker; goodsPage, row and firstRowAction reach a laid-out row and its menu. type
 * imitates typing into a field and leaving it, and column and columnView find an extra column's
 * value by its title. Prices arrive from the server after a line is added, which is why many tests
 * first wait for a price above 0.
 */
package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fensatra.lite.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.bill.BaseBillFragment;
import app.bill.BillDetailFragment;
import app.bill.BillItem;
import app.util.PrefsHelper;

/** The goods page of a bill, its rows' detail pages and the prices its presenter asks for. */
@RunWith(RobolectricTestRunner.class)
public class BillGoodsTest {
    @Rule public final StubServer stub = new StubServer();

    @Before
    public void setUp() {
        // Unlike BillEntryTest's defaults, these also set the in-warehouse and supplier 4.
        PrefsHelper.getPrefs(RuntimeEnvironment.getApplication()).edit().putString("defultset",
                "{handin:'王明',handinid:1,depart:'销售部',departid:2,customer:'红星超市',customerid:1,outstore:'主仓库',"
                        + "outstoreid:1,instore:'主仓库',instoreid:1,purchase:'华东食品批发',purchaseid:4,phone:'',tel:'',customeradd:'',"
                        + "customercode:'C001',purchaseadd:'',purchasecode:'V001',"
                        + "out_hw:'0',in_hw:'0'}").commit();
    }

    /** A new bill of this tile with the first goods of the goods list picked into it. */
    static BillActivity billWithOneLine(String key) {
        BillActivity bill = BillEntryTest.newBill(LoginTest.logIn(), key);
        pick(bill, 0);
        return bill;
    }

    /** Picks the goods at position of the goods list into the bill, as the add button does. */
    static void pick(BillActivity bill, int position) {
        // Records the line count first, so the wait at the end also works for a second or later
        // pick.
        int lines = bill.getPresenter().getBillData().getList1().size();
        bill.findViewById(R.id.singleadd).performClick();
        ShadowActivity.IntentForResult pick = LoginTest.await(() -> shadowOf(bill).getNextStartedActivityForResult());
        GoodsSelectListActivity goods = Robolectric.buildActivity(GoodsSelectListActivity.class, pick.intent).setup().get();
        // Waits until the list is long enough for the requested position.
        LoginTest.await(() -> goods.listAdapter.getCount() > position);
        goods.onListItemClick(position);
        shadowOf(bill).receiveResult(pick.intent, 12, shadowOf(goods).getResultIntent());
        LoginTest.await(() -> bill.getPresenter().getBillData().getList1().size() > lines);
    }

    /** The goods page of the bill. */
    static BaseBillFragment<?> goodsPage(BillActivity bill) {
        for (Fragment f : bill.getSupportFragmentManager().getFragments()) {
            // The first BaseBillFragment found is taken as the goods page; none at all fails the
            // test.
            if (f instanceof BaseBillFragment) return (BaseBillFragment<?>) f;
        }
        throw new AssertionError("no goods page");
    }

    /** The row view at position of the goods page, laid out. */
    static View row(BaseBillFragment<?> page, int position) {
        RecyclerView list = page.getView().findViewById(R.id.listView);
        // A forced measure and a 1000 by 4000 layout make the RecyclerView bind holders for the
        // positions that fit in that height; a row beyond it is never found, and the wait fails.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return LoginTest.await(() -> list.findViewHolderForAdapterPosition(position)).itemView;
    }

    /** Runs an action of the menu of the goods page's first row. */
    static void firstRowAction(BillActivity bill, int action) {
        BaseBillFragment<?> page = goodsPage(bill);
        // Called only to lay the list out, so the holder at position 0 exists.
        row(page, 0);
        RecyclerView list = page.getView().findViewById(R.id.listView);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        // The popup is built but never shown; the action runs straight from its menu by id.
        page.createItemMenu(holder.itemView.findViewById(R.id.more), holder).getMenu().performIdentifierAction(action, 0);
    }

    /** Types text into a field and leaves it, as the user does. */
    static void type(EditText field, String text) {
        field.requestFocus();
        field.setText(text);
        // The page takes the value when the field loses focus, so its focus listener is called by
        // hand after setText.
        field.getOnFocusChangeListener().onFocusChange(field, false);
        LoginTest.await(() -> true);
    }

    @Test
    public void quantityAndPriceTypedIntoARowGiveThePageItsTotals() {
        BillActivity bill = billWithOneLine("ywxs");
        BillItem line = (BillItem) bill.getPresenter().getBillData().getList1().get(0);
        LoginTest.await(() -> line.get单价() > 0);
        BaseBillFragment<?> page = goodsPage(bill);
        View row = row(page, 0);
        // admin (README's start) may type the price
        assertTrue(row.findViewById(R.id.price).isEnabled());
        // 3 × 2.2 = 6.6, compared within 1e-9 because the amount is a double.
        type(row.findViewById(R.id.number), "3");
        type(row.findViewById(R.id.price), "2.2");
        assertEquals(3.0, line.get数量(), 0);
        assertEquals(6.6, line.get金额(), 1e-9);
        TextView total = page.getView().findViewById(R.id.total);
        TextView money = page.getView().findViewById(R.id.totalmoney);
        // The page totals are formatted to two places.
        LoginTest.await(() -> total.getText().toString().equals("数量合计:3.00"));
        assertEquals("成交金额:6.60", money.getText().toString());
    }

    @Test
    public void aRowOpensItsDetailPageWhereTheProductionDateGivesTheExpiryDate() {
        BillActivity bill = billWithOneLine("ywxs");
        // Clicking a row shows the item pager with that line's detail page.
        row(goodsPage(bill), 0).findViewById(R.id.mainLayout).performClick();
        View items = bill.findViewById(R.id.itemPager);
        assertEquals(View.VISIBLE, items.getVisibility());
        // The detail fragment may attach later, so the wait polls until it is resumed.
        BillDetailFragment detail = LoginTest.await(() -> {
            for (Fragment f : bill.getSupportFragmentManager().getFragments()) {
                if (f instanceof BillDetailFragment && f.isResumed()) return (BillDetailFragment) f;
            }
            return null;
        });
        BillItem line = detail.goodsItem;
        // An identity check: the detail page edits the very object held in the bill's list, not a
        // copy.
        assertTrue(line == bill.getPresenter().getBillData().getList1().get(0));
        // a shelf life of 12 months from 2026-01-10 ends on 2027-01-09, and back again
        line.put("保质期", "12");
        line.set保质期单位("个月");
        line.writeValue(null, "出厂日期", "2026-01-10");
        assertEquals("2027-01-09", line.get保质期截止日期());
        line.writeValue(null, "保质期截止日期", "2026-12-31");
        assertEquals("2026-01-01", line.get出厂日期());
        // a gift is given away: the system option zeroes its price and amount
        LoginTest.await(() -> line.get单价() > 0);
        line.writeValue(null, "赠品", true);
        assertEquals(0, line.get单价(), 0);
        assertEquals(0, line.get金额(), 0);
        assertTrue(line.get赠品());
    }

    @Test
    public void aPickedGoodsIsPricedByTheServerAtThePartnersPrice() {
        BillActivity bill = billWithOneLine("ywxs");
        BillItem line = (BillItem) bill.getPresenter().getBillData().getList1().get(0);
        // goods 1 sells at 2.50 (Call 94), with no discount
        LoginTest.await(() -> line.get单价() > 0);
        assertEquals(2.5, line.get单价(), 0);
        assertEquals(100, line.get折扣(), 0);
    }

    @Test
    public void aStockCountBillIsRunByTheEventBinderWhichFollowsTheBillDate() {
        BillActivity bill = billWithOneLine("pdcjd");
        // The "pdcjd" tile gives bill type 1002, run by BillEventBinder rather than a plain
        // presenter.
        assertTrue(bill.getPresenter() instanceof app.bill.BillEventBinder);
        app.bill.BillData data = bill.getPresenter().getBillData();
        assertEquals(1002, data.getOrdertypeid());
        assertEquals("可口可乐", ((BillItem) data.getList1().get(0)).get名称());
        // a new bill date moves the due date with it
        data.setDayOfBill(30);
        data.setOrderdate("2026-03-01");
        assertEquals("2026-03-31", data.getArrivedate());
    }

    @Test
    public void freightAndCostOfAPurchaseBillAreSpreadOverItsLinesByAmount() {
        BillActivity bill = billWithOneLine("jhd");
        pick(bill, 1);
        java.util.List<?> lines = bill.getPresenter().getBillData().getList1();
        BillItem first = (BillItem) lines.get(0);
        BillItem second = (BillItem) lines.get(1);
        LoginTest.await(() -> first.get单价() > 0 && second.get单价() > 0);
        // Amounts are 2 × 10 = 20 and 1 × 30 = 30, 50 in all.
        first.writeValue(null, "数量", "2");
        first.writeValue(null, "单价", "10");
        second.writeValue(null, "数量", "1");
        second.writeValue(null, "单价", "30");
        // 10 of cost spread by amount: 20 of 50 takes 4, 30 of 50 takes 6
        ((app.bill.BillPresenter5) bill.getPresenter()).applyAmounts(10, true, false);
        // The spread is applied asynchronously, so the wait is on the second line's share.
        LoginTest.await(() -> second.get应计成本费用() > 0);
        assertEquals(4.0, first.get应计成本费用(), 1e-9);
        assertEquals(6.0, second.get应计成本费用(), 1e-9);
    }

    @Test
    public void theMenuOfARowShowsThePastSellingPricesOfItsGoodsToThePartner() {
        BillActivity bill = billWithOneLine("ywxs");
        BaseBillFragment<?> page = goodsPage(bill);
        row(page, 0);
        RecyclerView list = page.getView().findViewById(R.id.listView);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        androidx.appcompat.widget.PopupMenu menu = page.createItemMenu(holder.itemView.findViewById(R.id.more), holder);
        // The sales-history menu action starts SalesHistory titled with the goods name.
        menu.getMenu().performIdentifierAction(R.id.action_sale_history, 0);
        android.content.Intent intent = shadowOf(bill).getNextStartedActivity();
        assertEquals(SalesHistory.class.getName(), intent.getComponent().getClassName());
        assertEquals("可口可乐历史售价", intent.getStringExtra("title"));
        SalesHistory history = Robolectric.buildActivity(SalesHistory.class, intent).setup().get();
        // goods 1 was sold to 红星超市 on XS-0001 at 58.00 a box
        LoginTest.await(() -> history.listView.getAdapter().getCount() > 2);
        java.util.Map<?, ?> first = (java.util.Map<?, ?>) history.listView.getAdapter().getItem(1);
        assertEquals("红星超市", first.get("往来单位"));
        // compareTo ignores scale, so 58 matches 58.00.
        assertEquals(0, new java.math.BigDecimal("58").compareTo(app.util.AppUtils.toBigDecimal(first.get("单价"))));
    }

    @Test
    public void aMemberCardEarnsAPointForEachYuanOfTheBill() {
        BillActivity bill = billWithOneLine("ywxs");
        BillItem line = (BillItem) bill.getPresenter().getBillData().getList1().get(0);
        LoginTest.await(() -> line.get单价() > 0);
        line.writeValue(null, "数量", "5");
        line.writeValue(null, "单价", "2.5");
        bill.getPresenter().getBillData().setMemcardno("VIP0001");
        // -1 marks no answer yet, because 0 points would be a valid reply.
        double[] points = {-1};
        // The callback is a Kotlin function, so it must return Unit.
        bill.getPresenter().calculatePoints((p, card) -> {
            points[0] = p;
            return kotlin.Unit.INSTANCE;
        });
        LoginTest.await(() -> points[0] >= 0);
        // 12.50 paid on card VIP0001 earns 12 points (Call 303)
        assertEquals(12.0, points[0], 0);
    }

    @Test
    public void aTransferAtTheSamePriceIsPricedAtTheStockCost() throws Exception {
        try (java.sql.Connection c = stub.server.connect(); java.sql.Statement st = c.createStatement()) {
            // Sets the cost in every stock row of goods 1, so it is the same in any warehouse.
            st.executeUpdate("update 库存 set 成本价 = 1.75 where 商品ID = 1");
        }
        BillActivity bill = billWithOneLine("ywtjdb");
        // The "ywtjdb" transfer is run by StockBillPresenter, which prices the line at the stock
        // cost, with discount 100.
        assertTrue(bill.getPresenter() instanceof app.bill.StockBillPresenter);
        BillItem line = (BillItem) bill.getPresenter().getBillData().getList1().get(0);
        // goods 1 stands at 1.75 in the warehouses (Call 141), below its purchase price
        LoginTest.await(() -> line.get单价() > 0);
        assertEquals(1.75, line.get单价(), 1e-9);
        assertEquals(100, line.get折扣(), 0);
        assertEquals(1.75, line.get成本价(), 1e-9);
    }

    @Test
    public void quantitiesTypedInSeveralUnitsAddUpInTheUnitOfTheRow() {
        BillActivity bill = billWithOneLine("ywxs");
        BillItem line = (BillItem) bill.getPresenter().getBillData().getList1().get(0);
        firstRowAction(bill, R.id.multi_unit);
        // the units of goods 1 (Call 65): a can, and a box of 24
        android.app.Dialog dialog = LoginTest.await(() -> {
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.input_value) != null ? d : null;
        });
        // The grandparent of the first input holds one child per unit, here two, in the order the
        // units come from the server.
        android.view.ViewGroup units = (android.view.ViewGroup) dialog.findViewById(R.id.input_value).getParent().getParent();
        assertEquals(2, units.getChildCount());
        assertEquals("罐", ((TextView) units.getChildAt(0).findViewById(R.id.name)).getText().toString());
        ((EditText) units.getChildAt(0).findViewById(R.id.input_value)).setText("2");
        ((EditText) units.getChildAt(1).findViewById(R.id.input_value)).setText("1");
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // two cans and a box are 26 cans
        LoginTest.await(() -> line.get数量() == 26);
    }

    @Test
    public void aScannedBoxBarcodeAddsItsGoodsByTheBoxAtTheBoxPrice() {
        BillActivity bill = BillEntryTest.newBill(LoginTest.logIn(), "ywxs");
        // The scan reports completion through the callback, which sets this flag.
        boolean[] done = {false};
        ((app.bill.BillPresenter5) bill.getPresenter()).onScanned("16928804011149", 0, () -> {
            done[0] = true;
            return kotlin.Unit.INSTANCE;
        });
        LoginTest.await(() -> done[0]);
        BillItem line = (BillItem) bill.getPresenter().getBillData().getList1().get(0);
        assertEquals("可口可乐", line.get名称());
        assertEquals("箱", line.get单位名称());
        // The box barcode gives the box unit with its conversion rate of 24 cans.
        assertEquals(24, line.get换算率(), 0);
        // a box of 24 cans sells at 24 x 2.50 (Call 94)
        LoginTest.await(() -> line.get单价() == 60);
    }

    /** The value shown beside the title of an extra column in a row, null when the row has no such column. */
    static String column(View view, String title) {
        TextView value = columnView(view, title);
        // Null when the row has no column with that title.
        return value == null ? null : value.getText().toString();
    }

    /** The view of the value beside the title of an extra column in a row (a field when it can be typed into). */
    static TextView columnView(View view, String title) {
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            // A group of exactly two TextViews, the first reading the title, counts as a column,
            // and its second child is returned. EditText is a TextView, so a typable value matches
            // too.
            if (group.getChildCount() == 2 && group.getChildAt(0) instanceof TextView && group.getChildAt(1) instanceof TextView
                    && title.equals(((TextView) group.getChildAt(0)).getText().toString())) {
                return (TextView) group.getChildAt(1);
            }
            // The search is depth-first in child order; the first match wins.
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView value = columnView(group.getChildAt(i), title);
                if (value != null) return value;
            }
        }
        return null;
    }

    @Test
    public void theColumnsChosenForTheBillKindShowInItsRowsWithTheirFormulas() {
        // the sales bill's detail settings: the warehouse and the retail price columns, not the stock
        PrefsHelper.getPrefs(RuntimeEnvironment.getApplication(), 1).edit()
                .putString("bill_setting_detail", "[\"仓库\",true,\"库存数量\",false,\"零售价\",true]").commit();
        BillActivity bill = billWithOneLine("ywxs");
        BillItem line = (BillItem) bill.getPresenter().getBillData().getList1().get(0);
        LoginTest.await(() -> line.get单价() > 0);
        View row = row(goodsPage(bill), 0);
        // the row has no warehouse of its own: the formula takes the bill's out warehouse
        assertEquals("主仓库", column(row, "仓库:"));
        // A column set to false is not built at all, so no value is found.
        assertEquals(null, column(row, "库存数量:"));
        assertTrue(column(row, "零售价:") != null);
    }

    @Test
    public void theRetailPriceColumnShowsTheRetailPriceOfTheGoods() throws Exception {
        try (java.sql.Connection c = stub.server.connect(); java.sql.Statement st = c.createStatement()) {
            // The new goods is added before the bill opens, and the assertion that follows shows
            // the picker lists it first.
            st.executeUpdate("insert into 商品 (id, 编码, 名称, 规格, 单位, 进价, 售价, 零售价, 最低售价, 会员价)"
                    + " values (901, 'P000', '崂山矿泉水', '500ml', '瓶', 1.10, 1.60, 2.30, 1.50, 2.00)");
        }
        PrefsHelper.getPrefs(RuntimeEnvironment.getApplication(), 1).edit()
                .putString("bill_setting_detail", "[\"零售价\",true]").commit();
        BillActivity bill = billWithOneLine("ywxs");
        BillItem line = (BillItem) bill.getPresenter().getBillData().getList1().get(0);
        assertEquals("崂山矿泉水", line.get名称());
        // sold at its wholesale price 1.60, retailed at 2.30
        LoginTest.await(() -> line.get单价() > 0);
        // The line is priced at the goods' 售价 of 1.60, not its 零售价.
        assertEquals(1.6, line.get单价(), 1e-9);
        // The row is looked up again on each try, because the column fills after the price
        // arrives.
        LoginTest.await(() -> "2.30".equals(column(row(goodsPage(bill), 0), "零售价:")));
    }
}
