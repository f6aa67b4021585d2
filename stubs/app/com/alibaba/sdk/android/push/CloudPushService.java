package com.alibaba.sdk.android.push;

import com.alibaba.sdk.android.push.notification.CPushMessage;

/**
 * Stand-in for the Alibaba Cloud push SDK's push service (com.alibaba.sdk.android.push), which no
 * registry here serves. The app reports through it that the user opened or dismissed a
 * notification it posted for a pushed message.
 */
public interface CloudPushService {

    void clickMessage(CPushMessage message);

    void dismissMessage(CPushMessage message);
}
