/*
 * Tests bill entry for goods kept by batch under Robolectric, against the database behind the
 * StubServer rule. setUp stores a default bill header in preferences before each test, and each
 * test then opens a new bill through LoginTest.logIn and BillEntryTest.newBill. The first test
 * scans a barcode, picks a batch in BatchSelectDialog and checks the resulting line against dates
 * read straight from the stock table. The second test seeds two extra batches, opens
 * GoodsBatchFilter from a line's batch action, hands its result back to the bill and checks that
 * the line splits into one line per chosen batch.
 */
package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import app.bill.BillItem;
import app.report.BatchSelectDialog;
import app.util.PrefsHelper;

/** Bill entry, job 3: the batch of a goods kept by batch, chosen on the goods page (BatchSelectDialog over Call 90). */
@RunWith(RobolectricTestRunner.class)
public class BillBatchTest {
    /**
     * Besides serving the app, the rule's server gives the test a JDBC connection to the same
     * data, so rows can be seeded and expected values read back.
     */
    @Rule public final StubServer stub = new StubServer();

    @Before
    public void setUp() {
        // commit() writes synchronously, so the header is stored before the bill activity reads
        // it; the key is spelled "defultset" as the app reads it.
        PrefsHelper.getPrefs(RuntimeEnvironment.getApplication()).edit().putString("defultset",
                "{handin:'王明',handinid:1,depart:'销售部',departid:2,customer:'红星超市',customerid:1,outstore:'主仓库',"
                        + "outstoreid:1,instore:'门店仓',instoreid:2,phone:'',tel:'',customeradd:'',customercode:'C001',"
                        + "purchaseadd:'',purchasecode:'',out_hw:'0',in_hw:'0'}").commit();
    }

    @Test
    public void aScannedGoodsKeptByBatchTakesTheBatchChosenFromTheWarehouseStock() throws Exception {
        BillActivity bill = BillEntryTest.newBill(LoginTest.logIn(), "ywtjdb");
        // The bill type code must be handled by StockBillPresenter, whose BillPresenter5 form has
        // the onScanned method used next.
        assertTrue(bill.getPresenter() instanceof app.bill.StockBillPresenter);
        // A one-element array lets the lambda set the flag, since a captured local must be
        // effectively final.
        boolean[] done = {false};
        ((app.bill.BillPresenter5) bill.getPresenter()).onScanned("6920152400012", 0, () -> {
            done[0] = true;
            // The callback is a Kotlin function type, so it must return Unit.
            return kotlin.Unit.INSTANCE;
        });
        // 康师傅红烧牛肉面 is kept by batch: its batches in the out warehouse (Call 90) are offered
        BatchSelectDialog dialog = LoginTest.await(() -> {
            // The dialog loads its batches asynchronously, so it only counts as found once its
            // view exists and its adapter has at least one row.
            BatchSelectDialog d = (BatchSelectDialog) bill.getSupportFragmentManager().findFragmentByTag("input");
            return d != null && d.getView() != null
                    && ((RecyclerView) d.getView().findViewById(R.id.list)).getAdapter().getItemCount() > 0 ? d : null;
        });
        assertEquals("康师傅红烧牛肉面批次信息", ((TextView) dialog.getView().findViewById(R.id.goodsName)).getText().toString());
        RecyclerView list = dialog.getView().findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getItemCount());
        // Under Robolectric a RecyclerView binds no view holders until measured and laid out;
        // without this, findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        View row = LoginTest.await(() -> list.findViewHolderForAdapterPosition(0)).itemView;
        String made;
        String expires;
        // The expected dates come from the database rather than literals, and the expiry is the
        // production date plus 180 days, so the test follows whatever dates the stub seeded and
        // the format the cast yields.
        try (Connection c = stub.server.connect(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(
                "select cast(生产日期 as varchar), cast(dateadd(day, 180, 生产日期) as varchar) from 库存 where 商品ID = 3 and 批号 = 'B001'")) {
            rs.next();
            made = rs.getString(1);
            expires = rs.getString(2);
        }
        assertEquals("批号:B001", ((TextView) row.findViewById(R.id.batchinfoid)).getText().toString());
        assertEquals("保质期截止日期:" + expires, ((TextView) row.findViewById(R.id.shelflifetime)).getText().toString());
        // Ticking the row selects the batch; confirm then closes the dialog and runs the scan
        // callback that sets done.
        row.findViewById(R.id.checkBox).performClick();
        dialog.getView().findViewById(R.id.confirm).performClick();
        LoginTest.await(() -> done[0]);
        BillItem line = (BillItem) bill.getPresenter().getBillData().getList1().get(0);
        assertEquals("康师傅红烧牛肉面", line.get名称());
        assertEquals("B001", line.get批号());
        assertEquals(made, line.get出厂日期());
        assertEquals(1.0, line.get数量(), 0);
    }

    @Test
    public void aLineGivesWayToTheBatchesChosenForItInTheBatchList() throws Exception {
        // Both new rows are for goods 3 and are dated 20 and 10 days back, which puts them after
        // B001 in the list.
        try (Connection c = stub.server.connect(); Statement st = c.createStatement()) {
            st.execute("insert into 库存 values (1,3,'B201',dateadd(day,-20,current_date),30,2.40),"
                    + "(1,3,'B202',dateadd(day,-10,current_date),12,2.50)");
        }
        BillActivity bill = BillEntryTest.newBill(LoginTest.logIn(), "ywxs");
        BillGoodsTest.pick(bill, 2);
        List<?> lines = bill.getPresenter().getBillData().getList1();
        assertEquals("康师傅红烧牛肉面", ((BillItem) lines.get(0)).get名称());
        BillGoodsTest.firstRowAction(bill, R.id.action_batch);
        // Robolectric records the started activity without running it, so the test builds
        // GoodsBatchFilter itself from the captured intent.
        ShadowActivity.IntentForResult pick = LoginTest.await(() -> shadowOf(bill).getNextStartedActivityForResult());
        GoodsBatchFilter filter = Robolectric.buildActivity(GoodsBatchFilter.class, pick.intent).setup().get();
        ListView batches = filter.findViewById(R.id.listView);
        // the goods' batches in the out warehouse (Call 100): B001, then the two new ones; 5 of B201 and 3 of B202
        LoginTest.await(() -> batches.getAdapter() != null
                && batches.getAdapter().getCount() - batches.getHeaderViewsCount() - batches.getFooterViewsCount() == 3);
        // Row 0 is B001, so i = 1 gives B201 with quantity 5 and i = 2 gives B202 with quantity 3.
        for (int i = 1; i <= 2; i++) {
            View row = batches.getAdapter().getView(batches.getHeaderViewsCount() + i, null, batches);
            assertEquals("批号:B20" + i, ((TextView) row.findViewById(R.id.batch)).getText().toString());
            row.findViewById(R.id.container).performClick();
            BillGoodsTest.type(row.findViewById(R.id.backnum), i == 1 ? "5" : "3");
        }
        filter.findViewById(R.id.action_view).performClick();
        // The filter's result is delivered to the bill by hand, as the shadow does not route it.
        shadowOf(bill).receiveResult(pick.intent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        LoginTest.await(() -> lines.size() == 2);
        BillItem first = (BillItem) lines.get(0);
        BillItem second = (BillItem) lines.get(1);
        assertEquals("B201", first.get批号());
        assertEquals(5.0, first.get数量(), 0);
        assertEquals("B202", second.get批号());
        assertEquals(3.0, second.get数量(), 0);
        // each batch row is priced and its amount reckoned
        LoginTest.await(() -> second.get单价() > 0 && second.get金额() == second.get单价() * 3);
        TextView total = BillGoodsTest.goodsPage(bill).getView().findViewById(R.id.total);
        // The total is 5 + 3 = 8, shown with two decimals.
        LoginTest.await(() -> total.getText().toString().equals("数量合计:8.00"));
    }
}
