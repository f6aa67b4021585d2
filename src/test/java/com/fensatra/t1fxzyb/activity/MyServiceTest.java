/*
 * Tests the background service through its lifecycle. It covers the periodic heartbeat work and
 * the logout work queued when the service is destroyed, the relogin alarm set when the app is
 * left, notifications for pushed messages and their tap and dismiss reports, and the monthly and
 * daily reset of traffic counters. setUp gives each test a fresh WorkManager with empty work.
 * logIn replays the login flow while keeping the Login, service and main-screen controllers, so
 * tests can drive their lifecycles later. The service is created and registered for binding before
 * the main screen is built.
 */
package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.viewpager2.widget.ViewPager2;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.alibaba.sdk.android.push.notification.CPushMessage;
import com.fensatra.lite.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import app.util.PrefsHelper;

/** The background service: heartbeat, relogin alarm, push message reports, traffic records. */
@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
    @Rule public final StubServer stub = new StubServer();
    /**
     * Controllers are kept so tests can later pause, stop, start or destroy these components.
     */
    private ActivityController<Login> login;
    private ServiceController<MyService> service;
    private ActivityController<NewMainActivity> main;

    @Before
    public void setUp() throws Exception {
        // WorkManager is kept in a static: give this test's application a fresh one.
        androidx.work.impl.WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(RuntimeEnvironment.getApplication(), new androidx.work.Configuration.Builder().build());
        // Its database outlives the test too: drop the work of earlier tests.
        WorkManager.getInstance(RuntimeEnvironment.getApplication()).cancelAllWork().getResult().get();
        WorkManager.getInstance(RuntimeEnvironment.getApplication()).pruneWork().getResult().get();
    }

    /** LoginTest.logIn, keeping the controllers of Login, the service and the main screen. */
    private void logIn() {
        login = Robolectric.buildActivity(Login.class).setup();
        Login screen = login.get();
        // The login can't go ahead until the book spinner has been filled from the server.
        LoginTest.await(() -> ((Spinner) screen.findViewById(R.id.book)).getCount() > 0);
        ((EditText) screen.findViewById(R.id.username)).setText("admin");
        ((EditText) screen.findViewById(R.id.password)).setText("admin123");
        screen.findViewById(R.id.login).performClick();
        Intent next = LoginTest.await(() -> shadowOf(screen).getNextStartedActivity());
        // Login is paused and stopped as it would be once the main screen takes over.
        login.pause().stop();
        Intent serviceIntent = new Intent(RuntimeEnvironment.getApplication(), MyService.class);
        // The service is created but not started; registering its binder before the main screen is
        // built means any bindService call made during the screen's setup gets this instance.
        service = Robolectric.buildService(MyService.class, serviceIntent).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                serviceIntent.getComponent(), service.get().onBind(serviceIntent));
        main = Robolectric.buildActivity(NewMainActivity.class, next).setup();
        ViewPager2 pager = main.get().findViewById(R.id.view_pager);
        // A pager with items marks the main screen as loaded.
        LoginTest.await(() -> pager.getAdapter() != null && pager.getAdapter().getItemCount() > 0);
    }

    /**
     * Reads the whole response body as UTF-8, so the stub server can be asked directly.
     */
    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void theServiceRunsTheHeartbeatAndQueuesTheLogoutWhenItStops() throws Exception {
        // Set before login so the service reads it: 5 gives an interval of 5 × 60000 = 300000 ms,
        // the value asserted below.
        PrefsHelper.getPrefs(RuntimeEnvironment.getApplication()).edit().putInt("breathClock", 5).commit();
        logIn();
        String session = PrefsHelper.getPrefs(main.get()).getString("session", "");
        assertFalse(session.isEmpty());
        WorkManager work = WorkManager.getInstance(main.get());
        // An empty tag list returns null so await keeps polling; a failed future becomes an
        // AssertionError.
        List<WorkInfo> dogs = LoginTest.await(() -> {
            try {
                List<WorkInfo> infos = work.getWorkInfosByTag("watchDog").get();
                return infos.isEmpty() ? null : infos;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(WorkInfo.State.ENQUEUED, dogs.get(0).getState());
        String id = dogs.get(0).getId().toString();
        // The WorkSpec is read on another thread because Room's default refuses queries on the
        // main thread.
        assertEquals(5 * 60000L, (long) java.util.concurrent.Executors.newSingleThreadExecutor().submit(() ->
                androidx.work.impl.WorkManagerImpl.getInstance(main.get()).getWorkDatabase().workSpecDao().getWorkSpec(id).intervalDuration).get());
        String online = "http://" + stub.server.address() + "/WebApi/IsOnLine?szSession=" + session;
        // The server reports the session online, so the login reached it under this session.
        assertTrue(get(online).contains("\"IsOnLine\":true"));

        // Destroying the service must cancel the heartbeat work and queue one logout.
        service.destroy();
        assertEquals(WorkInfo.State.CANCELLED, work.getWorkInfoById(dogs.get(0).getId()).get().getState());
        // The logout of this session is queued (LogoutWork itself: BreathWorkTest).
        List<WorkInfo> logouts = work.getWorkInfosByTag("com.fensatra.breath.LogoutWork").get();
        assertEquals(1, logouts.size());
        String logoutId = logouts.get(0).getId().toString();
        androidx.work.Data input = java.util.concurrent.Executors.newSingleThreadExecutor().submit(() ->
                androidx.work.impl.WorkManagerImpl.getInstance(main.get()).getWorkDatabase().workSpecDao().getWorkSpec(logoutId).input).get();
        // The logout work carries the session and the stored ztId as its input.
        assertEquals(session, input.getString("session"));
        assertEquals(PrefsHelper.getPrefs(main.get()).getString("ztId", ""), input.getString("id"));
    }

    @Test
    public void leavingTheAppSetsTheReloginAlarmAndComingBackCancelsIt() throws Exception {
        logIn();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.get().getSystemService(Context.ALARM_SERVICE));
        // No alarm may exist while the main screen is in front.
        assertNull(alarms.peekNextScheduledAlarm());
        // The time is taken before the stop, so the expected trigger is now + 4 × 3600000 =
        // 14400000 ms, within one minute.
        long now = System.currentTimeMillis();
        main.pause().stop();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertTrue(Math.abs(alarm.triggerAtTime - now - 4 * 3600000L) < 60000);
        assertEquals(Login.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The alarm fires while the app is away: back to Login.
        alarm.operation.send();
        Intent started, last = null;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            last = started;
        }
        assertEquals(Login.class.getName(), last.getComponent().getClassName());
        // Coming back to the main screen must cancel the pending alarm.
        main.start();
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void aPushedMessageIsShownAndItsTapReportedThroughTheService() {
        logIn();
        Context app = RuntimeEnvironment.getApplication();
        Intent push = new Intent(com.alibaba.sdk.android.push.MessageReceiver.ACTION_MESSAGE)
                .putExtra(com.alibaba.sdk.android.push.MessageReceiver.EXTRA_MESSAGE, new CPushMessage("m-17", "新订单", "客户华联下了一张订单"));
        // The receiver is called directly with a hand-built push intent.
        new MessageReceiver().onReceive(app, push);
        // The notification is read under id 2, the same id checked after the empty message.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
        assertEquals("新订单", shadowOf(shown).getContentTitle().toString());
        assertEquals("客户华联下了一张订单", shadowOf(shown).getContentText().toString());

        // Tapping it starts the service with the click action.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        // resolveService shows the tap intent targets a service the package declares.
        assertNotNull(app.getPackageManager().resolveService(tap, 0));
        // Creating the service with the tap intent and running onStartCommand produces the clicked
        // report in the log.
        Robolectric.buildService(MyService.class, tap).create().startCommand(0, 1);
        assertTrue(ShadowLog.getLogsForTag("CloudPushService").stream().anyMatch(l -> l.msg.equals("clicked m-17")));
        Intent dismiss = shadowOf(shown.deleteIntent).getSavedIntent();
        Robolectric.buildService(MyService.class, dismiss).create().startCommand(0, 2);
        assertTrue(ShadowLog.getLogsForTag("CloudPushService").stream().anyMatch(l -> l.msg.equals("dismissed m-17")));

        // A message with no content is dropped.
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        new MessageReceiver().onReceive(app, new Intent(push).putExtra("message", new CPushMessage("m-18", "空", null)));
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2));
    }

    @Test
    public void trafficCountersRollOverWithTheMonthAndTheDay() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // 40 days is 3456000000 ms back; no month is longer than 31 days, so this always falls in
        // an earlier month.
        long lastMonth = System.currentTimeMillis() - 40L * 24 * 3600000;
        PrefsHelper.getPrefs(app).edit().putString("traffic", new JSONObject()
                .put("todaywifi", 10L).put("todaymobile", 20L).put("weekwifi", 30L).put("weekmobile", 40L)
                .put("monthwifi", 50L).put("monthmobile", 60L).put("total", 70L).put("lastupdate", lastMonth).toString()).commit();
        // Creating the service is enough to roll the stored record, so it is read straight after.
        MyService started = Robolectric.buildService(MyService.class).create().get();
        JSONObject record = new JSONObject(PrefsHelper.getPrefs(app).getString("traffic", ""));
        assertEquals(0L, record.getLong("monthmobile"));
        assertEquals(0L, record.getLong("total"));

        // Yesterday, same week and month when possible: only the day counters start again.
        java.util.Calendar yesterday = java.util.Calendar.getInstance(java.util.Locale.CHINA);
        yesterday.add(java.util.Calendar.DAY_OF_MONTH, -1);
        java.util.Calendar today = java.util.Calendar.getInstance(java.util.Locale.CHINA);
        // This part runs only when yesterday shares the week of the month and the month, so on
        // other days only the month reset is checked.
        if (yesterday.get(java.util.Calendar.WEEK_OF_MONTH) == today.get(java.util.Calendar.WEEK_OF_MONTH)
                && yesterday.get(java.util.Calendar.MONTH) == today.get(java.util.Calendar.MONTH)) {
            PrefsHelper.getPrefs(app).edit().putString("traffic", new JSONObject(record.toString())
                    .put("todaywifi", 10L).put("weekwifi", 30L).put("lastupdate", yesterday.getTimeInMillis()).toString()).commit();
            // Called on the existing service, so the record is rolled again without a new service.
            started.initTrafficRecord();
            record = new JSONObject(PrefsHelper.getPrefs(app).getString("traffic", ""));
            // The day counter starts again while the week counter keeps its 30.
            assertEquals(0L, record.getLong("todaywifi"));
            assertEquals(30L, record.getLong("weekwifi"));
        }
    }
}
