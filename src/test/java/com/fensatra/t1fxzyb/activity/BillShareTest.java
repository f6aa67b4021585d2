package com.fensatra.t1fxzyb.activity;

import static com.fensatra.t1fxzyb.activity.BillDetailTest.openAuditedBill;
import static com.fensatra.t1fxzyb.activity.BillDetailTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fensatra.lite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.report.ShareConfirmSheet;
import app.report.ShareSheetDialog;

/** Sharing a bill: the share button fetches the partner's accumulated balance, then offers the share sheet. */
@RunWith(RobolectricTestRunner.class)
public class BillShareTest {
    @Rule public final StubServer stub = new StubServer();

    @Before
    public void setUp() {
        app.util.BillLoader.clearCache();  // a fresh process: no rights cached by an earlier test's login
        BillDetailTest.clearFileProviderRoots();
    }

    @After
    public void tearDown() {
        app.util.BillLoader.clearCache();  // leave no user's rights behind for the next test
    }

    @Test
    public void shareFetchesTheAccumulatedBalanceAndOpensTheShareSheet() throws Exception {
        // new data: a customer carried over owing 300 (no bills behind it), with a sales order awaiting audit
        try (java.sql.Connection c = stub.server.connect(); java.sql.Statement st = c.createStatement()) {
            st.executeUpdate("insert into 往来单位 (id, 编码, 名称, 类型, 应收余额) values (60, 'C060', '新华书店', 1, 300)");
            st.executeUpdate("insert into 单据 (id, 单据编号, 单据类型ID, 单据日期, 往来单位ID, 出库仓库ID, 经手人ID, 部门ID, 制单人ID,"
                    + " 金额, 已结金额, 单据状态, 审核状态, 摘要) values (960, 'XD-0960', 6, current_date, 60, 1, 2, 2, 2, 59, 0, 1, 4, '')");
            st.executeUpdate("insert into 单据明细 (单据ID, 行号, 商品ID, 单位, 数量, 单价, 金额) values (960, 1, 4, '桶', 1, 59.00, 59)");
        }
        AuditDetail bill = openAuditedBill("销售订单", "XD-0960");
        LoginTest.await(() -> texts(bill.getWindow().getDecorView()).contains("单据编号:XD-0960"));
        BillDetailTest.awaitBillData(bill);
        bill.onFilterClicked();
        ShareConfirmSheet sheet = LoginTest.await(() -> (ShareConfirmSheet) bill.getSupportFragmentManager().findFragmentByTag("share"));
        // the share sheet's balance is the one the bill header shows: 新华书店 owes 300 and is owed nothing
        assertEquals("300.00", app.util.AppUtils.formatAmount(bill.getBundle().getString("此前应收/付")));
        assertEquals("300.00", bill.getBundle().getString("累计应收"));
        assertEquals("-300.00", bill.getBundle().getString("累计应付"));
    }

    @Test
    public void aBillSharedAsAPageGoesThroughTheSystemShareSheet() {
        AuditDetail bill = openAuditedBill("销售订单", "XD-0001");
        LoginTest.await(() -> texts(bill.getWindow().getDecorView()).contains("单据编号:XD-0001"));
        BillDetailTest.awaitBillData(bill);
        bill.onFilterClicked();
        ShareConfirmSheet sheet = LoginTest.await(() -> (ShareConfirmSheet) bill.getSupportFragmentManager().findFragmentByTag("share"));
        LoginTest.await(() -> sheet.getView() != null);
        android.widget.FrameLayout preview = sheet.requireView().findViewById(R.id.webView);
        // the image preview first, then the page preview replaces it
        android.view.View first = LoginTest.await(() -> preview.getChildCount() > 0 ? preview.getChildAt(0) : null);
        ((android.widget.RadioButton) sheet.requireView().findViewById(R.id.type_html)).setChecked(true);
        android.webkit.WebView page = LoginTest.await(() -> preview.getChildCount() > 0 && preview.getChildAt(0) != first ? (android.webkit.WebView) preview.getChildAt(0) : null);
        // the page has loaded
        shadowOf(page).getWebViewClient().onPageFinished(page, null);
        sheet.requireView().findViewById(R.id.share).performClick();
        ShareSheetDialog targets = LoginTest.await(() -> (ShareSheetDialog) bill.getSupportFragmentManager().findFragmentByTag("shared"));
        LoginTest.await(() -> targets.getView() != null);
        targets.requireView().findViewById(R.id.more_icon).performClick();
        Intent chooser = LoginTest.await(() -> shadowOf(bill).getNextStartedActivity());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/html", send.getType());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("XD-0001.html"));
    }
    /** Opens the share sheet of XD-0001 and waits for its preview page, 720 x 1000 pixels. */
    private static ShareConfirmSheet previewOfXD0001(AuditDetail bill) {
        LoginTest.await(() -> texts(bill.getWindow().getDecorView()).contains("单据编号:XD-0001"));
        BillDetailTest.awaitBillData(bill);
        bill.onFilterClicked();
        ShareConfirmSheet sheet = LoginTest.await(() -> (ShareConfirmSheet) bill.getSupportFragmentManager().findFragmentByTag("share"));
        LoginTest.await(() -> sheet.getView() != null);
        android.widget.FrameLayout preview = sheet.requireView().findViewById(R.id.webView);
        android.webkit.WebView page = LoginTest.await(() -> preview.getChildCount() > 0 ? (android.webkit.WebView) preview.getChildAt(0) : null);
        // Robolectric's WebView has no engine, which is what lays a WebView out: give it its frame
        try {
            java.lang.reflect.Field right = android.view.View.class.getDeclaredField("mRight");
            java.lang.reflect.Field bottom = android.view.View.class.getDeclaredField("mBottom");
            right.setAccessible(true);
            bottom.setAccessible(true);
            right.setInt(page, 720);
            bottom.setInt(page, 1000);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        shadowOf(page).getWebViewClient().onPageFinished(page, null);
        return sheet;
    }

    /** Taps share on the sheet, then one target of the share targets sheet. */
    private static void shareTo(AuditDetail bill, ShareConfirmSheet sheet, int target) {
        sheet.requireView().findViewById(R.id.share).performClick();
        ShareSheetDialog targets = LoginTest.await(() -> (ShareSheetDialog) bill.getSupportFragmentManager().findFragmentByTag("shared"));
        LoginTest.await(() -> targets.getView() != null);
        targets.requireView().findViewById(target).performClick();
    }

    @Test
    public void aBillSharedAsAnImageGoesThroughTheSystemShareSheetAsAJpeg() throws Exception {
        AuditDetail bill = openAuditedBill("销售订单", "XD-0001");
        ShareConfirmSheet sheet = previewOfXD0001(bill);
        // image is the form checked at first; its button tells the size the image will have
        assertEquals("图片(720,1000)", ((android.widget.RadioButton) sheet.requireView().findViewById(R.id.type_image)).getText().toString());
        shareTo(bill, sheet, R.id.more_icon);
        Intent chooser = LoginTest.await(() -> shadowOf(bill).getNextStartedActivity());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("XD-0001.jpg"));
        byte[] jpeg = java.nio.file.Files.readAllBytes(new java.io.File(bill.getExternalCacheDir(), "XD-0001.jpg").toPath());
        // a whole JPEG: start and end of image markers, and the size of the page in its frame header
        assertEquals(0xFFD8, ((jpeg[0] & 0xFF) << 8) | (jpeg[1] & 0xFF));
        assertEquals(0xFFD9, ((jpeg[jpeg.length - 2] & 0xFF) << 8) | (jpeg[jpeg.length - 1] & 0xFF));
        int sof = 2;
        while ((jpeg[sof] & 0xFF) != 0xFF || (jpeg[sof + 1] & 0xFF) != 0xC0) sof++;
        assertEquals(1000, ((jpeg[sof + 5] & 0xFF) << 8) | (jpeg[sof + 6] & 0xFF));
        assertEquals(720, ((jpeg[sof + 7] & 0xFF) << 8) | (jpeg[sof + 8] & 0xFF));
    }

    @Test
    public void theWeChatButtonRegistersWithTheSdkAndWithoutWeChatFallsBackToTheShareSheet() {
        AuditDetail bill = openAuditedBill("销售订单", "XD-0001");
        ShareConfirmSheet sheet = previewOfXD0001(bill);
        // the sheet registered the app with the WeChat SDK, which re-registers when WeChat asks
        boolean listening = false;
        for (org.robolectric.shadows.ShadowApplication.Wrapper r
                : shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            listening |= r.getIntentFilter().hasAction("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP");
        }
        assertTrue(listening);
        // WeChat is not installed here: the SDK says so and the image goes to the system share sheet
        shareTo(bill, sheet, R.id.we_chat_icon);
        Intent chooser = LoginTest.await(() -> shadowOf(bill).getNextStartedActivity());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("XD-0001.jpg"));
    }
}
