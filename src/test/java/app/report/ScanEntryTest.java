/*
 * Checks how the scanner opened from the main screen's action menu handles two kinds of result. A
 * goods code starts GoodsManage with the code as its filter extra. A QR text holding patch JSON is
 * sent as a local broadcast on the message action, with a PatchInfo in its patch extra.
 * openScanner reaches the ScanDialog through the action bar button and the popup entry, and each
 * scan goes through its own openScanner call.
 */
package app.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.GoodsManage;
import com.fensatra.t1fxzyb.activity.LoginTest;
import com.fensatra.t1fxzyb.activity.NewMainActivity;
import com.fensatra.t1fxzyb.activity.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.history.HistoryItem;
import entry.PatchInfo;

/** The scan entry of the main screen's + menu: goods codes search the goods, patch texts are sent on. */
@RunWith(RobolectricTestRunner.class)
public class ScanEntryTest {
    @Rule public final StubServer stub = new StubServer();

    private static ScanDialog openScanner(NewMainActivity main) {
        // The button is in the action bar's custom view, so it is looked up there and not in the
        // activity layout.
        ImageButton action = (ImageButton) main.getSupportActionBar().getCustomView().findViewById(R.id.action_view);
        action.performClick();
        // Robolectric records the application's latest popup, which is the menu opened by the
        // click above.
        PopupWindow popup = shadowOf(main.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.qrsacn).performClick();
        // Waits for the fragment tagged "scanner", which may not be attached yet when the click
        // returns.
        return LoginTest.await(() -> (ScanDialog) main.getSupportFragmentManager().findFragmentByTag("scanner"));
    }

    @Test
    public void aScannedCodeSearchesTheGoodsAndAPatchTextIsSentOn() {
        NewMainActivity main = LoginTest.logIn();
        openScanner(main).handleScanResult(new HistoryItem("6921168509256", "EAN_13", 0));
        // getNextStartedActivity takes the oldest recorded start, so this is the first launch
        // after the goods code scan.
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(GoodsManage.class.getName(), search.getComponent().getClassName());
        assertEquals("6921168509256", search.getStringExtra("filter"));

        List<PatchInfo> patches = new ArrayList<>();
        // Registered before the second scan so the patch broadcast is caught; the receiver stores
        // each patch extra.
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                patches.add(intent.getParcelableExtra("patch"));
            }
        }, new IntentFilter("com.fensatra.lite.message"));
        openScanner(main).handleScanResult(new HistoryItem(
                "{\"apkMd5\":\"a1\",\"url\":\"http://host/p.apk\",\"checkMd5\":true,\"patchMd5\":\"b2\",\"timeStamp\":5}", "QR_CODE", 0));
        // The broadcast can arrive after handleScanResult returns, so the test waits for the list
        // to fill before reading it.
        LoginTest.await(() -> !patches.isEmpty());
        assertEquals("http://host/p.apk", patches.get(0).getUrl());
        // The patch text does not search the goods (only the scanner's camera permission is asked).
        Intent next = shadowOf(main).getNextStartedActivity();
        // A start is still recorded, but its null component shows it is an implicit intent, not
        // another GoodsManage search.
        assertNull(next.getComponent());
    }
}
