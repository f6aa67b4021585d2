/*
 * Keeps the session in static fields that any screen reads through static getters: Login fills the
 * user, book and name, the offline code sets the database helper, and getUserID or getID give 0
 * while nobody is logged in. onCreate stores the instance that the preference-based getters need,
 * so they depend on it having run. Counting started activities tells an AlarmListener when the
 * whole app leaves the foreground and comes back.
 */
package com.fensatra.t1fxzyb.activity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.lifecycle.LiveData;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import java.util.Date;
import java.util.Map;

import app.network.NetApiHolder;
import app.order.OrderDatabaseHelper;
import app.util.PrefsHelper;
import entry.User;

/**
 * The application: holds the logged-in session (user, account book, authorisation code, server
 * date, offline database) and points the network layer at the server saved in "neturladd".
 */
public class BaseApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /** Told when the app goes to the background and when it comes back. */
    public interface AlarmListener {
        void scheduleAlarm();

        void cancelAlarm();
    }

    /**
     * Set in onCreate; isOffMode and isDemo answer false until then.
     */
    private static BaseApplication instance;
    private static User user;
    /**
     * Taken from the "telnumber" setting at start, which the about page shows as the authorisation
     * code.
     */
    private static String uid = "";
    private static String bookName = "";
    private static String username = "";
    private static Date serverDate = new Date();
    private static OrderDatabaseHelper helper;

    private AlarmListener listener;
    private LiveData<Map<String, Object>> liveData;
    /**
     * Number of activities between onStart and onStop across the app.
     */
    private int startedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // WorkManager.initialize throws when WorkManager is already set up, so it is only called
        // when it is not.
        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(this, new Configuration.Builder().build());
        }
        registerActivityLifecycleCallbacks(this);
        uid = PrefsHelper.getString(this, "telnumber", "");
        applyServerAddress();
    }

    /** Points the network layer at the server saved in "neturladd" (host:port); false when none is set. */
    public static boolean applyServerAddress() {
        String address = PrefsHelper.getString(instance, "neturladd", "");
        if (address.isEmpty()) {
            return false;
        }
        NetApiHolder.INSTANCE.setBaseUrl(getBaseHttp() + "/");
        return true;
    }

    /** Starts a session for the user of the given account book, as Login found them. */
    public static void login(User loggedIn, String book, String name) {
        user = loggedIn;
        bookName = book;
        username = name;
        // The server date starts as the phone's current time; setDate replaces it once the
        // server's date is known.
        serverDate = new Date();
    }

    public static int getUserID() {
        return user == null ? 0 : user.getId();
    }

    public static int getID() {
        return user == null ? 0 : user.getEmpId();
    }

    public static User getLoginUser() {
        return user;
    }

    public static String getEmpName() {
        return user == null ? "" : user.getEmpName();
    }

    public static boolean isBranchSupport() {
        return user != null && user.getBranchSupport();
    }

    public static String getUsername() {
        return username;
    }

    public static String getBookName() {
        return bookName;
    }

    public static String getUID() {
        return uid;
    }

    public static void setUID(String value) {
        uid = value;
    }

    public static Date getServerDate() {
        return serverDate;
    }

    public static void setDate(Date date) {
        serverDate = date;
    }

    public static OrderDatabaseHelper getHelper() {
        return helper;
    }

    public static void setHelper(OrderDatabaseHelper value) {
        helper = value;
    }

    public static boolean isOffMode() {
        return instance != null && PrefsHelper.getPrefs(instance).getBoolean("offlinemode", false);
    }

    public static boolean isDemo() {
        return instance != null && PrefsHelper.getPrefs(instance).getBoolean("demo", false);
    }

    /** "http://" and the server address, without a trailing slash. */
    public static String getBaseHttp() {
        return "http://" + PrefsHelper.getString(instance, "neturladd", "");
    }

    /** The cloud printing service (PrinterApi, RemotePrintJob): setting "cloudprint_url", ending with '/'. */
    public static String getCloudPrintUrl() {
        // When the setting is absent, the fixed default service address is used.
        return PrefsHelper.getString(instance, "cloudprint_url", "https://mcp.jolimark.com/mcp/v3/sys/");
    }

    public void setListener(AlarmListener listener) {
        this.listener = listener;
    }

    public LiveData<Map<String, Object>> getLiveData() {
        return liveData;
    }

    public void setLiveData(LiveData<Map<String, Object>> liveData) {
        this.liveData = liveData;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment tests the count before it grows, so only the first started activity,
        // from 0 to 1, cancels the alarm. Moving between activities starts the next one before the
        // last one stops, so the count goes 1, 2, 1 and nothing fires.
        if (startedActivities++ == 0 && listener != null) {
            listener.cancelAlarm();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Only the stop that brings the count back to 0, with nothing of the app visible,
        // schedules the alarm.
        if (--startedActivities == 0 && listener != null) {
            listener.scheduleAlarm();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
