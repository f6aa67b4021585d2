/*
 * Tests choosing a printer in BluetoothMain under Robolectric, with the printer device shadowed
 * and a stub server behind the cloud and print server pages. The printType preference picks the
 * page: unset gives the Bluetooth device list, 1 the cloud printers, 2 the print server. setUp
 * clears any parked bill and pairs a test printer, so the device list opens with a row in it.
 * tapRow and awaitList lay out and wait for that list and are shared by every test that taps a
 * row. The tests cover printing an unconfigured bill through the chooser, setting a default from
 * the settings, binding a cloud printer, checking print server addresses and pairing a scanned
 * device.
 */
package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.fensatra.lite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.util.PrefsHelper;

/** Choosing the printer (BluetoothMain with its pages): Bluetooth devices, cloud printers, the print server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BillPrintTest.PrinterDevice.class)
public class BluetoothMainTest {
    /**
     * Serves login and bills, and stands in for the cloud printing and print server endpoints set
     * in the tests below.
     */
    @Rule public final StubServer stub = new StubServer();

    @Before
    public void setUp() {
        app.util.BillUtils.cachedBundle = null;  // a fresh process: no bill parked for the printer choice
        BillDetailTest.clearFileProviderRoots();
        // The device page lists this paired printer, which is the row 0 tapped in the first two
        // tests.
        BillPrintTest.pairPrinter();
    }

    @After
    public void tearDown() {
        // clearCache is static, so loaded bills would otherwise carry over into the next test.
        app.util.BillLoader.clearCache();
        app.util.BillUtils.cachedBundle = null;  // leave no bill parked for the next test
    }

    /** Lays the list out and taps its row at this position. */
    static void tapRow(RecyclerView list, int position) {
        // Without measure and layout findViewHolderForAdapterPosition returns null; with a fixed
        // 1080 by 1920 size only rows that fit get holders, so position must be one of them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * Returns null until the page's list has an adapter with at least one row, so LoginTest.await
     * keeps polling until the list is filled.
     */
    static RecyclerView awaitList(BluetoothMain choice) {
        return LoginTest.await(() -> {
            RecyclerView list = ConnectSetTest.find(choice.findViewById(R.id.fragment_container), RecyclerView.class);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0 ? list : null;
        });
    }

    @Test
    public void aBillWithNoPrinterSetIsPrintedWithTheBluetoothDeviceChosenForIt() {
        AuditDetail bill = BillDetailTest.openAuditedBill("销售单", "XS-0003");
        LoginTest.await(() -> BillDetailTest.texts(bill.getWindow().getDecorView()).contains("白猫洗洁精"));
        BillDetailTest.awaitBillData(bill);
        // With no printer set, printing shows a toast and starts BluetoothMain instead of
        // printing.
        bill.onButtonClicked();
        LoginTest.await(() -> BillDetailTest.toast().equals("打印尚未设置，请在新界面设置选择打印"));
        Intent choose = LoginTest.await(() -> shadowOf(bill).getNextStartedActivity());
        assertEquals(BluetoothMain.class.getName(), choose.getComponent().getClassName());
        // The chooser is built from the very intent the bill started, so it is tied to that bill.
        BluetoothMain choice = Robolectric.buildActivity(BluetoothMain.class, choose).setup().get();
        RecyclerView devices = awaitList(choice);
        assertTrue(BillDetailTest.texts(devices).contains("PT-210"));
        // Tapping a device here prints the bill at once; the receipt is checked only for the
        // customer line and the start of the goods name.
        tapRow(devices, 0);
        String receipt = BillPrintTest.awaitReceipt();
        assertTrue(receipt, receipt.contains("往来单位:佳佳便利店"));
        assertTrue(receipt, receipt.contains("白猫洗"));
        LoginTest.await(choice::isFinishing);
        // The chooser finishes with an "Ok" extra set to true.
        assertTrue(shadowOf(choice).getResultIntent().getBooleanExtra("Ok", false));
    }

    @Test
    public void theDeviceChosenFromTheSettingsBecomesTheDefaultPrinter() {
        NewMainActivity main = LoginTest.logIn();
        Intent choose = ConnectSetTest.openFromSettings(main, R.id.default_print_set);
        BluetoothMain choice = Robolectric.buildActivity(BluetoothMain.class, choose).setup().get();
        tapRow(awaitList(choice), 0);
        // Opened from the settings, a tap only stores the device as the default and finishes; the
        // empty printed() shows nothing went to the printer.
        assertEquals(BillPrintTest.PRINTER, PrefsHelper.get(main, "default_print", ""));
        assertTrue(choice.isFinishing());
        assertEquals(0, BillPrintTest.printed().length);
    }

    @Test
    public void theCloudPageListsTheBooksPrintersAndBindsANewOne() throws Exception {
        // Seeds one bound cloud printer, so the cloud page starts with exactly one row.
        try (java.sql.Connection c = stub.server.connect()) {
            c.createStatement().executeUpdate("insert into 云打印机 (u_Code, typeID, u_Name, checkCode, u_Remark)"
                    + " values ('MCP58-0001', 2, 'MCP-58', '8866', '前台')");
        }
        // printType 1 opens the cloud page, and cloudprint_url points its requests at the stub
        // server.
        PrefsHelper.getPrefs(RuntimeEnvironment.getApplication()).edit().putInt("printType", 1)
                .putString("cloudprint_url", "http://" + stub.server.address() + "/mcp/v3/sys/").commit();
        NewMainActivity main = LoginTest.logIn();  // the main screen fetches the cloud printing token
        // Logging in fetches the access token asynchronously, so this waits until it is non-empty
        // before the cloud page opens.
        LoginTest.await(() -> !app.network.PrinterApi.PrinterApiProvider.INSTANCE.getAccessToken().isEmpty());
        BluetoothMain choice = Robolectric.buildActivity(BluetoothMain.class,
                ConnectSetTest.openFromSettings(main, R.id.default_print_set)).setup().get();
        RecyclerView printers = awaitList(choice);
        assertTrue(BillDetailTest.texts(printers), BillDetailTest.texts(printers).contains("MCP-58"));
        ConnectSetTest.find(choice.findViewById(R.id.fragment_container),
                com.google.android.material.floatingactionbutton.FloatingActionButton.class).performClick();
        // The bind form sits two fragment levels below the container fragment; the first nested
        // fragment with a view is taken.
        View form = LoginTest.await(() -> {
            for (androidx.fragment.app.Fragment f : choice.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                    .getChildFragmentManager().getFragments()) {
                for (androidx.fragment.app.Fragment inner : f.getChildFragmentManager().getFragments()) {
                    if (inner.getView() != null) return inner.getView();
                }
            }
            return null;
        });
        ((android.widget.EditText) ((com.google.android.material.textfield.TextInputLayout) form.findViewById(R.id.textInputLayout2))
                .getEditText()).setText("MCP610-0002");
        ((com.google.android.material.textfield.TextInputLayout) form.findViewById(R.id.checksums_layout))
                .getEditText().setText("1357");
        ((android.widget.EditText) form.findViewById(R.id.notes)).setText("仓库");
        // Only the code, check code and note are typed; the name MCP-610 checked below is one the
        // server fills in itself.
        form.findViewById(R.id.submit).performClick();
        // The list grows from the seeded row to two once the new printer is bound.
        LoginTest.await(() -> printers.getAdapter().getItemCount() == 2);
        try (java.sql.Connection c = stub.server.connect(); java.sql.ResultSet rs = c.createStatement().executeQuery(
                "select u_Name, u_Remark from 云打印机 where u_Code = 'MCP610-0002'")) {
            assertTrue(rs.next());
            assertEquals("MCP-610", rs.getString(1));
            assertEquals("仓库", rs.getString(2));
        }
        tapRow(printers, 1);
        // A cloud printer is stored as JSON carrying its device_id, not as a plain device string.
        assertTrue(((String) PrefsHelper.get(main, "default_print", "")).contains("\"device_id\":\"MCP610-0002\""));
    }

    @Test
    public void thePrintServerPageChecksBothAddressesAndShowsTheServersStyles() {
        // printType 2 opens the print server page.
        PrefsHelper.getPrefs(RuntimeEnvironment.getApplication()).edit().putInt("printType", 2).commit();
        NewMainActivity main = LoginTest.logIn();
        BluetoothMain choice = Robolectric.buildActivity(BluetoothMain.class,
                ConnectSetTest.openFromSettings(main, R.id.default_print_set)).setup().get();
        // Waits until the page has inflated, keeping its save button to click once the fields are
        // filled.
        View page = LoginTest.await(() -> choice.findViewById(R.id.saveadd));
        // Both the printer and the server address pairs point at the stub server.
        String port = String.valueOf(stub.server.port());
        ((android.widget.EditText) choice.findViewById(R.id.address)).setText("127.0.0.1");
        ((android.widget.EditText) choice.findViewById(R.id.portnum)).setText(port);
        ((android.widget.EditText) choice.findViewById(R.id.server_address)).setText("127.0.0.1");
        ((android.widget.EditText) choice.findViewById(R.id.server_port)).setText(port);
        page.performClick();
        LoginTest.await(() -> BillDetailTest.toast().equals("默认打印机已设置为远程打印"));
        assertEquals(stub.server.address(), PrefsHelper.get(main, "printerAddress", ""));
        android.widget.RadioGroup kinds = choice.findViewById(R.id.tabsLayout);
        kinds.check(1);  // 销售单
        android.widget.RadioGroup styles = choice.findViewById(R.id.radiosLayout);
        // The styles for the chosen kind arrive from the server, so this waits for both radio
        // buttons.
        LoginTest.await(() -> styles.getChildCount() == 2);
        assertEquals("销售单(针式二等分)|销售单(热敏)|", BillDetailTest.texts(styles));
        // The first style, whose id is 1, comes up checked.
        assertEquals(1, styles.getCheckedRadioButtonId());
    }

    @Test
    public void aPrinterFoundByScanningIsPairedWhenTappedAndBecomesTheDefault() throws Exception {
        NewMainActivity main = LoginTest.logIn();
        BluetoothMain choice = Robolectric.buildActivity(BluetoothMain.class,
                ConnectSetTest.openFromSettings(main, R.id.default_print_set)).setup().get();
        RecyclerView devices = awaitList(choice);
        // pulling the list down scans (the permissions are granted)
        java.lang.reflect.Method refresh = app.report.BaseRefreshListFragment.class.getDeclaredMethod("onRefresh");
        refresh.setAccessible(true);
        refresh.invoke(choice.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
        assertTrue(android.bluetooth.BluetoothAdapter.getDefaultAdapter().isDiscovering());
        android.bluetooth.BluetoothDevice found =
                android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB");
        // The shadow reports a successful bond, so the app's pairing request goes through.
        shadowOf(found).setName("GP-58");
        shadowOf(found).setCreatedBond(true);  // the printer accepts pairing
        // ACTION_FOUND hands the device to the page's receiver, which adds it as a second row.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(android.bluetooth.BluetoothDevice.ACTION_FOUND)
                .putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, found));
        LoginTest.await(() -> devices.getAdapter().getItemCount() == 2);
        assertTrue(BillDetailTest.texts(devices), BillDetailTest.texts(devices).contains("GP-58"));
        // Tapping an unpaired device starts bonding; the wait below holds until the shadow reports
        // it bonded.
        tapRow(devices, 1);
        LoginTest.await(() -> found.getBondState() == android.bluetooth.BluetoothDevice.BOND_BONDED);
        // the system tells the app the pairing is done
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(android.bluetooth.BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, found));
        // Only after the bond broadcast does the page store the device as the default and finish.
        LoginTest.await(choice::isFinishing);
        assertEquals("66:77:88:99:AA:BB", PrefsHelper.get(main, "default_print", ""));
    }
}
