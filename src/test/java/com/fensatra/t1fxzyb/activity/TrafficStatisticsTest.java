/*
 * Seeds the traffic record in the preferences as JSON of byte counts, opens the traffic screen
 * from the settings tab, and compares its rows with the formatted values. `rows` turns each `Map`
 * item of the list into one string of period, mobile, Wi-Fi and total, skipping items of any other
 * type. The reset button is then checked both on screen and in the stored JSON.
 */
package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.Adapter;
import android.widget.ListView;

import com.fensatra.lite.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.util.PrefsHelper;

/** Traffic statistics from the settings tab: today, week and month, mobile and Wi-Fi, and reset. */
@RunWith(RobolectricTestRunner.class)
public class TrafficStatisticsTest {
    @Rule public final StubServer stub = new StubServer();

    /**
     * The adapter may hold items that are not maps, and only the map items are turned into rows,
     * so the sizes compared below count data rows alone.
     */
    private static List<String> rows(TrafficStatistics screen) {
        Adapter adapter = ((ListView) screen.findViewById(R.id.listView)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Map) {
                Map<?, ?> row = (Map<?, ?>) adapter.getItem(i);
                rows.add(row.get("时段") + " " + row.get("移动流量") + " " + row.get("WiFi流量") + " " + row.get("合计"));
            }
        }
        return rows;
    }

    @Test
    public void theRecordedTrafficIsShownAndCanBeReset() throws Exception {
        NewMainActivity main = LoginTest.logIn();
        // What MyService recorded this month (bytes).
        PrefsHelper.getPrefs(main).edit().putString("traffic", new JSONObject()
                .put("todaymobile", 512 * 1024L).put("todaywifi", 2 * 1024 * 1024L)
                .put("weekmobile", 1024 * 1024L).put("weekwifi", 3 * 1024 * 1024L)
                .put("monthmobile", 10 * 1024 * 1024L).put("monthwifi", 20 * 1024 * 1024L)
                .put("total", 30 * 1024 * 1024L).put("lastupdate", System.currentTimeMillis()).toString()).commit();
        Intent intent = ConnectSetTest.openFromSettings(main, R.id.floodset);
        TrafficStatistics screen = Robolectric.buildActivity(TrafficStatistics.class, intent).setup().get();
        // Waits for the three period rows (today, week, month) to appear.
        LoginTest.await(() -> rows(screen).size() == 3);
        // Today's total is not stored, so it is summed: 512 KB mobile plus 2 MB Wi-Fi gives 2.5
        // MB, shown as "2.50MB". The week gives 1 MB + 3 MB = "4.00MB".
        assertEquals(List.of("今日 512.00KB 2.00MB 2.50MB", "本周 1.00MB 3.00MB 4.00MB", "本月 10.00MB 20.00MB 30.00MB"), rows(screen));

        screen.findViewById(R.id.button).performClick();
        // Checked right after the click with no wait, so the reset must update the list before
        // `performClick` returns.
        assertEquals(List.of("今日 0.00KB 0.00KB 0.00KB", "本周 0.00KB 0.00KB 0.00KB", "本月 0.00KB 0.00KB 0.00KB"), rows(screen));
        // Reading the preference back shows that the reset was also written to storage, not only
        // shown on screen.
        assertEquals(0L, new JSONObject(PrefsHelper.getPrefs(main).getString("traffic", "")).getLong("monthwifi"));
    }
}
