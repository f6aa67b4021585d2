package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.Charset;

import app.util.PrefsHelper;
import core.BluetoothPrintTask.PaperType;
import printer.PrintBuilder;
import printer.LineBuilder;
import printing.BarcodeJob;
import t1.CommandParams;

/** Rules the receipts rest on: paper width, masked amounts, the company lines of Call 104, label barcodes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BillPrintTest.PrinterDevice.class)
public class PrintRulesTest {
    @Rule public final StubServer stub = new StubServer();

    @Before
    public void setUp() {
        app.util.BillUtils.cachedBundle = null;
        BillDetailTest.clearFileProviderRoots();
        BillPrintTest.pairPrinter();
    }

    @After
    public void tearDown() {
        app.util.BillLoader.clearCache();
        app.util.BillUtils.cachedBundle = null;  // leave no bill parked for the next test
    }

    /** A divider and one goods row on this paper, as ESC/POS text. */
    static String layout(PaperType paper) {
        PrintBuilder builder = new PrintBuilder(BillPrintTest.PRINTER);
        builder.setType(paper);
        builder.addFillChar('=');
        LineBuilder row = builder.newLine(true, -1);  // one line of four columns, as a bill's column titles
        row.addText("白猫洗洁精");
        row.addText("5.00");
        row.addText("11.50");
        row.addText("57.50");
        byte[] bytes = ((CommandParams) builder.build(null).getGenerator()).encode();
        return new String(bytes, Charset.forName("GBK"));
    }

    @Test
    public void thePaperWidthSetsTheLineLengthAndWhereLongNamesWrap() {
        String narrow = layout(PaperType.Type58);
        String wide = layout(PaperType.Type80);
        assertTrue(narrow.contains("=".repeat(32)) && !narrow.contains("=".repeat(33)));
        assertTrue(wide.contains("=".repeat(48)) && !wide.contains("=".repeat(49)));
        assertFalse(narrow, narrow.contains("白猫洗洁精"));  // 58 mm: the name goes on below
        assertTrue(wide, wide.contains("白猫洗洁精"));
    }

    @Test
    public void amountsAreMaskedWithoutTheRightAndCompanyLinesComeFromTheServer() throws Exception {
        try (java.sql.Connection c = stub.server.connect()) {
            c.createStatement().executeUpdate("update 用户选项权限 set 权限 = 0 where 用户ID = 1 and 权限项 = '查看金额权限'");
            c.createStatement().executeUpdate("update 公司信息 set ifallow = '华盛商贸秦淮店' where content = '公司名称：'");
        }
        PrefsHelper.getPrefs(RuntimeEnvironment.getApplication()).edit()
                .putString("default_print", BillPrintTest.PRINTER).putInt("printType", 0).commit();
        AuditDetail bill = RemotePrintTest.openBill();
        bill.onButtonClicked();
        String receipt = BillPrintTest.awaitReceipt();
        assertTrue(receipt, receipt.contains("5.00"));  // quantities stay
        assertFalse(receipt, receipt.contains("57.50") || receipt.contains("11.50"));
        assertTrue(receipt, receipt.contains("***"));
        assertTrue(receipt, receipt.contains("合计金额:***"));
        assertTrue(receipt, receipt.contains("公司名称:华盛商贸秦淮店"));
    }

    @Test
    public void aLabelPrintsTheChosenBarcodeAsCode128() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BluetoothMain.class)
                .putExtra("modelKey", BarcodeJob.TAG)
                .putExtra("choice", new boolean[]{true, false, false})
                .putExtra("条码", "6928804011142")
                .putExtra("辅助单位1条码", "16928804011149");
        BluetoothMain choice = Robolectric.buildActivity(BluetoothMain.class, intent).setup().get();
        BluetoothMainTest.tapRow(BluetoothMainTest.awaitList(choice), 0);
        String label = LoginTest.await(() -> {
            String s = new String(BillPrintTest.printed(), Charset.forName("GBK"));
            return s.contains("6928804011142") ? s : null;
        });
        assertTrue(label, label.contains("BARCODE 40,"));
        assertTrue(label, label.contains(",\"128\",96,1,0,2,4,\"6928804011142\""));
        assertFalse(label, label.contains("16928804011149"));
    }

    @Test
    public void aSavedTemplateSetsPaperCopiesAndAQrCodeOfTheReceipt() throws Exception {
        String t = "{\"title\":\"%s\",\"type\":%d}";
        org.json.JSONObject template = new org.json.JSONObject()
                .put("head", new org.json.JSONArray().put(new org.json.JSONObject(String.format(t, "往来单位", 0))))
                .put("body", new org.json.JSONArray().put(new org.json.JSONObject(String.format(t, "名称", 1)))
                        .put(new org.json.JSONObject(String.format(t, "金额", 1))))
                .put("tail", new org.json.JSONArray().put(new org.json.JSONObject(String.format(t, "合计金额", 2))))
                .put("company", new org.json.JSONArray())
                .put("custom", new org.json.JSONArray().put(new org.json.JSONObject(String.format(t, "https://wx.hs.example/XS-0003", 4))
                        .put("qrCode", true)))
                .put("printNum", 2).put("blankNum", 1).put("headerBlankNum", 0).put("printType", 1)
                .put("erasure", true).put("charset", "GBK");
        PrefsHelper.getPrefs(RuntimeEnvironment.getApplication()).edit().putString("xsd", template.toString())
                .putString("default_print", BillPrintTest.PRINTER).putInt("printType", 0).commit();
        AuditDetail bill = RemotePrintTest.openBill();
        bill.onButtonClicked();
        String two = LoginTest.await(() -> {
            String s = new String(BillPrintTest.printed(), Charset.forName("GBK"));
            return s.indexOf("打印日期") != s.lastIndexOf("打印日期") ? s : null;  // two copies
        });
        String copy = two.substring(0, two.indexOf("打印日期"));
        assertTrue(copy, copy.contains("=".repeat(48)) && !copy.contains("=".repeat(49)));  // 80 mm
        assertTrue(copy, copy.contains("往来单位:佳佳便利店") && copy.contains("白猫洗洁精") && copy.contains("57.5"));
        assertFalse(copy, copy.contains("57.50") || copy.contains("单价"));  // erasure drops the trailing zero; no price column
        // the custom item as a QR code: GS ( k, store the data, then print it
        String raw = new String(BillPrintTest.printed(), Charset.forName("ISO-8859-1"));
        String data = "https://wx.hs.example/XS-0003";
        assertTrue(raw.contains("\u001d(k" + (char) (data.length() + 3) + "\u00001P0" + data + "\u001d(k\u0003\u00001Q0"));
    }

    @Test
    public void theOrderNumberJobPrintsTheBillNumberAsItsSettingsSay() {
        // the order-number print of a saved purchase draft (BillEditPresenter): its settings by bill type
        PrefsHelper.getPrefs(RuntimeEnvironment.getApplication()).edit()
                .putString("printJson0false", "{\"printNum\":2,\"printType\":1,\"blankNum\":1,\"headerBlankNum\":0}").commit();
        android.os.Bundle bill = new android.os.Bundle();
        bill.putInt("ordertypeid", 0);
        bill.putString("orderno", "JH-0003");
        Object[] result = new Object[1];
        android.app.Application app = RuntimeEnvironment.getApplication();
        androidx.lifecycle.LifecycleRegistry lifecycle = androidx.lifecycle.LifecycleRegistry.createUnsafe(() -> null);
        lifecycle.setCurrentState(androidx.lifecycle.Lifecycle.State.RESUMED);
        new printing.BluetoothQrCodeJob(app, BillPrintTest.PRINTER).observe(app, bill)
                .subscribe(lifecycle, r -> result[0] = r, e -> result[0] = e);
        LoginTest.await(() -> result[0]);
        assertEquals(new kotlin.Pair<>(true, "打印成功"), result[0]);
        String printed = new String(BillPrintTest.printed(), Charset.forName("GBK"));
        // two copies, each the number and one blank line of the 80 mm paper
        assertEquals(printed, 2, printed.split("JH-0003", -1).length - 1);
        assertTrue(printed, printed.contains(" ".repeat(48)) && !printed.contains(" ".repeat(49)));
    }
}
