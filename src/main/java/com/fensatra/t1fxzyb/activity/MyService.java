/*
 * Runs a bound, lifecycle-aware background service that keeps a foreground notification, records
 * the app's network traffic, drives offline data download and reports push notification clicks and
 * dismissals. onCreate builds the pending intents, registers the connectivity receiver, seeds the
 * stored traffic record, creates the notification channels and hands BaseApplication the login
 * alarm callbacks; onDestroy releases these. Wi-Fi state broadcasts go from ConnectivityReceiver
 * to onNetworkStateChanged and then updateTraffic. updateTraffic shares rxBytes, txBytes,
 * lastTotalBytes and trafficMap with initTrafficRecord, and both persist a JSON string under the
 * "traffic" preference. Clients bind through LocalBinder and call startOfflineDownload and
 * setOfflineListener directly.
 */
package com.fensatra.t1fxzyb.activity;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleService;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.LifecycleObserver;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.alibaba.sdk.android.push.notification.CPushMessage;
import com.fensatra.breath.BreathManager;
import com.fensatra.lite.R;

import flow.EnvProvider;

import app.util.DataSyncTask;
import app.util.PrefsHelper;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 后台服务：通知、流量统计与离线数据下载
 */
public class MyService extends LifecycleService implements EnvProvider {
    /**
     * Both open an activity when tapped; loginPendingIntent is also the key that cancels the login
     * alarm.
     */
    private PendingIntent offlinePendingIntent, loginPendingIntent;
    /**
     * Previous Wi-Fi state seen by the receiver. It starts as UNKNOWN, and no case in
     * onNetworkStateChanged acts on UNKNOWN as the previous state, so the first broadcast credits
     * no traffic.
     */
    private NetworkInfo.State networkState = NetworkInfo.State.UNKNOWN;
    private ConnectivityReceiver connectivityReceiver;
    /**
     * Reached only through reflection; stays null until startBreathWatch's startWatch call
     * returns.
     */
    private LifecycleObserver breathManager;
    private AlarmManager alarmManager;
    private long rxBytes;
    private long txBytes;
    /**
     * Baseline sum of received plus sent bytes at the last snapshot; each update credits only the
     * difference from it.
     */
    private long lastTotalBytes;
    /**
     * Shared by initTrafficRecord and updateTraffic; holds the keys todaywifi, todaymobile,
     * weekwifi, weekmobile, monthwifi, monthmobile, total and lastupdate, and is serialized with
     * JSONObject.
     */
    private Map trafficMap;
    /**
     * Created lazily by startOfflineDownload and released in onDestroy.
     */
    private DataSyncTask offlineManager;
    private DataSyncTask.ProgressListener offlineListener;
    /**
     * Assigned in setupAlarmAndListener, so showNotification must not run before onCreate has
     * reached that call.
     */
    private NotificationManager notificationManager;
    private final LocalBinder binder = new LocalBinder();

    /**
     * Every call posts with the fixed id 2 on channel "2", so each notification replaces the
     * previous one instead of stacking.
     */
    private void showNotification(PendingIntent intent, String title, String content, boolean sound) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "2")
                .setAutoCancel(true)
                .setContentIntent(intent)
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcher))
                .setContentText(content)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(title);
        // The style's constructor attaches it to the builder, so build() below includes the
        // expanded text without a separate setStyle call.
        NotificationCompat.BigTextStyle big=new NotificationCompat.BigTextStyle(builder);
        big.setBigContentTitle(title);
        big.bigText(content);
        if(sound){
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        notificationManager.notify(2, builder.build());
    }

    /**
     * 通过反射调用 BreathManager 的 onDestroy
     */
    private void invokeBreathDestroy() {
        // getDeclaredMethod finds only an onDestroy declared on the concrete class. Any failure is
        // printed and swallowed. Both onTaskRemoved and onDestroy call this, so the target can run
        // twice.
        if (breathManager != null) {
            try {
                Method method = breathManager.getClass().getDeclaredMethod("onDestroy");
                method.setAccessible(true);
                method.invoke(breathManager);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Must run after alarmManager is assigned in onCreate, because the callbacks registered here
     * dereference it.
     */
    private void setupAlarmAndListener() {
        Intent intent = new Intent(MyService.this, Login.class);
        if (Build.VERSION.SDK_INT >= 23) {
            loginPendingIntent = PendingIntent.getActivity(MyService.this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            loginPendingIntent = PendingIntent.getActivity(MyService.this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        ((BaseApplication) getApplication()).setListener(new BaseApplication.AlarmListener() {
            // 4小时后打开登录页
            @Override
            public void scheduleAlarm() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // On API 23+ setExactAndAllowWhileIdle lets the wake-up alarm fire during
                    // Doze. Scheduling again with the same PendingIntent replaces the earlier
                    // alarm rather than adding one.
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 14400000L, loginPendingIntent);
                } else {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 14400000L, loginPendingIntent);
                }
            }
            @Override
            public void cancelAlarm() {
                alarmManager.cancel(loginPendingIntent);
            }
        });
    }

    /**
     * Each progress step posts a notification with sound, which replaces the previous one, and
     * then passes the values unchanged to the bound client's listener if one is set.
     */
    private void onOfflineProgress(boolean completed, int progress, String message) {
        showNotification(offlinePendingIntent, "商贸通", message,true);
        if (offlineListener != null) {
            offlineListener.onProgress(completed, progress, message);
        }
    }

    /**
     * Credits the bytes used since the last snapshot either to the Wi-Fi buckets or to the mobile
     * buckets, and to total, after letting initTrafficRecord roll over the day, week or month.
     */
    private void updateTraffic(boolean isWifi) {
        SharedPreferences tra = null;
        try {
            tra = PrefsHelper.getPreferences(this);
            String data = tra.getString("traffic", null);
            rxBytes = TrafficStats.getUidRxBytes(android.os.Process.myUid());
            txBytes = TrafficStats.getUidTxBytes(android.os.Process.myUid());
            // Example: lastTotalBytes 1000, rx 1500 and tx 700 give tempBytes 1200.
            long tempBytes = (rxBytes + txBytes) - lastTotalBytes;
            Date now = new Date();
            // This can reset periods and also overwrites lastTotalBytes, which is why tempBytes is
            // captured first and the record is read again below.
            initTrafficRecord();
            data = tra.getString("traffic", null);
            // apply() updates the in-memory preferences at once, so the re-read sees what
            // initTrafficRecord just wrote.
            if (!TextUtils.isEmpty(data)) {
                JSONObject dataMap = new JSONObject(new JSONTokener(data));
                if (isWifi) {
                    trafficMap.put("todaywifi", dataMap.getLong("todaywifi") + tempBytes);
                    trafficMap.put("todaymobile", dataMap.getLong("todaymobile"));
                    trafficMap.put("weekmobile", dataMap.getLong("weekmobile"));
                    trafficMap.put("weekwifi", dataMap.getLong("weekwifi") + tempBytes);
                    trafficMap.put("monthwifi", dataMap.getLong("monthwifi") + tempBytes);
                    trafficMap.put("monthmobile", dataMap.getLong("monthmobile"));
                } else {
                    trafficMap.put("todaywifi", dataMap.getLong("todaywifi"));
                    trafficMap.put("todaymobile", dataMap.getLong("todaymobile") + tempBytes);
                    trafficMap.put("weekmobile", dataMap.getLong("weekmobile") + tempBytes);
                    trafficMap.put("weekwifi", dataMap.getLong("weekwifi"));
                    trafficMap.put("monthwifi", dataMap.getLong("monthwifi"));
                    trafficMap.put("monthmobile", dataMap.getLong("monthmobile") + tempBytes);
                }
                // total grows in both branches.
                trafficMap.put("total", dataMap.getLong("total") + tempBytes);
                trafficMap.put("lastupdate", now.getTime());

                JSONObject jsonObject = new JSONObject(trafficMap);
                SharedPreferences.Editor editor = tra.edit();
                editor.putString("traffic", jsonObject.toString());
                editor.apply();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // The baseline moves even when parsing fails, so those bytes are dropped rather than
            // counted again on the next update.
            lastTotalBytes = txBytes + rxBytes;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // LifecycleService's onBind dispatches its lifecycle event; its return value is replaced
        // by the local binder.
        super.onBind(intent);
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Intent intent = new Intent(this, ActivityOfflineManage.class);
        if (Build.VERSION.SDK_INT >= 23) {
            // Request code 0 is also used for the login intent, but the target activities differ,
            // so the two PendingIntents stay distinct.
            offlinePendingIntent = PendingIntent.getActivity(MyService.this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            offlinePendingIntent = PendingIntent.getActivity(MyService.this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        IntentFilter intentFilter = new IntentFilter();
        connectivityReceiver = new ConnectivityReceiver();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // The receiver acts only on NETWORK_STATE_CHANGED_ACTION; the other two actions are
        // delivered and ignored.
        registerReceiver(connectivityReceiver, intentFilter);


        // Sets the byte baseline and creates or rolls over the stored record before the first
        // broadcast is delivered on the main thread.
        initTrafficRecord();

        // Channel "1" (minimum importance) carries the persistent foreground notification, and
        // channel "2" (high importance, default sound) carries showNotification. Below API 26 the
        // service does not go foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "1";
            NotificationChannel channel1 = new NotificationChannel(id, "商贸通", NotificationManager.IMPORTANCE_MIN);
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            String id2 = "2";
            NotificationChannel channel2 = new NotificationChannel(id2, "商贸通", NotificationManager.IMPORTANCE_HIGH);
            channel2.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(channel1);
                mNotificationManager.createNotificationChannel(channel2);
            }
            Notification notification = new NotificationCompat.Builder(this, id)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle("商贸通")
                    .setContentText("已登录")
                    .setPriority(0).build();
            notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_FOREGROUND_SERVICE;
            // Id 1 differs from the id 2 used by showNotification, so progress notifications never
            // replace this one.
            startForeground(1, notification);
        }
        setupAlarmAndListener();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (offlineManager != null) {
            offlineManager.release();
        }

        ((BaseApplication) getApplication()).setLiveData(null);
        // Credits the traffic used since the last broadcast while the state is still known; see
        // refreshNetworkState for which states count.
        refreshNetworkState();
        //unregisterReceiver connectivityReceiver
        unregisterReceiver(connectivityReceiver);
        invokeBreathDestroy();
        // Stops the login page from opening after the service is gone.
        alarmManager.cancel(loginPendingIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }

        // A null intent leaves action null, so neither branch runs. Otherwise the "message" extra
        // is handed to the cloud push service as a click or a dismissal.
        if ("com.fensatra.lite.provider.click".equals(action)) {
            CPushMessage cPushMessage = intent.getParcelableExtra("message");
            CloudPushService pushService = PushServiceFactory.getCloudPushService();
            pushService.clickMessage(cPushMessage);
        } else if ("com.fensatra.lite.provider.delete".equals(action)) {
            CPushMessage cPushMessage = intent.getParcelableExtra("message");
            CloudPushService pushService = PushServiceFactory.getCloudPushService();
            pushService.dismissMessage(cPushMessage);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Releases the watcher as soon as the task is swiped away, without waiting for onDestroy.
        invokeBreathDestroy();
    }

    /**
     * Posts the start notification before branching. With start false it only cancels a running
     * task and returns isRunning() as read after the cancel request. With start true it installs
     * onOfflineProgress again and starts, always returning true.
     */
    public boolean startOfflineDownload(boolean start) {
        showNotification(offlinePendingIntent, "商贸通", "开始下载离线数据",false);
        if (offlineManager == null) {
            offlineManager = new DataSyncTask(this);
        }
        if (!start) {
            if (offlineManager.isRunning()) {
                offlineManager.cancel();
            }
            return offlineManager.isRunning();
        }
        offlineManager.setProgressListener(this::onOfflineProgress);
        offlineManager.start();
        return true;
    }

    /**
     * Loads the stored record, takes a new byte baseline and compares the month, week-of-month and
     * day-of-week of "lastupdate" with now. The first difference found decides the reset and
     * writes the record; with no record, all counters start at zero.
     */
    public void initTrafficRecord() {
        SharedPreferences tra = null;
        try {
            tra = PrefsHelper.getPreferences(this);
            String data = tra.getString("traffic", null);
            if (trafficMap == null) {
                trafficMap = new HashMap();
            }
            rxBytes = TrafficStats.getUidRxBytes(android.os.Process.myUid());
            txBytes = TrafficStats.getUidTxBytes(android.os.Process.myUid());
            lastTotalBytes = rxBytes + txBytes;
            // The calendar's locale decides where weeks begin for WEEK_OF_MONTH.
            Calendar calendar = Calendar.getInstance(Locale.CHINA);
            int week = calendar.get(Calendar.DAY_OF_WEEK);
            // year holds WEEK_OF_MONTH, so the second check below compares week-of-month values.
            int year = calendar.get(Calendar.WEEK_OF_MONTH);
            int month = calendar.get(Calendar.MONTH);
            Date now = new Date();
            if (TextUtils.isEmpty(data)) {
                //first set map
                trafficMap.put("todaywifi", 0L);
                trafficMap.put("todaymobile", 0L);
                trafficMap.put("weekmobile", 0L);
                trafficMap.put("weekwifi", 0L);
                trafficMap.put("monthwifi", 0L);
                trafficMap.put("monthmobile", 0L);
                trafficMap.put("lastupdate", now.getTime());
                trafficMap.put("total", 0L);

                JSONObject jsonObject = new JSONObject(trafficMap);
                SharedPreferences.Editor editor = tra.edit();
                editor.putString("traffic", jsonObject.toString());
                editor.apply();
                return;
            } else {
                JSONObject dataMap = new JSONObject(new JSONTokener(data));
                calendar.setTimeInMillis(dataMap.getLong("lastupdate"));
                int msgWeek = calendar.get(Calendar.DAY_OF_WEEK);
                int msgYear = calendar.get(Calendar.WEEK_OF_MONTH);
                int msgMonth = calendar.get(Calendar.MONTH);
                // Example: a last update on a Tuesday in week 2 of March, checked on Wednesday of
                // the same week, fails the month and week checks and resets only the today
                // counters.
                if (msgMonth != month) {
                    trafficMap.put("todaywifi", 0L);
                    trafficMap.put("todaymobile", 0L);
                    trafficMap.put("weekmobile", 0L);
                    trafficMap.put("weekwifi", 0L);
                    trafficMap.put("monthwifi", 0L);
                    trafficMap.put("monthmobile", 0L);
                    trafficMap.put("lastupdate", now.getTime());
                    trafficMap.put("total", 0L);

                    JSONObject jsonObject = new JSONObject(trafficMap);
                    SharedPreferences.Editor editor = tra.edit();
                    editor.putString("traffic", jsonObject.toString());
                    editor.apply();
                    return;
                }
                // New week of the month: the today and week counters restart, while the month
                // counters and total carry over.
                if (msgYear != year) {
                    trafficMap.put("todaywifi", 0L);
                    trafficMap.put("todaymobile", 0L);
                    trafficMap.put("weekmobile", 0L);
                    trafficMap.put("weekwifi", 0L);
                    trafficMap.put("monthwifi", dataMap.getLong("monthwifi"));
                    trafficMap.put("monthmobile", dataMap.getLong("monthmobile"));
                    trafficMap.put("lastupdate", now.getTime());
                    trafficMap.put("total", dataMap.getLong("total"));

                    JSONObject jsonObject = new JSONObject(trafficMap);
                    SharedPreferences.Editor editor = tra.edit();
                    editor.putString("traffic", jsonObject.toString());
                    editor.apply();
                    return;
                }
                // If nothing differs, nothing is written and trafficMap is left as it was.
                if (msgWeek != week) {
                    trafficMap.put("todaywifi", 0L);
                    trafficMap.put("todaymobile", 0L);
                    trafficMap.put("weekmobile", dataMap.getLong("weekmobile"));
                    trafficMap.put("weekwifi", dataMap.getLong("weekwifi"));
                    trafficMap.put("monthwifi", dataMap.getLong("monthwifi"));
                    trafficMap.put("monthmobile", dataMap.getLong("monthmobile"));
                    trafficMap.put("lastupdate", now.getTime());
                    trafficMap.put("total", dataMap.getLong("total"));

                    JSONObject jsonObject = new JSONObject(trafficMap);
                    SharedPreferences.Editor editor = tra.edit();
                    editor.putString("traffic", jsonObject.toString());
                    editor.apply();
                }
            }
        } catch (JSONException e) {
            // A parse failure leaves the stored record untouched.
            e.printStackTrace();
        }
    }

    protected void startBreathWatch() {
        try {
            // Creates the manager with its no-arg constructor. startWatch receives this service as
            // both Context and LifecycleOwner, because a LifecycleService has its own lifecycle.
            LifecycleObserver manager = BreathManager.class.newInstance();
            Method method = manager.getClass().getDeclaredMethod("startWatch", Context.class, LifecycleOwner.class);
            method.setAccessible(true);
            LiveData liveData = (LiveData) method.invoke(manager, MyService.this, MyService.this);
            // Assigned only after startWatch returns, so a failed call leaves breathManager as it
            // was.
            breathManager = manager;
            //返回的LiveData不为null时交给BaseApplication
            if (liveData != null) {
                ((BaseApplication) getApplication()).setLiveData(liveData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Lifecycle getInnerLifecycle() {
        // Both EnvProvider getters simply delegate to the service.
        return this.getLifecycle();
    }

    @Override
    public Resources getInnerResources() {
        return this.getResources();
    }

    @Override
    public void showAnimation() {

    }

    @Override
    public void dismissAnimation() {

    }

    /**
     * state is the new Wi-Fi state and networkState the previous one, not yet updated. Bytes are
     * credited to Wi-Fi when the Wi-Fi link was or is up (previous CONNECTED, or leaving
     * CONNECTED/CONNECTING), and to mobile when it was down. Example: previous DISCONNECTED, new
     * CONNECTING gives updateTraffic(false).
     */
    public void onNetworkStateChanged(NetworkInfo.State state) {
        switch (state) {
            case CONNECTED:
                if (networkState == NetworkInfo.State.CONNECTED) {
                    updateTraffic(true);
                } else if (Arrays.asList(NetworkInfo.State.DISCONNECTING, NetworkInfo.State.DISCONNECTED).contains(networkState)) {
                    updateTraffic(false);
                }
                break;
            case CONNECTING:
                if (Arrays.asList(NetworkInfo.State.DISCONNECTING, NetworkInfo.State.DISCONNECTED).contains(networkState)) {
                    updateTraffic(false);
                }
                break;
            case DISCONNECTED:
                if (networkState == NetworkInfo.State.DISCONNECTED) {
                    updateTraffic(false);
                } else if (Arrays.asList(NetworkInfo.State.CONNECTED, NetworkInfo.State.CONNECTING).contains(networkState)) {
                    updateTraffic(true);
                }
                break;
            case DISCONNECTING:
                if (Arrays.asList(NetworkInfo.State.CONNECTED, NetworkInfo.State.CONNECTING).contains(networkState)) {
                    updateTraffic(true);
                }
                break;
            default:
                break;
        }
    }

    //--------------------setter and getter------------------------------------------------------------------------------------------------------------------------
    public void setOfflineListener(DataSyncTask.ProgressListener offlineListener) {
        this.offlineListener = offlineListener;
    }

    /**
     * Passes the current state as both old and new. CONNECTED credits Wi-Fi and DISCONNECTED
     * credits mobile, while CONNECTING, DISCONNECTING and UNKNOWN credit nothing.
     */
    public void refreshNetworkState() {
        onNetworkStateChanged(networkState);
    }

    /**
     * Lets clients in the same process that bind to the service get the instance and call its
     * public methods.
     */
    public class LocalBinder extends Binder {
        public MyService getService() {
            return MyService.this;
        }
    }

    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                Parcelable parcelableExtra = intent
                        .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (null != parcelableExtra) {
                    NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                    NetworkInfo.State state = networkInfo.getState();
                    // Called before networkState is updated, so onNetworkStateChanged still sees
                    // the old state as the previous one.
                    onNetworkStateChanged(state);
                    networkState = state;
                }
            }
        }
    }
}
