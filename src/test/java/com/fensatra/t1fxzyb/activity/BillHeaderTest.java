package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import app.bill.BillBaseFragment;
import app.bill.BillData;
import app.util.PrefsHelper;
import entry.BillShownItem;

/** Bill entry, jobs 1 and 2: each kind of bill the home tiles offer opens its header; the header's pickers answer into the bill. */
@RunWith(RobolectricTestRunner.class)
public class BillHeaderTest {
    @Rule public final StubServer stub = new StubServer();

    @Before
    public void setUp() {
        BillEntryTest.useDefaults();
    }

    @After
    public void tearDown() {
        app.util.ModeFlags.setMode(16);
    }

    /** The new bill of this home tile; what earlier screens started (a member-card picker) is passed over. */
    static BillActivity open(NewMainActivity main, String key) {
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the intents of screens opened before
        }
        return BillEntryTest.newBill(main, key);
    }

    /** The header page of the bill. */
    static BillBaseFragment<?, ?> header(BillActivity bill) {
        for (Fragment f : bill.getSupportFragmentManager().getFragments()) {
            if (f instanceof BillBaseFragment) return (BillBaseFragment<?, ?>) f;
        }
        throw new AssertionError("no header page");
    }

    /** The value view of the header row with this title, laid out. */
    static TextView rowValue(BillActivity bill, String title) {
        BillBaseFragment<?, ?> page = header(bill);
        List<BillShownItem> rows = page.getShownItemList();
        int at = -1;
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getTitle().equals(title)) at = i;
        }
        assertTrue(title, at >= 0);
        RecyclerView list = page.getView().findViewById(R.id.recyclerView);
        list.scrollToPosition(at);
        int row = at;
        return LoginTest.await(() -> {
            list.measure(0, 0);
            list.layout(0, 0, 1000, 4000);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(row);
            return holder == null ? null : (TextView) holder.itemView.findViewById(R.id.value);
        });
    }

    /** Taps the value of the header row with this title: its picker is started. */
    static ShadowActivity.IntentForResult tapRow(BillActivity bill, String title) {
        TextView value = rowValue(bill, title);
        while (shadowOf(bill).getNextStartedActivityForResult() != null) {
            // pickers opened by the bill itself before
        }
        value.performClick();
        return LoginTest.await(() -> shadowOf(bill).getNextStartedActivityForResult());
    }

    /** Opens the picker, chooses its row and hands the answer back to the bill. */
    static <T extends Activity> void choose(BillActivity bill, ShadowActivity.IntentForResult pick, Class<T> type, int row) {
        T picker = Robolectric.buildActivity(type, pick.intent).setup().get();
        // the partner list loads once the device has a location fix
        if (picker instanceof CustomerManage) CustomerManageTest.fixAt(32.0603, 118.7969);
        ListView list = picker.findViewById(R.id.containlist);
        LoginTest.await(() -> list.getAdapter() != null
                && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() > row);
        list.performItemClick(null, list.getHeaderViewsCount() + row, 0);
        shadowOf(bill).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void eachBillKindOfTheHomeTilesOpensWithItsOwnHeader() {
        NewMainActivity main = LoginTest.logIn();
        Object[][] kinds = {
                {"jhd", 0, "进货单", "SalesBillForm"}, {"ywxs", 1, "销售单", "BillFormFragment2"},
                {"jhthd", 3, "进货退货单", "BillFormFragment2"}, {"ywxsth", 4, "销售退货单", "SalesBillForm"},
                {"ywtjdb", 7, "同价调拨单", "BillFormFields"}, {"skd", 101, "收款单", "BillFormFields"},
                {"fkd", 100, "付款单", "BillFormFields"}, {"xjfyd", 102, "现金费用单", "BillFormFields"},
                {"ybfyd", 103, "一般费用单", "BillFormFields"}, {"zkd", 105, "转款单", "BillFormFields"},
                {"pdcjd", 1002, "盘点采集单", "BillFormFields"}};
        eachOpensWithItsHeader(main, kinds);
    }

    /** Each kind {tile key, bill type, title, header page} opens from its tile, dated and numbered. */
    private static void eachOpensWithItsHeader(NewMainActivity main, Object[][] kinds) {
        for (Object[] kind : kinds) {
            BillActivity bill = open(main, (String) kind[0]);
            BillData data = bill.getPresenter().getBillData();
            assertEquals((String) kind[0], kind[1], data.getOrdertypeid());
            assertEquals(kind[2], ((TextView) bill.findViewById(R.id.title)).getText().toString());
            BillBaseFragment<?, ?> page = header(bill);
            assertEquals((String) kind[0], kind[3], page.getClass().getSimpleName());
            LoginTest.await(() -> !page.getShownItemList().isEmpty());
            assertEquals((String) kind[0], "单据日期", page.getShownItemList().get(0).getTitle());
            assertTrue(data.getOrderno(), data.getOrderno().matches("[A-Z]+-\\d{4}"));
        }
    }

    @Test
    public void billKindsOfTheFullEditionAndOfBranchesOpenWithTheirOwnHeader() throws Exception {
        app.util.ModeFlags.setMode(2);
        try (java.sql.Connection c = stub.server.connect()) {
            c.createStatement().execute("update 系统选项 set 值 = 1 where 内容 = '启用分支机构'");
        }
        // the home tiles the user picked: orders and branch bills besides the usual ones
        PrefsHelper.getPrefs(RuntimeEnvironment.getApplication()).edit().putString("savehome",
                "{\"0\":[\"ddjh\",\"ddxs\",\"ywxshh\",\"ckyhd\",\"jgyhd\",\"jgfhd\",\"jgshd\",\"jgfhthd\",\"jgshthd\","
                        + "\"jgskd\",\"jgfkd\"]}").commit();
        NewMainActivity main = LoginTest.logIn();
        Object[][] kinds = {
                {"ddjh", 5, "进货订单", "SalesBillForm"}, {"ddxs", 6, "销售订单", "BillFormFragment2"},
                {"ywxshh", 14, "销售换货单", "BillFormFragment2"}, {"ckyhd", 119, "仓库要货单", "BillFormFields"},
                {"jgyhd", 158, "机构要货单", "BillFormFields"}, {"jgfhd", 150, "机构发货单", "ReceiptBillForm"},
                {"jgshd", 151, "机构收货单", "ReceiptBillForm"}, {"jgfhthd", 152, "机构发货退货单", "ReceiptBillForm"},
                {"jgshthd", 153, "机构收货退货单", "ReceiptBillForm"}, {"jgskd", 154, "机构收款单", "BillFormFields"},
                {"jgfkd", 155, "机构付款单", "BillFormFields"}};
        eachOpensWithItsHeader(main, kinds);
    }

    @Test
    public void headerPickersAnswerPartnerStaffWarehouseAndDepartmentIntoTheBill() {
        BillActivity bill = open(LoginTest.logIn(), "ywxs");
        BillData data = bill.getPresenter().getBillData();
        // partners in code order: 红星超市, 佳佳便利店, ...; the partner settles its own bill
        choose(bill, tapRow(bill, "往来单位"), CustomerManage.class, 1);
        assertEquals(2, data.getPartnerid());
        assertEquals("佳佳便利店", data.getPartner());
        assertEquals(2, data.getSettleid());
        choose(bill, tapRow(bill, "经手人"), EDchoiceActivility.class, 1);
        assertEquals(2, data.getStaffid());
        assertEquals("李娜", data.getStaff());
        choose(bill, tapRow(bill, "出库仓库"), EDchoiceActivility.class, 1);
        assertEquals(2, data.getOutstockid());
        assertEquals("门店仓", data.getOutstock());
        choose(bill, tapRow(bill, "部门"), EDchoiceActivility.class, 2);
        assertEquals(3, data.getDepartid());
        assertEquals("采购部", data.getDepart());
        // the rows show what was picked
        assertEquals("佳佳便利店", rowValue(bill, "往来单位").getText().toString());
        assertEquals("门店仓", rowValue(bill, "出库仓库").getText().toString());
    }
}
