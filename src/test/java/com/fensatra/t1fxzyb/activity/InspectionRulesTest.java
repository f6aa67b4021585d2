/*
 * Checks rules behind ActivityVerification's inspection of a bill, driving the screen through
 * ActivityVerificationTest's helpers, and checks ZXing's UPC-E writer and reader. setUp sets
 * ModeFlags to 1 and clears BillUtils.cachedBundle. tearDown restores mode 16, the value
 * LoginTest.pointAt also sets, and clears both caches, so this static state does not reach other
 * tests. alert returns the message of the first showing dialog that has one.
 */
package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.fensatra.lite.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.UPCEWriter;
import com.google.zxing.oned.UpcEReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import app.util.AppUtils;
import app.util.BillUtils;
import app.util.ModeFlags;
import app.util.PrefsHelper;

/** The rules the inspection rests on: the over-count setting, goods that need their serials, UPC-E codes. */
@RunWith(RobolectricTestRunner.class)
public class InspectionRulesTest {
    @Rule public final StubServer stub = new StubServer();

    @Before
    public void setUp() {
        // The mode is static, so it has to be set before any inspection screen opens.
        ModeFlags.setMode(1);
        BillUtils.cachedBundle = null;
    }

    @After
    public void tearDown() {
        ModeFlags.setMode(16);
        BillUtils.cachedBundle = null;
        app.util.BillLoader.clearCache();
    }

    /** The message of the alert on screen, or null. */
    private static String alert() {
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dialogs that are not showing, or that have no android.R.id.message view, are passed
            // over.
            TextView message = dialog.isShowing() ? dialog.findViewById(android.R.id.message) : null;
            if (message != null) return message.getText().toString();
        }
        return null;
    }

    @Test
    public void overCountIsRefusedWhenTheSettingsForbidIt() throws Exception {
        // 多验货控制 on, with 0: more than the bill's quantity is not allowed
        PrefsHelper.putPref(RuntimeEnvironment.getApplication(), "check_box_more_ctrl", true);
        // Both settings are written before openInspection, so the screen has them from the start.
        PrefsHelper.putPref(RuntimeEnvironment.getApplication(), "check_box_more_ctrl_value", 0);
        ActivityVerification screen = ActivityVerificationTest.openInspection("XS-1401");
        // Three scans of the same barcode count row "1" up to 1, 2 and 3; scanning is not refused,
        // only the submit.
        for (int i = 1; i <= 3; i++) {
            ActivityVerificationTest.scan(screen, "6928804011142");
            ActivityVerificationTest.awaitInspected(screen, "1", i);
        }
        ActivityVerificationTest.submit(screen, 0);
        LoginTest.await(() -> "当前设置不允许验货数量大于本单数量".equals(alert()));
        // Besides the alert, the refusal must leave the server with no 验货明细 rows for bill 1401,
        // checked by querying it directly.
        assertTrue(stub.server.query("select * from 验货明细 where 单据ID = 1401", List.of(), "").data().isEmpty());
    }

    @Test
    public void goodsThatNeedSerialsCountOnlyByTheirSerials() throws Exception {
        ActivityVerification screen = ActivityVerificationTest.openInspection("XS-1402");
        // the box's barcode finds the goods, but without a serial it is not counted
        TextView sort = screen.findViewById(R.id.sortName);
        // sortName is cleared so that the wait below sees the screen set it again, which shows the
        // scan was handled.
        sort.setText("");
        ActivityVerificationTest.scan(screen, "6917878036526");
        LoginTest.await(() -> "排序".equals(sort.getText().toString()));  // the goods found were handled
        // signum is 0 only for a zero count, whatever scale the value carries.
        assertEquals(0, AppUtils.toBigDecimal(ActivityVerificationTest.row(screen, "5").get("验货数量")).signum());

        // scanning serials (the scan sheet's 扫描序列号 of the inspection) counts each serial once
        PrefsHelper.putIndexedPref(screen, 1, "preferences_serial", true);
        ActivityVerificationTest.scan(screen, "NQ5001");
        ActivityVerificationTest.awaitInspected(screen, "5", 1);
        assertEquals("NQ5001", ActivityVerificationTest.row(screen, "5").get("已选序列号"));
        ActivityVerificationTest.scan(screen, "NQ5001");
        LoginTest.await(() -> alert() != null && alert().contains("已包含序列号NQ5001"));
        // compareTo with ONE ignores scale, so 1 and 1.00 both pass; the repeated serial left the
        // count at 1.
        assertEquals(0, BigDecimal.ONE.compareTo(AppUtils.toBigDecimal(ActivityVerificationTest.row(screen, "5").get("验货数量"))));
    }

    @Test
    public void upcECodesDecodeAndExpandToTheirUpcA() throws Exception {
        // a quiet zone as wide as UPC-E's end guard wants on each side
        BitMatrix bars = new UPCEWriter().encode("04252614", BarcodeFormat.UPC_E, 300, 100, Map.of(EncodeHintType.MARGIN, 20));
        int[] pixels = new int[bars.getWidth() * bars.getHeight()];
        for (int y = 0; y < bars.getHeight(); y++) {
            for (int x = 0; x < bars.getWidth(); x++) {
                // Set modules become opaque black and the rest opaque white, as ARGB ints for
                // RGBLuminanceSource.
                pixels[y * bars.getWidth() + x] = bars.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        // HybridBinarizer turns the luminance back into bits, which UpcEReader then decodes.
        Result read = new UpcEReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bars.getWidth(), bars.getHeight(), pixels))));
        assertEquals("04252614", read.getText());
        assertEquals(BarcodeFormat.UPC_E, read.getBarcodeFormat());
        // the last of the six digits says where the zeros go
        assertEquals("042100005264", UpcEReader.expandUpcE("04252614"));
        assertEquals("012345000065", UpcEReader.expandUpcE("01234565"));
        assertEquals("012300000455", UpcEReader.expandUpcE("01234535"));
        assertEquals("012340000055", UpcEReader.expandUpcE("01234545"));
    }
}
