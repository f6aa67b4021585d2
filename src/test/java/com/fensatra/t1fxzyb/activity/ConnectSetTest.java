/*
 * Robolectric tests for the server-settings screen, which each test reaches by logging in against
 * the StubServer rule and tapping a row of the main screen's settings tab. Each test types an
 * address and port, or a new authorisation code, and taps the save or edit control. It then checks
 * three things: the toast shown, whether an activity was started, and what the app's preferences
 * hold afterwards. The static helpers find the settings fragment among the pager's fragments,
 * search a view tree by type, read the latest toast and pump the main looper in real time, and the
 * other test class uses them too.
 */
package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.fensatra.lite.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import adapter.TabPagerAdapter;
import app.report.SettingsFragment;
import app.util.PrefsHelper;
import stubserver.ErpServer;

/** Server settings, reached from the settings tab of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ConnectSetTest {
    /**
     * The rule provides stub.server, the server the app is logged in to and whose address the
     * tests expect to stay saved when a change is refused.
     */
    @Rule public final StubServer stub = new StubServer();

    /** The settings tab of the main screen. */
    static SettingsFragment settings(NewMainActivity main) {
        ViewPager2 pager = main.findViewById(R.id.view_pager);
        // The pager adapter keeps its fragments; the first SettingsFragment found is used, and the
        // other tabs are skipped.
        for (Object fragment : ((TabPagerAdapter) pager.getAdapter()).getFragments()) {
            if (fragment instanceof SettingsFragment) {
                // The lambda yields null until the fragment has inflated its view, so callers only
                // look up rows on a tab that has a layout.
                return LoginTest.await(() -> ((Fragment) fragment).getView() != null ? (SettingsFragment) fragment : null);
            }
        }
        // Reached only when no fragment of the pager is a SettingsFragment.
        throw new AssertionError("no settings tab");
    }

    /** Clicks a row of the settings tab and returns the screen it starts. */
    static Intent openFromSettings(NewMainActivity main, int row) {
        settings(main).requireView().findViewById(row).performClick();
        // Robolectric removes the intent it returns from the recorded queue, so a later call sees
        // the next started activity, or null.
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Runs the main looper in 20 ms slices of real time until millis have passed, so work
     * finishing on other threads can post back before the test asserts that nothing happened;
     * idleFor(2000) is about 100 rounds, and an interrupt fails the test.
     */
    static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The first view of this type in the tree. */
    static <T> T find(android.view.View view, Class<T> type) {
        // Depth-first and in child order, with the root itself checked first; returns null when no
        // view in the tree has the type.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String toastOrEmpty() {
        // Gives "" when no toast has been shown, whereas toast() would throw because its view
        // lookup has no toast to read.
        return ShadowToast.getLatestToast() == null ? "" : toast();
    }

    static String toast() {
        // Assumes the toast's view is a TextView and reads its current text.
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    /**
     * Each call logs in afresh, asserts that the settings row starts ConnectSet, and runs that
     * intent through create, start and resume.
     */
    static ConnectSet open() {
        NewMainActivity main = LoginTest.logIn();
        Intent intent = openFromSettings(main, R.id.connectset);
        assertEquals(ConnectSet.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ConnectSet.class, intent).setup().get();
    }

    /**
     * Both address and port pairs get the same values, so the save sees one consistent target
     * whichever pair it reads.
     */
    private static void type(ConnectSet set, String host, int port) {
        ((EditText) set.findViewById(R.id.address)).setText(host);
        ((EditText) set.findViewById(R.id.portnum)).setText(String.valueOf(port));
        ((EditText) set.findViewById(R.id.server_address)).setText(host);
        ((EditText) set.findViewById(R.id.server_port)).setText(String.valueOf(port));
    }

    @Test
    public void newServersAreCheckedKeptAndUsedAtTheNextLogin() {
        ConnectSet set = open();
        assertEquals(stub.server.address().split(":")[1], ((EditText) set.findViewById(R.id.portnum)).getText().toString());
        ErpServer other = ErpServer.start(0);
        try {
            type(set, "127.0.0.1", other.port());
            set.findViewById(R.id.saveadd).performClick();
            // The save only restarts Login after it has checked the new server, so the test waits
            // for the started intent instead of reading it at once.
            Intent next = LoginTest.await(() -> shadowOf(set).getNextStartedActivity());
            assertEquals(Login.class.getName(), next.getComponent().getClassName());
            assertEquals("已成功设置服务器地址", toast());
            SharedPreferences prefs = PrefsHelper.getPrefs(set);
            assertEquals(other.address(), prefs.getString("neturladd", ""));
            assertEquals(other.address(), prefs.getString("serverAddress", ""));
            assertTrue(prefs.getString("neturladdlist", "").contains(other.address()));
            // The old server is gone: the next login goes to the new one.
            stub.server.stop();
            assertEquals(NewMainActivity.class, LoginTest.logIn().getClass());
        } finally {
            other.stop();
        }
    }

    @Test
    public void aWrongAddressIsRejected() {
        ConnectSet set = open();
        // 70000 is above 65535, so the range check refuses it before any connection is tried.
        type(set, "127.0.0.1", 70000);
        set.findViewById(R.id.saveadd).performClick();
        assertEquals("端口号超出范围1000-65535！", toast());
        // A port nobody answers on: nothing is kept and Login is not restarted.
        ErpServer gone = ErpServer.start(0);
        // Starting and then stopping a server yields a port on which nothing listens any more.
        gone.stop();
        type(set, "127.0.0.1", gone.port());
        set.findViewById(R.id.saveadd).performClick();
        // The failed check may report late, so two seconds pass before asserting that Login was
        // not started.
        idleFor(2000);
        assertNull(shadowOf(set).getNextStartedActivity());
        assertEquals(stub.server.address(), PrefsHelper.getPrefs(set).getString("neturladd", ""));
    }

    @Test
    public void aNewAuthorisationCodeIsRefusedByTheLicenceSide() {
        ConnectSet set = open();
        assertEquals("授权码:880001", ((TextView) set.findViewById(R.id.grandNo)).getText().toString());
        set.findViewById(R.id.edit).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText code = find(dialog.getWindow().getDecorView(), EditText.class);
        code.setText("990002");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the latest toast mentions the authorisation, since the refusal arrives after
        // a round trip.
        LoginTest.await(() -> ShadowToast.getLatestToast() != null && toast().contains("授权") ? Boolean.TRUE : null);
        assertEquals("获取授权失败：本服务器不发放授权", toast());
        assertNull(shadowOf(set).getNextStartedActivity());
        // The stored code is still the one shown at first, not the one typed into the dialog.
        assertEquals("880001", PrefsHelper.getPrefs(set).getString("telnumber", ""));
    }
}
