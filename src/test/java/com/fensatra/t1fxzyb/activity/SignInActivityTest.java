/*
 * Signs a visit in and out through SignInActivity against the StubServer, then reads the 签到 table
 * over JDBC to check what was stored. atTheShop enables location, and CustomerManageTest.fixAt
 * places a fix after each screen is built; the address text filling in shows the screen is ready.
 * signInAtTheShop picks the first partner from CustomerManage, passes its result back by hand,
 * submits and waits for the screen to finish. The signId the screen leaves in preferences lets the
 * sign-out test find the same row. Sign-out is chosen by checking the second radio button of rg.
 */
package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fensatra.lite.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.sql.Connection;
import java.sql.ResultSet;

import app.util.AppUtils;
import app.util.BillUtils;
import app.util.PrefsHelper;
import views.XListView;

/** Visit sign-in and sign-out (定点签到) at the device's location, shown on the map. */
@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {
    /**
     * JUnit creates a new test instance for each method, so each test gets its own StubServer.
     */
    @Rule public final StubServer stub = new StubServer();

    /** The device lets the app locate it; its fixes are at 红星超市 (named by the stand-in's geocoder). */
    static void atTheShop() {
        CustomerManageTest.enableLocation();
    }

    /**
     * The 定点签到 entry as ShowItemKeys builds it. This edition (ModeFlags.isEnabled() is fixed true) takes the ddqd
     * and pzgl tiles off every menu, so the screen is started with the intent its tile would send.
     */
    static Intent menuIntent(String key) {
        // The intent is built from the app's own menu activity map and module name map for the
        // key, so it targets the same activity with the same "name" extra.
        return new Intent(RuntimeEnvironment.getApplication(), AppUtils.getMenuActivities().get(key))
                .putExtra("name", BillUtils.getModuleNameMap().get(key));
    }

    private static SignInActivity openSignIn(NewMainActivity main) {
        Intent intent = menuIntent("ddqd");
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
        // The fix is placed after setup, once the screen exists to receive it.
        CustomerManageTest.fixAt(32.0603, 118.7969);
        TextView place = signIn.findViewById(R.id.loaction_tv);
        // The location text stays empty until the fix has been turned into an address.
        LoginTest.await(() -> place.getText().length() > 0);
        return signIn;
    }

    /** Signs in at the partner picked first (红星超市) and returns the sign-in screen, closed. */
    private static SignInActivity signInAtTheShop(NewMainActivity main) {
        SignInActivity signIn = openSignIn(main);
        assertEquals("江苏省南京市玄武区北京东路1号在红星超市附近",
                ((TextView) signIn.findViewById(R.id.loaction_tv)).getText().toString());
        signIn.findViewById(R.id.choose_tv).performClick();
        // The captured intent is reused with receiveResult below, so the result is matched to this
        // request.
        ShadowActivity.IntentForResult pick = shadowOf(signIn).getNextStartedActivityForResult();
        CustomerManage picker = Robolectric.buildActivity(CustomerManage.class, pick.intent).setup().get();
        CustomerManageTest.fixAt(32.0603, 118.7969);
        XListView list = picker.findViewById(R.id.containlist);
        // The list must hold at least one row before its first data row, at the header count, is
        // clicked.
        LoginTest.await(() -> CustomerManageTest.rows(list) >= 1);
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        // Both the result code and the result intent are copied from the picker.
        shadowOf(signIn).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("红星超市", ((TextView) signIn.findViewById(R.id.customer_tv)).getText().toString());
        signIn.findViewById(R.id.enter_tv).performClick();
        // The screen finishing shows the submission is done, so the toast is checked after it.
        LoginTest.await(signIn::isFinishing);
        assertEquals("签到成功", Tiles.toast());
        return signIn;
    }

    @Test
    public void signInAtAPartnerIsStored() throws Exception {
        atTheShop();
        SignInActivity signIn = signInAtTheShop(LoginTest.logIn());
        // PrefsHelper.get returns Object, hence the cast. A positive id means the sign-in was
        // stored.
        int signId = (Integer) PrefsHelper.get(signIn, "signId", 0);
        assertTrue(signId > 0);

        try (Connection c = stub.server.connect(); ResultSet rs = c.createStatement().executeQuery(
                "select 往来单位ID from 签到 where id = " + signId)) {
            assertTrue(rs.next());
            // Partner 1 is the first entry in the picker, the one that was clicked.
            assertEquals(1, rs.getInt(1));
        }
    }

    @Test
    public void signOutAfterSignInClosesTheVisit() throws Exception {
        atTheShop();
        NewMainActivity main = LoginTest.logIn();
        int signId = (Integer) PrefsHelper.get(signInAtTheShop(main), "signId", 0);
        SignInActivity signOut = openSignIn(main);
        // The screen asks the server for the open sign-in (Call 169) and the day's count (Call 168).
        LoginTest.await(() -> (Integer) ReflectionHelpers.getField(signOut, "signId") != 0);
        LoginTest.await(() -> "1次".equals(((TextView) signOut.findViewById(R.id.signnum_tv)).getText().toString()));
        RadioGroup kind = signOut.findViewById(R.id.rg);
        // Checking the second radio button switches the screen to sign-out.
        kind.check(kind.getChildAt(1).getId());
        signOut.findViewById(R.id.enter_tv).performClick();
        LoginTest.await(signOut::isFinishing);
        assertEquals("签退成功", Tiles.toast());

        try (Connection c = stub.server.connect(); ResultSet rs = c.createStatement().executeQuery(
                "select 往来单位ID, 签退时间, 签退位置 from 签到 where id = " + signId)) {
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
            assertTrue(rs.getTimestamp(2) != null);
            // The stored sign-out place is the address shown on the screen.
            assertEquals("江苏省南京市玄武区北京东路1号在红星超市附近", rs.getString(3));
        }
    }

    @Test
    public void signOutWithoutASignInIsRefused() {
        atTheShop();
        SignInActivity signOut = openSignIn(LoginTest.logIn());
        // Idling runs pending main-thread work before the button is pressed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        RadioGroup kind = signOut.findViewById(R.id.rg);
        kind.check(kind.getChildAt(1).getId());
        signOut.findViewById(R.id.enter_tv).performClick();
        // With no sign-in for this login, the press is refused with a toast and the screen is not
        // waited on to finish.
        assertEquals("没有签到数据,请先签到", Tiles.toast());
    }
}
