/*
 * Static wrapper that builds an Android NotificationChannel from an id, display name and
 * importance level.
 */
package com.fensatra.t1fxzyb.activity;

import android.app.NotificationChannel;

public abstract class NotificationChannelHelper {

    public static NotificationChannel createChannel(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }
}
