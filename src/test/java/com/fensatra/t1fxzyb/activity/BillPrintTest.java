package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.nio.charset.Charset;
import java.util.UUID;

import app.util.PrefsHelper;

/** A bill's receipt printed from the bill detail over Bluetooth (Robolectric's shadow socket). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BillPrintTest.PrinterDevice.class)
public class BillPrintTest {
    static final String PRINTER = "00:11:22:33:44:55";
    @Rule public final StubServer stub = new StubServer();

    /** A Bluetooth printer: what the app writes to its socket is kept in {@link #printed}. */
    @Implements(BluetoothDevice.class)
    public static class PrinterDevice extends ShadowBluetoothDevice {
        static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
            ((ShadowBluetoothSocket) Shadow.extract(socket)).setOutputStream(new PipedOutputStream() {
                @Override
                public void write(int b) {
                    synchronized (printed) {
                        printed.write(b);
                    }
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    synchronized (printed) {
                        printed.write(b, off, len);
                    }
                }

                @Override
                public void flush() {
                }

                @Override
                public void close() {
                }
            });
            return socket;
        }
    }

    /** The bytes the printer got so far. */
    public static byte[] printed() {
        synchronized (PrinterDevice.printed) {
            return PrinterDevice.printed.toByteArray();
        }
    }

    /** The printed bytes as GBK text once a whole receipt (up to its print date) is there. */
    public static String awaitReceipt() {
        return LoginTest.await(() -> {
            String text = new String(printed(), Charset.forName("GBK"));
            return text.contains("打印日期") ? text : null;
        });
    }

    /** Bluetooth on, with the printer paired. */
    public static void pairPrinter() {
        synchronized (PrinterDevice.printed) {
            PrinterDevice.printed.reset();
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(PRINTER);
        shadowOf(device).setName("PT-210");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        java.util.Set<BluetoothDevice> bonded = new java.util.HashSet<>();
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT",
                "android.permission.BLUETOOTH_SCAN", "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION");
    }

    @Before
    public void setUp() throws Exception {
        app.util.BillUtils.cachedBundle = null;  // a fresh process: no bill parked for the printer choice
        BillDetailTest.clearFileProviderRoots();
        pairPrinter();
        // a second line on the sales draft XS-0003 (佳佳便利店: 5 瓶 白猫洗洁精 at 11.50)
        try (java.sql.Connection c = stub.server.connect()) {
            c.createStatement().executeUpdate("insert into 单据明细 values (6,2,1,'罐',4,2.50,10)");
        }
    }

    @After
    public void tearDown() {
        app.util.BillLoader.clearCache();
        app.util.BillUtils.cachedBundle = null;  // leave no bill parked for the next test
    }

    @Test
    public void aTwoLineSalesBillPrintsItsPartnerLinesAndTotalAsEscPos() {
        PrefsHelper.getPrefs(RuntimeEnvironment.getApplication()).edit()
                .putString("default_print", PRINTER).putInt("printType", 0).commit();
        AuditDetail bill = BillDetailTest.openAuditedBill("销售单", "XS-0003");
        LoginTest.await(() -> BillDetailTest.texts(bill.getWindow().getDecorView()).contains("白猫洗洁精"));
        BillDetailTest.awaitBillData(bill);
        bill.onButtonClicked();
        String receipt = awaitReceipt();
        byte[] bytes = printed();
        assertEquals(0x1B, bytes[0]);  // ESC @ starts the job
        assertEquals(0x40, bytes[1]);
        assertTrue(receipt, receipt.contains("单据编号:XS-0003"));
        assertTrue(receipt, receipt.contains("往来单位:佳佳便利店"));
        // on 58 mm paper a long name goes on in its column on the next line
        assertTrue(receipt, receipt.contains("白猫洗") && receipt.contains("洁精"));
        assertTrue(receipt, receipt.contains("可口可") && receipt.contains("11.50") && receipt.contains("57.50"));
        assertTrue(receipt, receipt.contains("总数量:9.00"));
        assertTrue(receipt, receipt.contains("合计金额:67.50"));
        // the paper is cut after the blank lines: GS V 66 100
        assertTrue(new String(bytes, Charset.forName("ISO-8859-1")).contains("\u001dVBd"));
        LoginTest.await(() -> BillDetailTest.toast().contains("打印成功"));
    }
}
