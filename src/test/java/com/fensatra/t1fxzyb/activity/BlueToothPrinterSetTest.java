/*
 * Tests the print template screen of the sales bill kind under Robolectric, against a stub server
 * that also holds the uploaded templates. openTemplate walks from the main screen's settings to
 * the printer choice and from its action view into BlueToothPrinterSet, and pick taps a row of
 * whichever list dialog was shown last. One test saves a template to the "xsd" preference, uploads
 * it as the general template, checks the server's 打印模板 row, then resets the form and reads the
 * server copy back. The other adds a QR code item through the custom print dialog and checks it is
 * saved. tearDown empties the static bill caches so no test sees another's bills.
 */
package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.fensatra.lite.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.sql.Connection;
import java.sql.ResultSet;

import app.util.PrefsHelper;

/** The print template of a bill kind (BlueToothPrinterSet), reached from the printer choice's settings icon. */
@RunWith(RobolectricTestRunner.class)
public class BlueToothPrinterSetTest {
    /**
     * The stub server answers login and uploads, and its database is queried directly through
     * stub.server.connect().
     */
    @Rule public final StubServer stub = new StubServer();

    @After
    public void tearDown() {
        // clearCache is called on the class itself, so its cache outlives one activity and has to
        // be emptied here.
        app.util.BillLoader.clearCache();
        app.util.BillUtils.cachedBundle = null;  // leave no bill parked for the next test
    }

    /**
     * Acts on ShadowDialog's latest dialog, so it must run right after the list dialog opens; the
     * row view comes from the adapter and the position doubles as the id, which fires the item
     * listener without any layout.
     */
    static void pick(int position) {
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = list.getListView();
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
    }

    /**
     * Fails here, with a clear message, if the action view starts anything other than
     * BlueToothPrinterSet.
     */
    static BlueToothPrinterSet openTemplate(NewMainActivity main) {
        Intent choose = ConnectSetTest.openFromSettings(main, R.id.default_print_set);
        BluetoothMain choice = Robolectric.buildActivity(BluetoothMain.class, choose).setup().get();
        choice.onActionViewClicked();
        Intent set = shadowOf(choice).getNextStartedActivity();
        assertEquals(BlueToothPrinterSet.class.getName(), set.getComponent().getClassName());
        return Robolectric.buildActivity(BlueToothPrinterSet.class, set).setup().get();
    }

    @Test
    public void aTemplateIsSavedUploadedAndReadBack() throws Exception {
        NewMainActivity main = LoginTest.logIn();
        BlueToothPrinterSet set = openTemplate(main);
        assertEquals("销售单打印设置", set.titleText);
        ((EditText) set.findViewById(R.id.printNum)).setText("2");
        // Saving happens first (the toast and preference are checked before any choice), then a
        // list dialog asks which server template to upload into.
        set.findViewById(R.id.saveAndUpload).performClick();
        assertEquals("保存单据打印设置成功", BillDetailTest.toast());
        JSONObject saved = new JSONObject(PrefsHelper.getString(main, "xsd", ""));
        assertEquals(2, saved.getInt("printNum"));
        assertEquals("往来单位", saved.getJSONArray("head").getJSONObject(2).getString("title"));
        pick(0);  // 通用模板
        // The upload is asynchronous, so this polls until its toast appears.
        LoginTest.await(() -> BillDetailTest.toast().equals("上传成功"));
        try (Connection c = stub.server.connect();
             ResultSet rs = c.createStatement().executeQuery("select iType, 报表名称, 报表内容 from 打印模板 where 单据类型ID = 1")) {
            assertTrue(rs.next());
            assertEquals(0, rs.getInt(1));
            assertEquals("销售单通用模板", rs.getString(2));
            assertEquals(2, new JSONObject(rs.getString(3)).getInt("printNum"));
        }
        // the server's template comes back through the download list
        ((EditText) set.findViewById(R.id.printNum)).setText("5");
        // Held so the wait below can tell when reset has opened a new dialog; otherwise pick would
        // tap the old upload list.
        android.app.Dialog uploadChoice = ShadowDialog.getLatestDialog();
        set.findViewById(R.id.reset).performClick();
        LoginTest.await(() -> ShadowDialog.getLatestDialog() != uploadChoice);
        assertEquals("销售单通用模板", ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getItem(0));
        pick(0);
        // printNum was changed to 5 without saving, so getting 2 back proves the form was filled
        // from the server's copy.
        assertEquals("2", ((EditText) set.findViewById(R.id.printNum)).getText().toString());
    }

    @Test
    public void aQrCodeItemAddedInThePrintDialogIsSavedWithTheTemplate() throws Exception {
        NewMainActivity main = LoginTest.logIn();
        BlueToothPrinterSet set = openTemplate(main);
        androidx.recyclerview.widget.RecyclerView list = set.findViewById(R.id.recyclerView);
        // Stays -1 if no item is titled 自定义; the last match wins.
        int custom = -1;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if ("自定义".equals(((printing.PrintItem) ((adapter.ColumnSelectAdapter) list.getAdapter()).getItem(i)).getTitle())) custom = i;
        }
        // A RecyclerView binds holders only after measure and layout, and scrolling first puts the
        // custom row among those laid out.
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
        list.scrollToPosition(custom);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(custom).itemView.findViewById(R.id.addcolumn).performClick();
        // The fragment tagged "custom" is added asynchronously, so this waits until it exists and
        // has a view.
        app.report.PrintDialogFragment dialog = LoginTest.await(() -> {
            androidx.fragment.app.Fragment f = set.getSupportFragmentManager().findFragmentByTag("custom");
            return f != null && f.getView() != null ? (app.report.PrintDialogFragment) f : null;
        });
        android.view.View form = dialog.requireView();
        ((android.widget.RadioButton) form.findViewById(R.id.textRadio)).setChecked(true);
        ((EditText) form.findViewById(R.id.content)).setText("https://wx.hs.example/shop");
        form.findViewById(R.id.qrcode).performClick();
        assertTrue(!form.findViewById(R.id.bold).isEnabled());  // a QR code takes no text format
        form.findViewById(R.id.confirm).performClick();
        set.findViewById(R.id.saveAndUpload).performClick();
        JSONObject saved = new JSONObject(PrefsHelper.getString(main, "xsd", ""));
        // The QR item keeps its text as its title and marks itself with the qrCode flag.
        JSONObject item = saved.getJSONArray("custom").getJSONObject(0);
        assertEquals("https://wx.hs.example/shop", item.getString("title"));
        assertTrue(item.getBoolean("qrCode"));
    }
}
