/*
 * Works the main screen's settings tab through ConnectSetTest.settings and openFromSettings: a
 * switch and its pref, the screens the entries start, and logout after a confirm dialog. A scan
 * broadcast on the main screen is also checked to open the goods search. Each test first logs in
 * through LoginTest.logIn.
 */
package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;

import com.fensatra.lite.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.report.SettingsFragment;
import app.util.PrefsHelper;

/** The main screen's settings tab and its scan entry. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenSettingsTest {
    @Rule public final StubServer stub = new StubServer();

    @Test
    public void settingsSwitchesAreSavedAndTheEntriesOpenTheirScreens() {
        NewMainActivity main = LoginTest.logIn();
        SettingsFragment settings = ConnectSetTest.settings(main);
        CompoundButton stock = settings.requireView().findViewById(R.id.stock_btn);
        // The stock switch starts on, and turning it off writes false under "showstock" at once;
        // the read's default of true makes that false meaningful.
        assertTrue(stock.isChecked());
        stock.setChecked(false);
        assertFalse(PrefsHelper.getPrefs(main).getBoolean("showstock", true));
        assertEquals(TrafficStatistics.class.getName(),
                ConnectSetTest.openFromSettings(main, R.id.floodset).getComponent().getClassName());
        assertEquals(DefultOrderSet.class.getName(),
                ConnectSetTest.openFromSettings(main, R.id.order_defult).getComponent().getClassName());
        Intent print = ConnectSetTest.openFromSettings(main, R.id.default_print_set);
        assertEquals(BluetoothMain.class.getName(), print.getComponent().getClassName());
        // The print entry opens BluetoothMain with the extra default_print_set set to true.
        assertTrue(print.getBooleanExtra("default_print_set", false));
    }

    @Test
    public void logoutEndsTheSessionAfterConfirming() {
        NewMainActivity main = LoginTest.logIn();
        // The search_button view on the settings tab is the logout entry, and it only asks for
        // confirmation.
        ConnectSetTest.settings(main).requireView().findViewById(R.id.search_button).performClick();
        AlertDialog confirm = SessionTest.alert();
        assertFalse(main.isFinishing());
        SessionTest.click(confirm, AlertDialog.BUTTON_POSITIVE);
        // Only the positive button finishes the main screen, which then starts Login.
        assertTrue(main.isFinishing());
        assertEquals(Login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aScannedGoodsCodeOpensTheGoodsSearchWithIt() {
        NewMainActivity main = LoginTest.logIn();
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("android.intent.action.SCANRESULT").putExtra("value", "6921168509256"));
        Intent search = LoginTest.await(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(GoodsManage.class.getName(), search.getComponent().getClassName());
        // The scanned code is passed on unchanged as the "filter" extra.
        assertEquals("6921168509256", search.getStringExtra("filter"));
    }
}
