package com.alibaba.sdk.android.push.noonesdk;

import android.util.Log;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.notification.CPushMessage;

/**
 * Stand-in for the Alibaba Cloud push SDK's service factory (com.alibaba.sdk.android.push), which
 * no registry here serves. There is no push server to report to: the service it hands out writes
 * each report (message id opened or dismissed) to the log.
 */
public class PushServiceFactory {
    private static final CloudPushService SERVICE = new CloudPushService() {
        @Override
        public void clickMessage(CPushMessage message) {
            Log.i("CloudPushService", "clicked " + (message == null ? null : message.getMessageId()));
        }

        @Override
        public void dismissMessage(CPushMessage message) {
            Log.i("CloudPushService", "dismissed " + (message == null ? null : message.getMessageId()));
        }
    };

    public static CloudPushService getCloudPushService() {
        return SERVICE;
    }
}
