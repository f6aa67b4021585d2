/*
 * Drives the DefultOrderSet screen the way a user does. For each field, the test clicks it, builds
 * the picker activity it starts from the captured intent, clicks a row there, and feeds the
 * picker's result back to the settings screen. The first test then destroys the screen, reads the
 * JSON kept under the pref "defultset", reopens the screen to see the kept values and resets them.
 * The second test turns GPS off before picking a customer and a supplier. Both reach the screen
 * from a logged-in main screen through LoginTest.logIn and ConnectSetTest.openFromSettings.
 */
package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fensatra.lite.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import app.util.PrefsHelper;

/** Default bill values from the settings tab, chosen with the list pickers and kept in pref "defultset". */
@RunWith(RobolectricTestRunner.class)
public class DefultOrderSetTest {
    /**
     * The names, ids and row counts asserted below depend on what this rule's server answers.
     */
    @Rule public final StubServer stub = new StubServer();

    /** Clicks a field, picks row [index] in the picker it opens, and hands the choice back; answers the rows listed. */
    private static <T extends Activity> int pick(DefultOrderSet set, int field, Class<T> picker, int index) {
        // The click must start the picker for a result, and getNextStartedActivityForResult
        // consumes that start, so each pick sees only its own request.
        set.findViewById(field).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(set).getNextStartedActivityForResult();
        // The picker class is checked before the screen is built, so a field wired to the wrong
        // picker fails here rather than on a missing list.
        assertEquals(picker.getName(), asked.intent.getComponent().getClassName());
        // setup() runs create, start and resume on the picker with the very intent the settings
        // screen sent, so any extras saying which rows to load reach it.
        T screen = Robolectric.buildActivity(picker, asked.intent).setup().get();
        ListView list = screen.findViewById(R.id.containlist);
        // Rows load asynchronously. The wait counts only data rows (adapter count minus header and
        // footer views) and needs more than index of them; for example, index 3 needs at least 4
        // rows.
        LoginTest.await(() -> list.getAdapter() != null
                && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() > index);
        // Adapter positions include header views, so data row index sits at headerCount + index;
        // the new View only stands in for the clicked row view.
        list.performItemClick(new View(screen), list.getHeaderViewsCount() + index, 0);
        // Hands the picker's result code and intent back with the original request intent, which
        // is how Robolectric reaches the settings screen's onActivityResult.
        shadowOf(set).receiveResult(asked.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Returns the number of data rows the picker offered, so a test can check which kind of
        // list was opened.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    @Test
    public void chosenDefaultsAreKeptForTheBills() throws Exception {
        NewMainActivity main = LoginTest.logIn();
        Intent intent = ConnectSetTest.openFromSettings(main, R.id.order_defult);
        // The controller is kept so the screen can be paused, stopped and destroyed before the
        // pref is read.
        ActivityController<DefultOrderSet> controller = Robolectric.buildActivity(DefultOrderSet.class, intent).setup();
        DefultOrderSet set = controller.get();
        pick(set, R.id.handin, EDchoiceActivility.class, 1);
        assertEquals("李娜", ((TextView) set.findViewById(R.id.handin)).getText().toString());
        // Picking only the handler already fills the department with 销售部, before any department is
        // chosen.
        assertEquals("销售部", ((TextView) set.findViewById(R.id.depart)).getText().toString());
        // The department picked afterwards replaces the one the handler brought, which is why the
        // saved depart is 仓储部.
        pick(set, R.id.depart, EDchoiceActivility.class, 3);
        pick(set, R.id.outstoretext, EDchoiceActivility.class, 1);
        pick(set, R.id.payaccounttext, AccountChoose.class, 1);
        assertEquals("工商银行", ((TextView) set.findViewById(R.id.payaccounttext)).getText().toString());
        controller.pause().stop().destroy();

        // The kept values are read straight from shared prefs, so this checks the stored format:
        // each name and its id under separate keys.
        JSONObject saved = new JSONObject(PrefsHelper.getPrefs(main).getString("defultset", ""));
        assertEquals("李娜", saved.getString("handin"));
        assertEquals("2", saved.getString("handinid"));
        assertEquals("仓储部", saved.getString("depart"));
        assertEquals("4", saved.getString("departid"));
        assertEquals("门店仓", saved.getString("outstore"));
        assertEquals("2", saved.getString("outstoreid"));
        assertEquals("工商银行", saved.getString("payaccount"));

        // Opened again: the kept values are shown; reset clears them.
        DefultOrderSet again = Robolectric.buildActivity(DefultOrderSet.class, intent).setup().get();
        // A new screen built with the same intent shows the kept department, so the screen loads
        // the pref on setup.
        assertEquals("仓储部", ((TextView) again.findViewById(R.id.depart)).getText().toString());
        again.findViewById(R.id.reset).performClick();
        // After reset the field shows the placeholder label 请选择 instead of a kept value.
        assertEquals("请选择", ((TextView) again.findViewById(R.id.depart)).getText().toString());
    }

    @Test
    public void theDefaultCustomerAndSupplierArePickedFromTheirOwnKindsWithLocationOff() throws Exception {
        NewMainActivity main = LoginTest.logIn();
        // the device gives no fix: location is off
        android.location.LocationManager location = (android.location.LocationManager)
                main.getSystemService(android.content.Context.LOCATION_SERVICE);
        // GPS is disabled through the shadow LocationManager, so both picks below must work
        // without a location.
        shadowOf(location).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
        DefultOrderSet set = Robolectric.buildActivity(DefultOrderSet.class,
                ConnectSetTest.openFromSettings(main, R.id.order_defult)).setup().get();
        // Both pickers are CustomerManage, yet the customer field lists 3 rows and the supplier
        // field 2, so the field clicked decides which kind of contacts the picker shows.
        assertEquals(3, pick(set, R.id.customertext, CustomerManage.class, 1));
        assertEquals("佳佳便利店", ((TextView) set.findViewById(R.id.customertext)).getText().toString());
        assertEquals(2, pick(set, R.id.puchasetext, CustomerManage.class, 1));
        assertEquals("宏达日化", ((TextView) set.findViewById(R.id.puchasetext)).getText().toString());
    }
}
