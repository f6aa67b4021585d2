package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.fensatra.lite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import app.bill.BillData;
import app.bill.BillItem;
import app.network.NetApiHolder;
import app.report.MainScreen;
import app.report.OrderCategoryFragment;
import app.report.OrderUpdateFragment;
import app.util.ModeFlags;
import app.util.PrefsHelper;
import entry.ShowItemKeys;

/** A bill entered in offline mode, saved on the device ("保存本地") and uploaded later from 离线单据. */
@RunWith(RobolectricTestRunner.class)
public class OfflineBillTest {
    @Rule public final StubServer stub = new StubServer();

    @Before
    public void setUp() {
        BaseApplication.setHelper(null);
        // the user's bill defaults (DefultOrderSet): handler, department, customer and warehouse
        PrefsHelper.getPrefs(org.robolectric.RuntimeEnvironment.getApplication()).edit().putString("defultset",
                "{handin:'王明',handinid:1,depart:'销售部',departid:2,customer:'红星超市',customerid:1,outstore:'主仓库',"
                        + "outstoreid:1,phone:'',tel:'',customeradd:'',customercode:'C001',purchaseadd:'',purchasecode:'',"
                        + "out_hw:'0',in_hw:'0'}").commit();
    }

    @After
    public void tearDown() {
        OfflineDataTest.settle();
        PrefsHelper.getPrefs(org.robolectric.RuntimeEnvironment.getApplication()).edit().putBoolean("offlinemode", false).commit();
        NetApiHolder.INSTANCE.setBaseUrl(BaseApplication.getBaseHttp() + "/");
        BaseApplication.setHelper(null);
        ModeFlags.setMode(16);
    }

    /**
     * With the offline data downloaded, the connection goes: in offline mode a sales bill is made from its home tile,
     * three cans of cola are taken from the downloaded goods list, priced by the downloaded price rules, and the bill
     * is saved on the device with 保存本地.
     */
    private void enterOffline() {
        NewMainActivity main = LoginTest.logIn();
        assertEquals("离线数据状态:已完成", OfflineDataTest.download(OfflineDataTest.openOfflineData(main)));
        PrefsHelper.getPrefs(main).edit().putBoolean("offlinemode", true).commit();
        NetApiHolder.INSTANCE.setBaseUrl("http://127.0.0.1:1/");
        BillActivity bill = BillEntryTest.newBill(main, "ywxs");
        BillData data = bill.getPresenter().getBillData();
        // numbered and filled with the user's defaults from the downloaded data
        assertTrue(data.getOffmode());
        assertTrue(data.getOrderno(), data.getOrderno().startsWith("LX1-"));
        assertEquals("红星超市", data.getPartner());
        bill.findViewById(R.id.singleadd).performClick();
        ShadowActivity.IntentForResult pick = LoginTest.await(() -> shadowOf(bill).getNextStartedActivityForResult());
        GoodsSelectListActivity goods = Robolectric.buildActivity(GoodsSelectListActivity.class, pick.intent).setup().get();
        // the server can't be reached: the list offers the downloaded goods
        AlertDialog ask = LoginTest.await(() -> dialogSaying("网络连接出现故障,是否使用离线数据"));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LoginTest.await(() -> goods.listAdapter.getCount() > 0);
        assertEquals("可口可乐", goods.listAdapter.getItem(0).get("商品名称"));
        goods.onListItemClick(0);
        shadowOf(bill).receiveResult(pick.intent, 12, shadowOf(goods).getResultIntent());
        LoginTest.await(() -> !data.getList1().isEmpty());
        BillItem line = (BillItem) data.getList1().get(0);
        // the can's sale price of the downloaded price rules
        LoginTest.await(() -> line.get单价() > 0);
        assertEquals(2.5, line.get单价(), 0.001);
        line.set数量(3);
        line.set折扣(100);
        data.setSettleid(1);
        bill.onActionViewClicked();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = menu.getListView();
        int local = -1;
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            if ("保存本地".equals(choices.getAdapter().getItem(i).toString())) local = i;
        }
        assertTrue("保存本地 is offered for an offline bill", local >= 0);
        choices.performItemClick(choices.getChildAt(local), local, local);
        menu.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // kept in the local order tables (OfflinePriceSource answers Bill2.api)
        LoginTest.await(() -> "1".equals(local("select count(*) from orderMain where submit <> -1")));
        // the connection is back
        PrefsHelper.getPrefs(main).edit().putBoolean("offlinemode", false).commit();
        NetApiHolder.INSTANCE.setBaseUrl("http://" + stub.server.address() + "/");
    }

    /** 离线单据 from the order query page (shown in mode two), as the app opens it. */
    private OrderUpdateFragment openOfflineBills() {
        ModeFlags.setMode(2);
        // the screens started so far are done with
        while (shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            continue;
        }
        NewMainActivity main = LoginTest.logIn();
        OrderCategoryFragment orders = MainScreen.page(main, OrderCategoryFragment.class);
        while (shadowOf(main).getNextStartedActivity() != null) {
            continue;
        }
        Intent tapped = MainScreen.tap(main, orders, ShowItemKeys.ORDER_QUERY, "lx");
        // a late toast or screen of the steps before may come first: wait for the tile's own screen
        Intent intent = tapped != null && BaseFragmentActivity.class.getName().equals(tapped.getComponent().getClassName())
                ? tapped : LoginTest.await(() -> {
                    Intent next = shadowOf(main).getNextStartedActivity();
                    return next != null && BaseFragmentActivity.class.getName().equals(next.getComponent().getClassName()) ? next : null;
                });
        BaseFragmentActivity screen = Robolectric.buildActivity(BaseFragmentActivity.class, intent).setup().get();
        return LoginTest.await(() -> {
            for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                if (f instanceof OrderUpdateFragment && f.getView() != null) return (OrderUpdateFragment) f;
            }
            return null;
        });
    }

    /** Taps 上传, chooses 过账单 and waits for the summary line. */
    private static String upload(OrderUpdateFragment page) {
        TextView log = page.requireView().findViewById(R.id.scrolResult);
        int before = log.getText().length();
        page.requireView().findViewById(R.id.sync).performClick();
        AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
        types.getListView().performItemClick(types.getListView().getChildAt(1), 1, 1);
        types.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return LoginTest.await(() -> log.getText().toString().substring(before).contains("同步完成")
                ? log.getText().toString().substring(before) : null);
    }

    /** The dialog on top when it is showing this message. */
    private static AlertDialog dialogSaying(String message) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) return null;
        TextView text = dialog.findViewById(android.R.id.message);
        return text != null && message.contentEquals(text.getText()) ? (AlertDialog) dialog : null;
    }

    /**
     * One value of the device's local database, read on a connection of its own (the app's flows close the helper's
     * shared connection when they end); null while the app holds the database locked.
     */
    private static String local(String sql) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(BaseApplication.getHelper().getFile().getPath(), null,
                SQLiteDatabase.OPEN_READONLY); Cursor c = db.rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        } catch (SQLiteException e) {
            return null;
        }
    }

    private int serverBills() throws SQLException {
        try (Connection c = stub.server.connect(); ResultSet r = c.createStatement().executeQuery(
                "select count(*) from 单据 b join 单据明细 d on d.单据ID = b.id where b.单据类型ID = 1 and b.单据状态 = 1"
                        + " and d.商品ID = 1 and d.单位 = '罐' and d.数量 = 3 and b.金额 = 7.5")) {
            r.next();
            return r.getInt(1);
        }
    }

    @Test
    public void aBillEnteredOfflineIsKeptOnTheDeviceAndUploadedLaterOnce() throws Exception {
        enterOffline();
        assertEquals(0, serverBills());
        OrderUpdateFragment page = openOfflineBills();
        String log = upload(page);
        assertTrue(log, log.contains("同步完成:成功1张,失败0张"));
        assertEquals(1, serverBills());
        // marked as sent: the next upload finds nothing to send
        LoginTest.await(() -> "-1".equals(local("select submit from orderMain")));
        page.requireView().findViewById(R.id.sync).performClick();
        AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
        types.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LoginTest.await(() -> "暂时没有离线单据".equals(Tiles.toast()));
        assertEquals(1, serverBills());
    }
}
