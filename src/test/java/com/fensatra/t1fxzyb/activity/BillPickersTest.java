package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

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

import java.util.Map;

import app.bill.BillData;
import app.util.BillLoader;
import app.util.BillUtils;
import app.util.ModeFlags;
import app.util.PrefsHelper;
import views.XListView;

/** Bill entry, job 2: the header pickers BillHeaderTest leaves out (account, branch, business type, price level, member card, delivery address). */
@RunWith(RobolectricTestRunner.class)
public class BillPickersTest {
    @Rule public final StubServer stub = new StubServer();

    @Before
    public void setUp() {
        BillEntryTest.useDefaults();
    }

    @After
    public void tearDown() {
        ModeFlags.setMode(16);
        BillUtils.cachedBundle = null;
        BillLoader.clearCache();
    }

    /** The laid-out row of the header with this title. */
    private static View row(BillActivity bill, String title) {
        return (View) BillHeaderTest.rowValue(bill, title).getParent();
    }

    /** Picks the entry with this text in the spinner of the header row, once the spinner offers it. */
    private static void select(BillActivity bill, String title, String entry) {
        Spinner spinner = LoginTest.await(() -> {
            Spinner s = row(bill, title).findViewById(R.id.spinner);
            for (int i = 0; s.getAdapter() != null && i < s.getAdapter().getCount(); i++) {
                if (entry.equals(s.getAdapter().getItem(i))) return s;
            }
            return null;
        });
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (entry.equals(spinner.getAdapter().getItem(i))) spinner.setSelection(i);
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Taps the picker icon of a header row that is typed into: its picker is started. */
    private static ShadowActivity.IntentForResult tapIcon(BillActivity bill, String title) {
        View icon = row(bill, title).findViewById(R.id.action);
        while (shadowOf(bill).getNextStartedActivityForResult() != null) {
            // pickers opened by the bill itself before
        }
        icon.performClick();
        return LoginTest.await(() -> shadowOf(bill).getNextStartedActivityForResult());
    }

    @Test
    public void salesBillHeaderTakesBusinessTypePriceLevelAccountMemberCardAndAddress() {
        ModeFlags.setMode(2);
        BillActivity bill = BillHeaderTest.open(LoginTest.logIn(), "ywxs");
        BillData data = bill.getPresenter().getBillData();
        // business types of the full edition (Call 182)
        select(bill, "业务类型", "分期收款");
        assertEquals(2, data.getBussType());
        assertEquals("分期收款", data.getBundle().getString("bussTypeName"));
        // price levels (Call 179): the retail level needs its right, the member level is refused
        select(bill, "默认价格", "零售价");
        assertEquals(2, data.getPricerate());
        select(bill, "默认价格", "会员价");
        LoginTest.await(() -> "你没有权限选择此价格".equals(BillEntryTest.toast()));
        assertEquals(0, data.getPricerate());
        // the receiving account (Call 75): accounts in code order, 现金 first
        BillHeaderTest.choose(bill, BillHeaderTest.tapRow(bill, "收款账户"), AccountChoose.class, 1);
        assertEquals(1, data.getAccountList().size());
        assertEquals("工商银行", ((Map<?, ?>) data.getAccountList().get(0)).get("账户名称"));
        assertEquals("工商银行", BillHeaderTest.rowValue(bill, "收款账户").getText().toString());
        // the member card: checked (Call 305), chosen in the card list (Call 300), read into the bill
        ShadowActivity.IntentForResult pick = BillHeaderTest.tapRow(bill, "会员卡");
        MemberShipCheck check = Robolectric.buildActivity(MemberShipCheck.class, pick.intent).setup().get();
        ((EditText) check.findViewById(R.id.cardno)).setText("VIP0002");
        check.findViewById(R.id.confirm).performClick();
        ShadowActivity.IntentForResult list = LoginTest.await(() -> shadowOf(check).getNextStartedActivityForResult());
        MemberShipResult cards = Robolectric.buildActivity(MemberShipResult.class, list.intent).setup().get();
        XListView rows = cards.findViewById(R.id.containlist);
        LoginTest.await(() -> CustomerManageTest.rows(rows) == 1);
        rows.getAdapter().getView(rows.getHeaderViewsCount(), null, rows).findViewById(R.id.background).performClick();
        cards.findViewById(R.id.action_view).performClick();
        LoginTest.await(cards::isFinishing);
        shadowOf(check).receiveResult(list.intent, Activity.RESULT_OK, shadowOf(cards).getResultIntent());
        assertEquals(300, shadowOf(check).getResultCode());
        shadowOf(bill).receiveResult(pick.intent, 300, shadowOf(check).getResultIntent());
        LoginTest.await(() -> !data.getVipCard().isEmpty());
        assertEquals("VIP0002", data.getMemcardno());
        assertEquals("2", data.getBundle().getString("会员卡ID"));
        // the delivery address of the partner (Call 107)
        ShadowActivity.IntentForResult where = tapIcon(bill, "收货地址");
        assertEquals(1, where.intent.getIntExtra("partnerid", 0));
        BillHeaderTest.choose(bill, where, DeliveryAddChoose.class, 1);
        assertEquals("南京市玄武区龙蟠路8号红星超市二号仓", data.getDeliveryadd());
        assertEquals("刘强", data.getDeliveryman());
        assertEquals("13900000021", data.getDeliveryMobile());
    }

    @Test
    public void branchBillHeaderTakesTheBranch() throws Exception {
        ModeFlags.setMode(2);
        try (java.sql.Connection c = stub.server.connect()) {
            c.createStatement().execute("update 系统选项 set 值 = 1 where 内容 = '启用分支机构'");
        }
        PrefsHelper.getPrefs(RuntimeEnvironment.getApplication()).edit().putString("savehome", "{\"0\":[\"jgfhd\"]}").commit();
        BillActivity bill = BillHeaderTest.open(LoginTest.logIn(), "jgfhd");
        BillData data = bill.getPresenter().getBillData();
        // branches in code order (Call 142): 总部, 城东分店, 江北分店
        BillHeaderTest.choose(bill, BillHeaderTest.tapRow(bill, "发货机构"), BranchGroupChoice.class, 1);
        assertEquals(2, data.getBranchid());
        assertEquals("城东分店", data.getBranch());
        assertEquals("城东分店", BillHeaderTest.rowValue(bill, "发货机构").getText().toString());
    }
}
