/*
 * Prints one audited sales bill from its detail screen in three ways, then checks what reached the
 * StubServer by querying its tables over JDBC. setUp clears the static bill bundle and the file
 * provider roots, and points cloudprint_url at the stub server so cloud print calls land in 云打印记录.
 * Each test writes printType and the printer preferences before calling openBill, so they are in
 * place when the print button runs. openBill waits for a goods name to appear and for the bill
 * data to load, so onButtonClicked always prints a fully loaded bill.
 */
package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.sql.Connection;
import java.sql.ResultSet;

import app.util.PrefsHelper;

/** A bill printed from its detail on a cloud printer (printType 1) and through the LAN print component (printType 2). */
@RunWith(RobolectricTestRunner.class)
public class RemotePrintTest {
    /**
     * JUnit creates a new test instance for each method, so each test gets a fresh StubServer and
     * starts with empty print tables.
     */
    @Rule public final StubServer stub = new StubServer();

    @Before
    public void setUp() {
        // cachedBundle is static. Clearing it before the test keeps openBill from picking up a
        // bill left by an earlier test class.
        app.util.BillUtils.cachedBundle = null;
        BillDetailTest.clearFileProviderRoots();
        // commit writes synchronously, so the URL is stored before any screen reads it.
        PrefsHelper.getPrefs(RuntimeEnvironment.getApplication()).edit()
                .putString("cloudprint_url", "http://" + stub.server.address() + "/mcp/v3/sys/").commit();
    }

    @After
    public void tearDown() {
        app.util.BillLoader.clearCache();
        app.util.BillUtils.cachedBundle = null;  // leave no bill parked for the next test
    }

    static AuditDetail openBill() {
        AuditDetail bill = BillDetailTest.openAuditedBill("销售单", "XS-0003");
        LoginTest.await(() -> BillDetailTest.texts(bill.getWindow().getDecorView()).contains("白猫洗洁精"));
        // The goods name can appear before all of the bill's data has loaded, so the bill data is
        // awaited as well.
        BillDetailTest.awaitBillData(bill);
        return bill;
    }

    @Test
    public void aBillGoesToTheCloudPrinterAsAnHtmlReceipt() throws Exception {
        // printType 1 with remoteData false makes the app render the receipt itself and send it as
        // HTML through PrintRichHtmlCode.
        PrefsHelper.getPrefs(RuntimeEnvironment.getApplication()).edit().putInt("printType", 1)
                .putString("default_print", "{\"device_id\":\"MCP58-0001\",\"devicetype_id\":2,"
                        + "\"devicetype_name\":\"MCP-58\",\"remoteData\":false,\"checkCode\":\"8866\"}").commit();
        AuditDetail bill = openBill();
        bill.onButtonClicked();
        // The toast only confirms the job was submitted; what was actually sent is checked in the
        // table.
        LoginTest.await(() -> BillDetailTest.toast().contains("已提交打印"));
        try (Connection c = stub.server.connect(); ResultSet rs = c.createStatement().executeQuery(
                "select 接口, device_ids, cus_orderid, copies, 内容 from 云打印记录")) {
            assertTrue(rs.next());
            assertEquals("PrintRichHtmlCode", rs.getString(1));
            assertEquals("MCP58-0001", rs.getString(2));
            // The customer order id is the bill number followed by the bill id in parentheses. The
            // 6 matches 单据ID in the LAN test.
            assertEquals("XS-0003(6)", rs.getString(3));
            assertEquals(1, rs.getInt(4));
            String html = rs.getString(5);
            // The html string doubles as the assertion message, so a failure prints the whole
            // receipt.
            assertTrue(html, html.contains("<html") && html.contains("往来单位:佳佳便利店"));
            assertTrue(html, html.contains("白猫洗洁精") && html.contains("57.50"));
        }
    }

    @Test
    public void aBillGoesToTheLanPrintComponentInTheServersStyle() throws Exception {
        // printType 2 sends the job to printerAddress, which here is the stub server itself.
        PrefsHelper.getPrefs(RuntimeEnvironment.getApplication()).edit().putInt("printType", 2)
                .putString("printerAddress", stub.server.address()).commit();
        AuditDetail bill = openBill();
        bill.onButtonClicked();
        // no style chosen for sales bills yet: the server's first one, after asking
        AlertDialog ask = LoginTest.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
        // The positive button accepts the style offered by the server.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LoginTest.await(() -> BillDetailTest.toast().equals("打印任务已提交成功"));
        try (Connection c = stub.server.connect(); ResultSet rs = c.createStatement().executeQuery(
                "select 单据类型ID, 单据ID, 样式ID, 用户ID, 服务器, 打印用户, 打印时间 from 打印任务")) {
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
            // Bill id 6 is the same bill as the "(6)" in the cloud order id. Style 1 is the one
            // accepted in the dialog, and user 1 is the logged-in user.
            assertEquals(6, rs.getInt(2));
            assertEquals(1, rs.getInt(3));
            assertEquals(1, rs.getInt(4));
            assertEquals(stub.server.address(), rs.getString(5));
            // Only checks that a print time was stored, not its value.
            assertTrue(rs.getTimestamp(7) != null);
        }
    }

    @Test
    public void aBillOnAListedCloudPrinterGoesAsTheServersPageImagesInTheChosenStyle() throws Exception {
        // a printer of the book's list (Call 199) prints the server's report images; style 2 was chosen for sales bills
        PrefsHelper.getPrefs(RuntimeEnvironment.getApplication()).edit().putInt("printType", 1).putInt("remotePrint1", 2)
                .putString("default_print", "{\"device_id\":\"MCP58-0001\",\"devicetype_id\":2,"
                        + "\"devicetype_name\":\"MCP-58\",\"remoteData\":true,\"checkCode\":\"8866\"}").commit();
        AuditDetail bill = openBill();
        bill.onButtonClicked();
        LoginTest.await(() -> BillDetailTest.toast().equals("打印成功"));
        try (Connection c = stub.server.connect(); ResultSet rs = c.createStatement().executeQuery(
                "select 接口, device_ids, cus_orderid, 内容 from 云打印记录")) {
            assertTrue(rs.next());
            assertEquals("PrintFile", rs.getString(1));
            assertEquals("MCP58-0001", rs.getString(2));
            // One file is sent per page, named from the order id plus the page number.
            assertEquals("XS-0003(6)-page1.png", rs.getString(3));
            // The content is a Base64 PNG, decoded and read with java.awt so its width can be
            // measured.
            byte[] png = java.util.Base64.getDecoder().decode(rs.getString(4));
            java.awt.image.BufferedImage page = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(png));
            // A tolerance of one dot allows for rounding when the page is scaled.
            assertTrue(page.getWidth() + "", Math.abs(page.getWidth() - 649) <= 1);  // scaled to 58 mm paper (649 dots)
            // No second record means the bill fit on one page.
            assertTrue(!rs.next());
        }
    }
}
