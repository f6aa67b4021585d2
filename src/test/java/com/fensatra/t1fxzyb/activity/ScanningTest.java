/*
 * Exercises the app's scanning paths under Robolectric: broadcasts and the scan key from a
 * hardware scanner, the scan settings sheet with its camera view, and serial entry by scanning.
 * Camera input is simulated by showToCamera, which renders a barcode with zxing into ARGB pixels
 * and passes one frame to ScannerView.decodeFrame. camera waits until the sheet is resumed before
 * reading its view. setUp grants the CAMERA permission before any sheet opens and clears the
 * static bill bundle. Several tests switch to mode 1, so tearDown restores mode 16 and clears the
 * caches.
 */
package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.TextViewKt;
import androidx.recyclerview.widget.RecyclerView;

import com.baijunty.scanner.ScannerView;
import com.fensatra.lite.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.bill.BaseBillFragment;
import app.report.ScanDialog;
import app.report.ScanSettingsFragment;
import app.report.SerialNumberFragment;
import app.util.AppUtils;
import app.util.BillUtils;
import app.util.ModeFlags;
import app.util.PrefsHelper;

/** Every way of scanning: the hardware scanner's broadcasts and key, the camera sheet with its settings, serials by scan. */
@RunWith(RobolectricTestRunner.class)
public class ScanningTest {
    /**
     * JUnit creates a new test instance for each method, so each test gets its own StubServer.
     */
    @Rule public final StubServer stub = new StubServer();

    @Before
    public void setUp() {
        BillUtils.cachedBundle = null;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
    }

    @After
    public void tearDown() {
        ModeFlags.setMode(16);
        BillUtils.cachedBundle = null;
        app.util.BillLoader.clearCache();
    }

    /** Shows a barcode to the camera: one preview frame of it, drawn by zxing, handed to the scanner view. */
    static boolean showToCamera(ScannerView camera, String code, BarcodeFormat format) throws WriterException {
        // The sizes 400 by 120 are only a hint, with a quiet zone of 20. The matrix's own width
        // and height are used below, not 400 and 120.
        BitMatrix bars = new MultiFormatWriter().encode(code, format, 400, 120, Map.of(EncodeHintType.MARGIN, 20));
        int[] pixels = new int[bars.getWidth() * bars.getHeight()];
        for (int y = 0; y < bars.getHeight(); y++) {
            for (int x = 0; x < bars.getWidth(); x++) {
                // Pixels are stored row-major at y × width + x. Set modules become opaque black
                // and all others opaque white, giving a pure two-tone frame.
                pixels[y * bars.getWidth() + x] = bars.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        // The decode result is returned, but the tests check its effects on the screen instead.
        return camera.decodeFrame(pixels, bars.getWidth(), bars.getHeight());
    }

    static ScannerView camera(ScanDialog sheet) {
        // requireView throws before the view exists, so the view is read only once the sheet is
        // resumed. Until then null makes await retry.
        return LoginTest.await(() -> sheet.isResumed() ? (ScannerView) sheet.requireView().findViewById(R.id.scannerView) : null);
    }

    @Test
    public void aHardwareScannerBroadcastFillsTheFocusedFieldAndItsKeyIsAnnounced() {
        // the scanner's text is cut by the regex of the settings: the card number out of a longer text
        PrefsHelper.putPref(RuntimeEnvironment.getApplication(), "preferences_process_scan_result_regex", "VIP\\d+");
        NewMainActivity main = LoginTest.logIn();
        MemberShipSearch search = Robolectric.buildActivity(MemberShipSearch.class, Tiles.open(main, "vip")).setup().get();
        // Pausing and stopping the main screen leaves the search page as the only resumed screen
        // when the broadcast is sent.
        LoginTest.mainScreen.pause().stop();
        EditText cardNo = search.findViewById(R.id.cardno);
        // Focus decides which field receives the scanned text.
        assertTrue(cardNo.requestFocus());
        search.sendBroadcast(new Intent("com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED").putExtra("data", "卡号:VIP0002 "));
        LoginTest.await(() -> "VIP0002".equals(cardNo.getText().toString()));

        EditText holder = search.findViewById(R.id.cardhost);
        holder.requestFocus();
        search.sendBroadcast(new Intent("com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED").putExtra("data", "no card here"));
        // Draining the main looper runs the broadcast handler and its toast before the assertions.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Text with no match for the regex leaves the focused field empty.
        assertEquals("", holder.getText().toString());
        assertEquals("不符合设置正则表达式", Tiles.toast());

        // The event has no key code, only scan code 249 (the last constructor argument). The page
        // answers by broadcasting SCANNER_BUTTON_DOWN.
        search.onKeyDown(KeyEvent.KEYCODE_UNKNOWN, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN, 0, 0, 0, 249));
        // getBroadcastIntents records every broadcast the application has sent.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "android.intent.action.SCANNER_BUTTON_DOWN".equals(i.getAction())));
    }

    @Test
    public void aHardwareScanAfterThePageWasPausedAndResumedIsHandledOnce() {
        NewMainActivity main = LoginTest.logIn();
        ActivityController<MemberShipSearch> page = Robolectric.buildActivity(MemberShipSearch.class, Tiles.open(main, "vip")).setup();
        LoginTest.mainScreen.pause().stop();
        // One pause and resume cycle. If the receiver were registered again on resume, one
        // broadcast would fill the field twice, which the single-entry list below would catch.
        page.pause().resume();
        EditText cardNo = page.get().findViewById(R.id.cardno);
        assertTrue(cardNo.requestFocus());
        List<String> filled = new ArrayList<>();
        // The Kotlin extension expects a lambda returning Unit, so the Java lambda returns
        // Unit.INSTANCE.
        TextViewKt.doAfterTextChanged(cardNo, text -> {
            filled.add(String.valueOf(text));
            return kotlin.Unit.INSTANCE;
        });
        page.get().sendBroadcast(new Intent("com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED").putExtra("data", "VIP0002"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(List.of("VIP0002"), filled);
    }

    @Test
    public void theScanSheetOfASalesBillOffersTheSerialScan() {
        BillEntryTest.useDefaults();
        BillActivity bill = BillEntryTest.newBill(LoginTest.logIn(), "ywxs");
        bill.findViewById(R.id.scan).performClick();
        BaseBillFragment<?> page = BillGoodsTest.goodsPage(bill);
        // The sheet is a child fragment of the goods page under the tag "scanner", so it is looked
        // up through that page's child fragment manager.
        ScanSettingsFragment sheet = (ScanSettingsFragment) LoginTest.await(
                () -> page.getChildFragmentManager().findFragmentByTag("scanner"));
        // getView is null until the sheet's view is created, and await retries until it is.
        View settings = LoginTest.await(sheet::getView);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.serialScan).getVisibility());
    }

    @Test
    public void theCameraSheetOfTheInspectionCountsAShownBarcodeAndClosesInSingleScan() throws Exception {
        ModeFlags.setMode(1);
        ActivityVerification screen = ActivityVerificationTest.openInspection("XS-1401");
        screen.findViewById(R.id.scan).performClick();
        ScanSettingsFragment sheet = (ScanSettingsFragment) LoginTest.await(
                () -> screen.getSupportFragmentManager().findFragmentByTag("scanner"));
        ScannerView camera = camera(sheet);
        CheckBox single = sheet.requireView().findViewById(R.id.single);
        // single_scan starts unchecked. Clicking the box writes the preference right away, as the
        // next check shows.
        assertFalse(single.isChecked());
        single.performClick();
        assertEquals(true, PrefsHelper.getPref(screen, "single_scan", false));

        showToCamera(camera, "6928804011142", BarcodeFormat.EAN_13);
        // Once the decoded code has been counted, single-scan mode makes the sheet remove itself,
        // so its tag lookup returns null.
        ActivityVerificationTest.awaitInspected(screen, "1", 1);
        LoginTest.await(() -> screen.getSupportFragmentManager().findFragmentByTag("scanner") == null);
    }

    @Test
    public void aSerialScannedIntoTheSerialDialogIsPickedAndCountsTheRow() throws Exception {
        ModeFlags.setMode(1);
        ActivityVerification screen = ActivityVerificationTest.openInspection("XS-1402");
        RecyclerView list = screen.findViewById(R.id.listView);
        // The view holder exists only after the list is laid out, so it is awaited.
        RecyclerView.ViewHolder coffee = LoginTest.await(() -> list.findViewHolderForAdapterPosition(0));
        coffee.itemView.findViewById(R.id.serialNum).performClick();
        Intent choose = LoginTest.await(() -> shadowOf(screen).getNextStartedActivity());
        // The serials available for the row are passed to the chooser as one comma-separated
        // string.
        assertEquals("NQ5001,NQ5002", choose.getStringExtra("serialNum"));
        SerialNumChoose chooser = Robolectric.buildActivity(SerialNumChoose.class, choose).setup().get();

        chooser.findViewById(R.id.actionbtn).performClick();
        SerialNumberFragment entry = LoginTest.await(
                () -> (SerialNumberFragment) chooser.getSupportFragmentManager().findFragmentByTag("serial"));
        AlertDialog dialog = (AlertDialog) LoginTest.await(entry::getDialog);
        dialog.findViewById(R.id.barCodeScan).performClick();
        ScanDialog scanner = LoginTest.await(() -> (ScanDialog) entry.getChildFragmentManager().findFragmentByTag("scanner"));
        // The scan is of lower-case "nq5002", and the field then holds "NQ5002".
        showToCamera(camera(scanner), "nq5002", BarcodeFormat.CODE_128);
        EditText single = dialog.findViewById(R.id.singleSer_Num);
        assertEquals("NQ5002", single.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the positive button's handler finish before the choice is confirmed.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        chooser.getSupportActionBar().getCustomView().findViewById(R.id.action_view).performClick();
        assertEquals("NQ5002", shadowOf(chooser).getResultIntent().getStringExtra("result"));
        // The chooser was built on its own, so its result is passed back to the inspection screen
        // by hand with request code 110.
        shadowOf(screen).receiveResult(choose, 110, shadowOf(chooser).getResultIntent());
        LoginTest.await(() -> "NQ5002".equals(ActivityVerificationTest.row(screen, "5").get("已选序列号")));
        // BigDecimal.compareTo ignores scale, so a quantity of 1 or 1.00 both pass.
        assertEquals(0, BigDecimal.ONE.compareTo(AppUtils.toBigDecimal(ActivityVerificationTest.row(screen, "5").get("验货数量"))));
    }
}
