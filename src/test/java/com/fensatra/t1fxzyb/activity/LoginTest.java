package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.fensatra.lite.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.Supplier;

import app.util.PrefsHelper;
import stubserver.ErpServer;

/** The program's start: Login against the stub server, then the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Rule public final StubServer stub = new StubServer();

    /**
     * Points every address setting of the app at the stub server, with its authorisation code, and
     * drops what an earlier test's session left in static caches (rights, edition mode).
     */
    public static void pointAt(ErpServer server) {
        app.util.BillLoader.clearCache();
        app.util.ModeFlags.setMode(16);
        PrefsHelper.getPrefs(RuntimeEnvironment.getApplication()).edit()
                .putString("neturladd", server.address())
                .putString("serverAddress", server.address())
                .putString("cloudtoken_url", "http://" + server.address() + "/")
                .putString("telnumber", "880001")
                .commit();
    }

    /** Runs the main looper until the value is there (network answers arrive on other threads). */
    public static <T> T await(Supplier<T> value) {
        long end = System.currentTimeMillis() + 60000;
        T result;
        while ((result = value.get()) == null || Boolean.FALSE.equals(result)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return result;
    }

    static Login typeLogin(String user, String password) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        await(() -> ((Spinner) login.findViewById(R.id.book)).getCount() > 0);
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        return login;
    }

    public static NewMainActivity logIn() {
        return logIn("admin", "admin123");
    }

    /** The controller of the main screen logIn built last, to stop or destroy it as Android does. */
    public static ActivityController<NewMainActivity> mainScreen;

    /** Logs in as this user and returns the main screen with its tabs set up. */
    public static NewMainActivity logIn(String user, String password) {
        Login login = typeLogin(user, password);
        Intent next = await(() -> shadowOf(login).getNextStartedActivity());
        assertEquals(NewMainActivity.class.getName(), next.getComponent().getClassName());
        // The host's part: Android hands the main screen the binder of the service it binds.
        Intent serviceIntent = new Intent(RuntimeEnvironment.getApplication(), MyService.class);
        MyService service = Robolectric.buildService(MyService.class, serviceIntent).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                serviceIntent.getComponent(), service.onBind(serviceIntent));
        mainScreen = Robolectric.buildActivity(NewMainActivity.class, next).setup();
        NewMainActivity main = mainScreen.get();
        ViewPager2 pager = main.findViewById(R.id.view_pager);
        await(() -> pager.getAdapter() != null && pager.getAdapter().getItemCount() > 0);
        return main;
    }

    @Test
    public void loginReachesTheMainScreenWithItsTabs() {
        NewMainActivity main = logIn();
        ViewPager2 pager = main.findViewById(R.id.view_pager);
        assertEquals(4, pager.getAdapter().getItemCount());
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation_bar);
        assertEquals("首页", nav.getMenu().getItem(0).getTitle().toString());
        assertEquals(1, BaseApplication.getUserID());
        assertEquals("华盛商贸", BaseApplication.getBookName());
    }

    @Test
    public void refusedLoginStaysOnLoginAndShowsTheReason() {
        Login login = typeLogin("admin", "wrong");
        TextView message = login.findViewById(R.id.login_message);
        await(() -> message.getText().length() > 0);
        assertEquals("用户名或密码错误", message.getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aServerAnsweringWithAnHttpErrorIsReportedOnLogin() {
        // the address reaches the server but a path it doesn't serve, so the account books' request gets a 404
        PrefsHelper.getPrefs(RuntimeEnvironment.getApplication()).edit()
                .putString("neturladd", stub.server.address() + "/erp").commit();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        TextView message = login.findViewById(R.id.login_message);
        await(() -> message.getText().length() > 0);
        assertEquals("HTTP 404 Not Found", message.getText().toString());
    }
}
