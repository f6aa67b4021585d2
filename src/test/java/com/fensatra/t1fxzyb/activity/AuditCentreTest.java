/*
 * Covers the home tiles that lead to lists of bills: the audit list with its sort menu and scan
 * lookup, and the sales and purchase order warning lists that open one bill. tapHomeTile returns
 * the intent a tile starts, and texts returns the text shown under a view; the tests search that
 * string and compare indexOf positions to check order. BillLoader's cache is cleared before and
 * after each test and inside logInAs, so the rights cached by one login do not carry into the
 * next. logInAs repeats the usual login for another user of the seed and binds MyService by hand,
 * so that the main screen can load.
 */
package com.fensatra.t1fxzyb.activity;

import static com.fensatra.t1fxzyb.activity.BillDetailTest.tapHomeTile;
import static com.fensatra.t1fxzyb.activity.BillDetailTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.fensatra.lite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import app.history.HistoryItem;
import app.report.ScanDialog;
import entry.ShowItemKeys;

/** The audit centre and the order warnings: the lists that lead to one bill. */
@RunWith(RobolectricTestRunner.class)
public class AuditCentreTest {
    @Rule public final StubServer stub = new StubServer();

    @Before
    public void setUp() {
        app.util.BillLoader.clearCache();  // a fresh process: no rights cached by an earlier test's login
    }

    @After
    public void tearDown() {
        app.util.BillLoader.clearCache();  // leave no user's rights behind for the next test
    }

    /** LoginTest.logIn for another user of the seed. */
    static NewMainActivity logInAs(String user, String password) {
        // a fresh process: no rights cached from an earlier login in this JVM
        app.util.BillLoader.clearCache();
        Login login = LoginTest.typeLogin(user, password);
        // Login starts the next screen only after the server replies, so the intent is polled.
        Intent next = LoginTest.await(() -> shadowOf(login).getNextStartedActivity());
        // Robolectric does not start bound services by itself, so the service is created here and
        // registered so that the main activity's bindService receives its binder.
        Intent serviceIntent = new Intent(RuntimeEnvironment.getApplication(), MyService.class);
        MyService service = Robolectric.buildService(MyService.class, serviceIntent).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                serviceIntent.getComponent(), service.onBind(serviceIntent));
        NewMainActivity main = Robolectric.buildActivity(NewMainActivity.class, next).setup().get();
        ViewPager2 pager = main.findViewById(R.id.view_pager);
        // The pager's adapter fills once the login data has loaded, and a non-empty adapter marks
        // the main screen as ready.
        LoginTest.await(() -> pager.getAdapter() != null && pager.getAdapter().getItemCount() > 0);
        return main;
    }

    @Test
    public void auditListSortsByPartnerAndAScanOpensTheMatchingBill() throws Exception {
        NewMainActivity main = LoginTest.logIn();
        CommonAuditList list = Robolectric.buildActivity(CommonAuditList.class,
                tapHomeTile(main, ShowItemKeys.AUDIT, "销售单")).setup().get();
        View root = list.getWindow().getDecorView();
        LoginTest.await(() -> texts(root).contains("XS-0004"));
        // newest first as served
        assertTrue(texts(root).indexOf("XS-0003") < texts(root).indexOf("XS-0004"));
        // The title opens a popup of sort keys, and its name row sorts the list by partner.
        list.onTitleClicked();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.name).performClick();
        // by partner: 红星超市 before 佳佳便利店
        LoginTest.await(() -> texts(root).indexOf("XS-0004") < texts(root).indexOf("XS-0003"));

        list.onActionViewClicked();
        // The scan dialog is added by fragment transaction under the tag scanner, so it is
        // awaited.
        ScanDialog scanner = LoginTest.await(() -> (ScanDialog) list.getSupportFragmentManager().findFragmentByTag("scanner"));
        // handleScanResult is private and takes the decoded HistoryItem, so it is invoked by
        // reflection in place of a camera scan; the spaces around the code still lead to XS-0004
        // below.
        Method decoded = ScanDialog.class.getDeclaredMethod("handleScanResult", HistoryItem.class);
        decoded.setAccessible(true);
        decoded.invoke(scanner, new HistoryItem(" XS-0004 ", "CODE_128", 0L));
        Intent detail = LoginTest.await(() -> {
            Intent next = shadowOf(list).getNextStartedActivity();
            return next != null && next.getComponent() == null ? null : next;  // the camera's settings page aside
        });
        assertEquals(AuditDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals("XS-0004", detail.getStringExtra("单据编号"));
        // The audit detail receives order type 1 for this sales bill.
        assertEquals(1, detail.getIntExtra("ordertypeid", -1));
    }

    @Test
    public void salesOrderWarningOpensTheOrderReadOnly() {
        NewMainActivity main = LoginTest.logIn();
        Intent warning = tapHomeTile(main, ShowItemKeys.WARNING, "销售订单报警");
        // The sales order warning opens PurchaseList, the same screen that the purchase order
        // warning below uses.
        assertEquals(PurchaseList.class.getName(), warning.getComponent().getClassName());
        PurchaseList list = Robolectric.buildActivity(PurchaseList.class, warning).setup().get();
        LoginTest.await(() -> texts(list.getWindow().getDecorView()).contains("红星超市"));
        assertTrue(texts(list.getWindow().getDecorView()).contains("金额:590.00"));
        // Position 0 is the first order listed, the one shown with its 590.00 amount.
        list.onListItemClick(0);
        Intent detail = LoginTest.await(() -> shadowOf(list).getNextStartedActivity());
        assertEquals(AuditDetail.class.getName(), detail.getComponent().getClassName());
        AuditDetail bill = Robolectric.buildActivity(AuditDetail.class, detail).setup().get();
        // the header and the lines arrive apart (Calls 57, 58)
        LoginTest.await(() -> texts(bill.getWindow().getDecorView()).contains("单据编号:XD-0001")
                && texts(bill.getWindow().getDecorView()).contains("金龙鱼调和油"));
        String shown = texts(bill.getWindow().getDecorView());
        assertTrue(shown.contains("销售订单单据详情"));
        assertTrue(shown.contains("金龙鱼调和油"));
        assertTrue(shown.contains("摘要:周五前送到"));
    }

    @Test
    public void purchaseOrderAmountsAreMaskedWithoutTheCostRight() {
        NewMainActivity main = logInAs("sales", "sales123");
        PurchaseList list = Robolectric.buildActivity(PurchaseList.class,
                tapHomeTile(main, ShowItemKeys.WARNING, "进货订单报警")).setup().get();
        LoginTest.await(() -> texts(list.getWindow().getDecorView()).contains("宏达日化"));
        // The screen's whole text serves as the failure message, so a missing mask shows what was
        // displayed instead.
        assertTrue(texts(list.getWindow().getDecorView()), texts(list.getWindow().getDecorView()).contains("金额:***"));
    }
}
