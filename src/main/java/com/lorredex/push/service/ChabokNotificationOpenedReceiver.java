package com.lorredex.push.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorredex.push.GcmMessageHandler;

/**
 * Receives the content, delete and action intents of the library's notifications.
 */
public class ChabokNotificationOpenedReceiver extends BroadcastReceiver {

    /**
     * Content, delete and action intents all take this one path.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        GcmMessageHandler.handleClickNotification(context, intent);
    }
}
