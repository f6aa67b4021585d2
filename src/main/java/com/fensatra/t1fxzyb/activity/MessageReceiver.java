/*
 * Receives push messages through the Alibaba push SDK receiver and turns each custom message that
 * has content into a local notification; the other SDK callbacks only write log lines. onMessage
 * builds a click PendingIntent and a delete PendingIntent. Each one targets a service in this
 * package by action and carries the message as the "message" extra. Both are then handed to
 * showNotification, which attaches them to the built notification before posting it.
 */
package com.fensatra.t1fxzyb.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.alibaba.sdk.android.push.notification.CPushMessage;
import com.fensatra.lite.R;

import java.util.Map;

/**
 * 自定义接收消息，通知，打开通知的receiver
 */
public class MessageReceiver extends com.alibaba.sdk.android.push.MessageReceiver {

    @Override
    public void onMessage(Context context, CPushMessage cPushMessage){
        Log.i("MyMessageReceiver", "onMessage, messageId: " + cPushMessage.getMessageId() + ", title: " + cPushMessage.getTitle() + ", content:" + cPushMessage.getContent());
        // A message without content produces no notification, only the log line above.
        if(cPushMessage.getContent() == null){
            return;
        }
        String title = cPushMessage.getTitle();
        String content = cPushMessage.getContent();

        PendingIntent clickIntent = buildClickIntent(context, cPushMessage);
        PendingIntent deleteIntent = buildDeleteIntent(context, cPushMessage);
        showNotification(context, title, content, clickIntent, deleteIntent);
    }

    @Override
    protected void onNotificationRemoved(Context context,String messageId){
        Log.i("MyMessageReceiver","onNotificationRemoved");
    }

    /**
     * 点击消息回调
     */
    public PendingIntent buildClickIntent(Context context, CPushMessage cPushMessage) {
        // 自定义startService Action
        Intent clickIntent = new Intent();
        clickIntent.setAction("com.fensatra.lite.provider.click");
        clickIntent.setPackage(context.getPackageName());
        clickIntent.putExtra("message", cPushMessage);
        // Request code 1 and a distinct action keep this intent apart from the delete intent.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so a tap
        // delivers the newest message. FLAG_IMMUTABLE keeps callers from filling in or changing
        // its contents.
        PendingIntent clickPendingIntent = PendingIntent.getService(context, 1, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return clickPendingIntent;
    }

    /**
     * 消息删除时回调
     */
    public PendingIntent buildDeleteIntent(Context context, CPushMessage cPushMessage) {
        // 自定义startService Action
        Intent deleteIntent = new Intent();
        deleteIntent.setAction("com.fensatra.lite.provider.delete");
        deleteIntent.setPackage(context.getPackageName());
        deleteIntent.putExtra("message", cPushMessage);
        // Same scheme as the click intent, with its own action and request code 2, so removing the
        // notification reaches the service separately from tapping it.
        PendingIntent deletePendingIntent = PendingIntent.getService(context, 2, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return deletePendingIntent;
    }

    /**
     * 显示消息
     */
    public void showNotification(Context context, String title, String content, PendingIntent clickPendingIntent, PendingIntent deletePendingIntent) {
        // If the system returns no NotificationManager, the message is dropped without any
        // notification.
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager != null) {
            // Posts on the channel with ID "2"; on Android versions that use notification
            // channels, that channel must exist for the notification to appear.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context,"2");
            Notification notification = builder.setContentTitle(title)
                                 .setContentText(content)
                                 .setSmallIcon(R.drawable.ic_launcher)
                                 .setDefaults(2)
                                 .setPriority(0)
                                 .build();

            //点击消息回调
            notification.contentIntent = clickPendingIntent;
            //通知删除回调
            notification.deleteIntent = deletePendingIntent;
            // The fixed notification ID 2 means each new message replaces the one already shown
            // instead of stacking beside it.
            notificationManager.notify(2, notification);
        }
    }

    @Override
    public void onNotification(Context context, String title, String summary, Map<String, String> extraMap) {
        Log.i("MyMessageReceiver", "Receive notification, title: " + title + ", summary: " + summary + ", extraMap: " + extraMap);
    }

    @Override
    protected void onNotificationClickedWithNoAction(Context context, String title, String summary, String extraMap) {
        Log.i("MyMessageReceiver", "onNotificationClickedWithNoAction, title: " + title + ", summary: " + summary + ", extraMap:" + extraMap);
    }

    @Override
    public void onNotificationOpened(Context context, String title, String summary, String extraMap) {
        Log.i("MyMessageReceiver", "onNotificationOpened, title: " + title + ", summary: " + summary + ", extraMap:" + extraMap);
    }

    @Override
    protected void onNotificationReceivedInApp(Context context, String title, String summary, Map<String, String> extraMap, int openType, String openActivity, String openUrl) {
        Log.i("MyMessageReceiver", "onNotificationReceivedInApp, title: " + title + ", summary: " + summary + ", extraMap:" + extraMap + ", openType:" + openType + ", openActivity:" + openActivity + ", openUrl:" + openUrl);
    }


}
