/*
 * Robolectric tests that log in against a stub server before each test, open settings screens
 * through the intents the main activity's settings rows produce, and check what those screens show
 * and store. The inspection test toggles a checkbox and checks that it enables a dependent list
 * and stores its value as an int. The about and feedback test checks the server and code lines and
 * the text of the share intent.
 */
package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.fensatra.lite.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.report.PreferenceSettingsFragment;
import app.util.PrefsHelper;

/** The settings pages of the settings tab: inspection and scan preferences, about, feedback. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    /**
     * Serves the login in setUp and supplies the server address that the about screen must show.
     */
    @Rule public final StubServer stub = new StubServer();
    /**
     * Set fresh by setUp for each test; every screen below is opened from this logged-in activity.
     */
    private NewMainActivity main;

    @Before
    public void setUp() {
        main = LoginTest.logIn();
    }

    /**
     * Builds PreferencesActivity from the intent of the given settings row and returns the
     * fragment in fragment_container; the cast fails if that row's screen holds some other
     * fragment type.
     */
    private PreferenceFragmentCompat open(int row) {
        PreferencesActivity screen = Robolectric.buildActivity(PreferencesActivity.class, ConnectSetTest.openFromSettings(main, row)).setup().get();
        return (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void inspectionLimitsAreSwitchedOnAndKept() {
        PreferenceFragmentCompat page = open(R.id.qcset);
        CheckBoxPreference less = page.findPreference("check_box_less_ctrl");
        ListPreference lessValue = page.findPreference("check_box_less_ctrl_value");
        // Assumes the checkbox starts off, so the value list stays disabled until the first click.
        assertFalse(lessValue.isEnabled());
        less.performClick();
        assertTrue(lessValue.isEnabled());
        assertTrue((Boolean) PrefsHelper.getValue(main, "check_box_less_ctrl", false));
        // A true return means the change listener accepted the second entry of the list.
        assertTrue(lessValue.callChangeListener(lessValue.getEntryValues()[1].toString()));
        // Kept as a number: the inspection screen reads it with getInt.
        assertEquals(Integer.parseInt(lessValue.getEntryValues()[1].toString()), PrefsHelper.getPrefValue(PrefsHelper.getPrefs(main), "check_box_less_ctrl_value", 0));
        // A second click turns the limit off again and must disable the value list once more.
        less.performClick();
        assertFalse(lessValue.isEnabled());
    }

    @Test
    public void scanSettingsTakeADigitGroup() {
        PreferenceFragmentCompat page = open(R.id.scanset);
        assertTrue(page instanceof PreferenceSettingsFragment);
        assertNotNull(page.findPreference("preferences_process_scan_result_regex"));
        assertNotNull(page.findPreference("preferences_process_scan_result_regex_group"));
    }

    @Test
    public void aboutShowsTheServerAndCodeAndFeedbackIsSentWithThem() {
        AboutMe about = Robolectric.buildActivity(AboutMe.class, ConnectSetTest.openFromSettings(main, R.id.aboutuplus)).setup().get();
        assertEquals("服务器:" + stub.server.address(), ((TextView) about.findViewById(R.id.server)).getText().toString());
        assertEquals("授权码:880001", ((TextView) about.findViewById(R.id.grandNo)).getText().toString());

        Feedback feedback = Robolectric.buildActivity(Feedback.class, ConnectSetTest.openFromSettings(main, R.id.feedback)).setup().get();
        // With the content empty, the tap only shows a toast and starts nothing.
        feedback.findViewById(R.id.action_view).performClick();
        assertEquals("请填写反馈内容", ConnectSetTest.toast());
        ((EditText) feedback.findViewById(R.id.content)).setText("打印慢");
        ((EditText) feedback.findViewById(R.id.contact)).setText("13900000001");
        feedback.findViewById(R.id.action_view).performClick();
        // The started activity carries the send intent in EXTRA_INTENT, so the share intent sits
        // one level down.
        Intent send = shadowOf(feedback).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The text must hold the code and contact lines and end with the feedback content.
        assertTrue(text, text.contains("授权码:880001") && text.contains("联系方式:13900000001") && text.endsWith("打印慢"));
    }
}
