/*
 * Covers the update from the settings tab: `startUpdate` taps the update row and confirms the
 * question dialog. The test then waits either for the install dialog, which names the downloaded
 * file, or for the failure toast. The success test parses the file path out of the dialog text and
 * checks the file's size and name. The failure test points the app at a server that has been
 * stopped and checks that no partly written package is left in either download folder.
 */
package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fensatra.lite.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import app.util.PrefsHelper;
import stubserver.ErpServer;

/** The app update from the settings tab: the new package is downloaded from the server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule public final StubServer stub = new StubServer();

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Asks for the update on the settings tab and agrees; returns the download dialog. */
    private static void startUpdate(NewMainActivity main) {
        // `requireView()` throws if the settings fragment has no view yet, so the settings tab
        // must be built before this is called.
        ConnectSetTest.settings(main).requireView().findViewById(R.id.update).performClick();
        AlertDialog ask = SessionTest.alert();
        assertEquals("是否重新下载服务端app进行安装", message(ask));
        // Pressing the positive button is what starts the download; the question dialog itself
        // downloads nothing.
        SessionTest.click(ask, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void theNewPackageIsDownloadedAndOfferedForInstall() {
        NewMainActivity main = LoginTest.logIn();
        startUpdate(main);
        AlertDialog install = LoginTest.await(() -> {
            AlertDialog latest = SessionTest.alert();
            // Earlier dialogs, such as the question just confirmed, may still be the latest one,
            // so only a showing dialog whose text starts with the install message is accepted;
            // anything else gives null and is checked again.
            return latest != null && latest.isShowing() && message(latest).startsWith("1,安装文件") ? latest : null;
        });
        String text = message(install);
        // The path lies between "已下载到" and the first "。". The marker is 4 characters long, hence
        // the +4.
        File apk = new File(text.substring(text.indexOf("已下载到") + 4, text.indexOf("。")));
        // The stub server serves a package of 40 × 1024 = 40960 bytes.
        assertEquals(40 * 1024, apk.length());
        assertTrue(apk.getName().startsWith("uplus_fx_"));
    }

    @Test
    public void aFailedDownloadSaysSoAndLeavesNoFile() {
        NewMainActivity main = LoginTest.logIn();
        // Starting and at once stopping a server gives an address with nothing listening on it, so
        // the download fails to connect.
        ErpServer gone = ErpServer.start(0);
        gone.stop();
        // `commit` writes the preference synchronously, so the new address is in place before the
        // update starts.
        PrefsHelper.getPrefs(main).edit().putString("neturladd", gone.address()).commit();
        startUpdate(main);
        LoginTest.await(() -> ConnectSetTest.toastOrEmpty().equals("下载失败，请检查后重试"));
        for (File dir : new File[] {android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS),
                main.getExternalFilesDir("")}) {
            // `getExternalFilesDir` may return null, and `list` returns null when the folder does
            // not exist; both count as no leftover file.
            String[] names = dir == null ? null : dir.list((d, name) -> name.startsWith("uplus_fx_"));
            assertTrue(names == null || names.length == 0);
        }
    }
}
