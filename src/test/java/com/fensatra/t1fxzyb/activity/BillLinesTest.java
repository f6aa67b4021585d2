/*
 * Covers the goods lines of a bill being entered: importing the open lines of a requisition into a
 * transfer, deleting a line by swipe, changing a line's unit and reordering lines by drag. setUp
 * stores the default handler, department, partner, warehouses and supplier under "defultset"
 * before each test, and tearDown clears the static cached bundle so no bill leaks into the next
 * test. touchCallback pulls the list's ItemTouchHelper callback out so that swipe and drag can be
 * driven by calling onSwiped and onMove directly, without touch gestures.
 */
package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.fensatra.lite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import app.bill.BaseBillFragment;
import app.bill.BillItem;
import app.report.Forms;
import app.report.OrderQueryFragment;
import app.report.ProductSelectFragment;
import app.util.BillUtils;
import app.util.PrefsHelper;

/** The lines of a bill being entered: taken over from another bill, swiped away, dragged into another order. */
@RunWith(RobolectricTestRunner.class)
public class BillLinesTest {
    /**
     * The six-pack unit inserted in one test goes into this server's database.
     */
    @Rule public final StubServer stub = new StubServer();

    @Before
    public void setUp() {
        // The JSON is lenient, with unquoted keys and single-quoted strings.
        PrefsHelper.getPrefs(RuntimeEnvironment.getApplication()).edit().putString("defultset",
                "{handin:'王明',handinid:1,depart:'销售部',departid:2,customer:'红星超市',customerid:1,outstore:'主仓库',"
                        + "outstoreid:1,instore:'门店仓',instoreid:2,purchase:'华东食品批发',purchaseid:4,phone:'',tel:'',"
                        + "customeradd:'',customercode:'C001',purchaseadd:'',purchasecode:'V001',out_hw:'0',in_hw:'0'}").commit();
    }

    @After
    public void tearDown() {
        BillUtils.cachedBundle = null;
    }

    /** The swipe and drag callback the goods page gave its list. */
    private static ItemTouchHelper.Callback touchCallback(RecyclerView list) throws Exception {
        // ItemTouchHelper attaches itself to a RecyclerView as an item decoration, so it is looked
        // for among the decorations.
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                // The helper's callback is held in its private mCallback field and is read by
                // reflection.
                java.lang.reflect.Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
                f.setAccessible(true);
                return (ItemTouchHelper.Callback) f.get(list.getItemDecorationAt(i));
            }
        }
        throw new AssertionError("the goods list has no swipe");
    }

    @Test
    public void aTransferTakesOverTheOpenLinesOfARequisitionPickedFromItsGoodsPage() {
        BillActivity bill = BillEntryTest.newBill(LoginTest.logIn(), "ywtjdb");
        bill.findViewById(R.id.importDdLayout).performClick();
        // The import tap starts a picker for a result; the host activity is built from that intent
        // so it receives the bill's extras.
        ShadowActivity.IntentForResult asked = LoginTest.await(() -> shadowOf(bill).getNextStartedActivityForResult());
        BaseFragmentActivity host = Robolectric.buildActivity(BaseFragmentActivity.class, asked.intent).setup().get();
        OrderQueryFragment form = Forms.top(host, OrderQueryFragment.class);
        // the requisitions of the last five days
        form.recordCreator.writeValue(null, "startdate",
                BillUtils.dateFormat.format(new java.util.Date(System.currentTimeMillis() - 5 * 86400000L)));
        form.getView().findViewById(R.id.search).performClick();
        ProductSelectFragment picker = Forms.top(host, ProductSelectFragment.class);
        ListView view = picker.getView().findViewById(R.id.containlist);
        // The list's adapter may be wrapped to carry headers and footers, so it is unwrapped. Null
        // is returned until rows arrive, so the wait goes on.
        ListAdapter adapter = LoginTest.await(() -> {
            ListAdapter a = view.getAdapter();
            if (a instanceof HeaderViewListAdapter) a = ((HeaderViewListAdapter) a).getWrappedAdapter();
            return a != null && a.getCount() > 0 ? a : null;
        });
        // tick the cola and the water of YH-0001: what is still open of them (48 - 30 cans, 24 bottles)
        for (int i = 0; i < adapter.getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) adapter.getItem(i);
            if ("YH-0001".equals(row.get("单据编号"))) {
                adapter.getView(i, null, new FrameLayout(host)).findViewById(R.id.container).performClick();
            }
        }
        host.findViewById(R.id.action_view).performClick();
        // Robolectric does not pass the host's result back by itself, so it is handed to the bill.
        shadowOf(bill).receiveResult(asked.intent, shadowOf(host).getResultCode(), shadowOf(host).getResultIntent());

        List<?> lines = bill.getPresenter().getBillData().getList1();
        LoginTest.await(() -> lines.size() == 2);
        BillItem cola = (BillItem) lines.get(0);
        BillItem water = (BillItem) lines.get(1);
        assertEquals("可口可乐", cola.get名称());
        // 48 ordered minus 30 already moved leaves 18; the delta of 0 asks for an exact match.
        assertEquals(18, cola.get数量(), 0);
        assertEquals("YH-0001", cola.get("源单据编号"));
        assertEquals("农夫山泉", water.get名称());
        assertEquals(24, water.get数量(), 0);
        TextView total = BillGoodsTest.goodsPage(bill).getView().findViewById(R.id.total);
        // 18 cans plus 24 bottles give 42.
        LoginTest.await(() -> total.getText().toString().equals("数量合计:42.00"));
    }

    @Test
    public void aSwipedLineLeavesTheBillAndItsTotalsOnceTheDeletionIsConfirmed() throws Exception {
        // The bill starts with the cola, and the second pick adds the water after it.
        BillActivity bill = BillGoodsTest.billWithOneLine("ywxs");
        BillGoodsTest.pick(bill, 1);
        List<?> lines = bill.getPresenter().getBillData().getList1();
        BillItem cola = (BillItem) lines.get(0);
        BillItem water = (BillItem) lines.get(1);
        LoginTest.await(() -> cola.get单价() > 0 && water.get单价() > 0);
        // Quantities 2 and 3 make the total 5 before the deletion and 3 after it.
        cola.writeValue(null, "数量", "2");
        water.writeValue(null, "数量", "3");
        BaseBillFragment<?> page = BillGoodsTest.goodsPage(bill);
        BillGoodsTest.row(page, 0);
        RecyclerView list = page.getView().findViewById(R.id.listView);
        // The swipe is simulated by calling the callback with the START direction; it only opens a
        // confirmation dialog.
        touchCallback(list).onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.START);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("确认删除?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        BillGoodsTest.row(page, 0);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the cola is gone, the water stays with its three bottles
        TextView total = page.getView().findViewById(R.id.total);
        LoginTest.await(() -> total.getText().toString().equals("数量合计:3.00"));
        // List equality compares elements in order, so the lines must be exactly the water alone.
        assertEquals(List.of(water), lines);
        assertEquals("条目数量:1", ((TextView) page.getView().findViewById(R.id.countNum)).getText().toString());
    }

    @Test
    public void aLineTakesTheUnitPickedFromTheUnitsOfItsGoods() throws Exception {
        try (java.sql.Connection c = stub.server.connect()) {
            // Goods 1 gets a six-pack unit, with rate 6 and id 100.
            c.createStatement().execute("insert into 商品单位 (商品ID, 单位名称, 换算率, 条码, 售价, id) values (1,'提',6,'',15.00,100)");
        }
        BillActivity bill = BillGoodsTest.billWithOneLine("ywxs");
        BillItem cola = (BillItem) bill.getPresenter().getBillData().getList1().get(0);
        // The can's unit price, captured once it is loaded, is the base for the six-pack price.
        double can = LoginTest.await(() -> cola.get单价() > 0 ? cola.get单价() : null);
        BillGoodsTest.firstRowAction(bill, R.id.action_unit);
        ShadowActivity.IntentForResult pick = LoginTest.await(() -> shadowOf(bill).getNextStartedActivityForResult());
        UnitChoose units = Robolectric.buildActivity(UnitChoose.class, pick.intent).setup().get();
        ListView rows = units.findViewById(R.id.containlist);
        // the can, the new six-pack and the box (Call 65), each row drawn with its unit
        LoginTest.await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() == 3);
        // Position headers + 1 is the second unit row, the six-pack just inserted.
        android.view.View pack = rows.getAdapter().getView(rows.getHeaderViewsCount() + 1, null, rows);
        assertEquals("单位名称:提", ((TextView) pack.findViewById(R.id.unitname)).getText().toString());
        assertEquals("换算率:6", ((TextView) pack.findViewById(R.id.conversion)).getText().toString());
        rows.performItemClick(null, rows.getHeaderViewsCount() + 1, 0);
        shadowOf(bill).receiveResult(pick.intent, shadowOf(units).getResultCode(), shadowOf(units).getResultIntent());
        LoginTest.await(() -> "提".equals(cola.get单位名称()));
        assertEquals(100, cola.get单位ID());
        assertEquals(6, cola.get换算率(), 0);
        // priced for the six-pack as a new line of it is, and its amount follows
        LoginTest.await(() -> Math.abs(cola.get单价() - can * 6) < 1e-9 && Math.abs(cola.get金额() - cola.get数量() * can * 6) < 1e-9);
    }

    @Test
    public void aLineDraggedBelowTheNextTakesItsPlaceInTheBill() throws Exception {
        BillActivity bill = BillGoodsTest.billWithOneLine("ywxs");
        // The cola is at position 0 and the water at position 1.
        BillGoodsTest.pick(bill, 1);
        BaseBillFragment<?> page = BillGoodsTest.goodsPage(bill);
        // Laying out row 1 gives both positions a view holder for onMove.
        BillGoodsTest.row(page, 1);
        RecyclerView list = page.getView().findViewById(R.id.listView);
        // onMove returns true when it accepts the move; the bill's lines are swapped as well as
        // the rows.
        assertTrue(touchCallback(list).onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(1)));
        List<?> lines = bill.getPresenter().getBillData().getList1();
        assertEquals("农夫山泉", ((BillItem) lines.get(0)).get名称());
        assertEquals("可口可乐", ((BillItem) lines.get(1)).get名称());
        // The row shown first follows the data, so the adapter has been told about the move.
        TextView first = BillGoodsTest.row(page, 0).findViewById(R.id.name);
        assertEquals("农夫山泉", first.getText().toString());
    }
}
