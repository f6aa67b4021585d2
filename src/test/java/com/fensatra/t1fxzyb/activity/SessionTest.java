/*
 * Feeds heartbeat results to the main screen through the application's LiveData and reads the
 * alert each one raises. beat sets a map as the LiveData value and drains the main looper so
 * observers run. It then returns the message of the last shown AlertDialog, or null if none is
 * showing. alert scans every dialog shown so far, because the loading dialog appears too. setUp
 * zeroes the static SequenceCounter, and tearDown restores mode 16 after the test that switches to
 * mode 2.
 */
package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.MutableLiveData;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import app.auth.SequenceCounter;
import app.util.ModeFlags;

/** The platform session on the main screen: failed heartbeats warn, the fourth forces a new login. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    @Rule public final StubServer stub = new StubServer();

    @Before
    public void setUp() {
        SequenceCounter.getCounter().set(0);
    }

    @After
    public void tearDown() {
        ModeFlags.setMode(16);
    }

    @SuppressWarnings("unchecked")
    private static String beat(NewMainActivity main, Map<String, Object> progress) {
        ((MutableLiveData<Object>) (Object) ((BaseApplication) main.getApplication()).getLiveData()).setValue(progress);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = alert();
        // Null means either no alert or a dismissed one, which is what a successful heartbeat
        // gives.
        return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The last alert shown (the main screen also shows its loading dialog). */
    static AlertDialog alert() {
        AlertDialog found = null;
        // getShownDialogs lists dialogs in the order they were shown, so the loop keeps the last
        // AlertDialog.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) {
                found = (AlertDialog) dialog;
            }
        }
        return found;
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void failedHeartbeatsWarnAndTheFourthForcesANewLogin() {
        NewMainActivity main = LoginTest.logIn();
        Map<String, Object> failed = Map.of("success", false, "msg", "连接超时");
        assertEquals("授权校验失败1次,三次后即将退出登陆，请注意保存单据和设置", beat(main, failed));
        assertEquals("授权校验失败2次,三次后即将退出登陆，请注意保存单据和设置", beat(main, failed));
        // A good heartbeat starts the count again.
        alert().dismiss();
        beat(main, Map.of("success", true));
        assertEquals("授权校验失败1次,三次后即将退出登陆，请注意保存单据和设置", beat(main, failed));
        beat(main, failed);
        beat(main, failed);
        assertEquals("授权校验失败过多，请重新登陆", beat(main, failed));
        click(alert(), DialogInterface.BUTTON_POSITIVE);
        // Confirming starts Login, stops MyService and finishes the main screen.
        assertEquals(Login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(MyService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void aSessionTakenOverElsewhereLogsOutWithThePlatformsMessage() {
        NewMainActivity main = LoginTest.logIn();
        assertEquals("会话已失效，请重新登录", beat(main, Map.of("exit", true, "msg", "会话已失效，请重新登录")));
        // For a session ended elsewhere, the negative button also leads to Login.
        click(alert(), DialogInterface.BUTTON_NEGATIVE);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void anExpiredLicenceInModeTwoSendsTheMainScreenBackToLogin() {
        // In mode 2 the main screen sends the user back to Login on its own, without any heartbeat
        // being fed.
        ModeFlags.setMode(2);
        NewMainActivity main = LoginTest.logIn();
        Intent next = LoginTest.await(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        assertEquals("授权服务已到期！", ConnectSetTest.toast());
    }
}
