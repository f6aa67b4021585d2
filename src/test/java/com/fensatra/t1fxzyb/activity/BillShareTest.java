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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.report.ShareConfirmSheet;
import app.report.ShareSheetDialog;
import stubserver.ErpServer;

/** Sharing a bill: the share button fetches the partner's accumulated balance, then offers the share sheet. */
@RunWith(RobolectricTestRunner.class)
public class BillShareTest {
    private ErpServer server;

    @Before
    public void setUp() {
        server = ErpServer.start(0);
        LoginTest.pointAt(server);
        app.util.BillLoader.clearCache();  // a fresh process: no rights cached by an earlier test's login
        BillDetailTest.clearFileProviderRoots();
    }

    @After
    public void tearDown() {
        server.stop();
        app.util.BillLoader.clearCache();  // leave no user's rights behind for the next test
    }

    @Test
    public void shareFetchesTheAccumulatedBalanceAndOpensTheShareSheet() {
        AuditDetail bill = openAuditedBill("销售订单", "XD-0001");
        LoginTest.await(() -> texts(bill.getWindow().getDecorView()).contains("单据编号:XD-0001"));
        BillDetailTest.awaitBillData(bill);
        bill.onFilterClicked();
        ShareConfirmSheet sheet = LoginTest.await(() -> (ShareConfirmSheet) bill.getSupportFragmentManager().findFragmentByTag("share"));
        // 红星超市 owes 700 and is owed nothing
        assertEquals("700.00", bill.getBundle().getString("累计应收"));
        assertEquals("-700.00", bill.getBundle().getString("累计应付"));
    }

    @Test
    public void aBillSharedAsAPageGoesThroughTheSystemShareSheet() {
        AuditDetail bill = openAuditedBill("销售订单", "XD-0001");
        LoginTest.await(() -> texts(bill.getWindow().getDecorView()).contains("单据编号:XD-0001"));
        BillDetailTest.awaitBillData(bill);
        bill.onFilterClicked();
        ShareConfirmSheet sheet = LoginTest.await(() -> (ShareConfirmSheet) bill.getSupportFragmentManager().findFragmentByTag("share"));
        LoginTest.await(() -> sheet.getView() != null);
        ((android.widget.RadioButton) sheet.requireView().findViewById(R.id.type_html)).setChecked(true);
        android.widget.FrameLayout preview = sheet.requireView().findViewById(R.id.webView);
        android.webkit.WebView page = LoginTest.await(() -> preview.getChildCount() > 0 ? (android.webkit.WebView) preview.getChildAt(0) : null);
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
}
