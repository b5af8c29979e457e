package com.lorredex.push;

import android.support.v4.app.NotificationCompat;

/**
 * Lets an app take part in notifications; register one with AdpPushClient.addNotificationHandler.
 */
public abstract class NotificationHandler {

    /**
     * The activity to open for this notification, or null to keep the client's handler activity.
     */
    public Class getActivityClass(ChabokNotification notification) {
        return null;
    }

    /**
     * Called before a notification is shown; returning false stops it from being shown.
     */
    public boolean buildNotification(ChabokNotification notification, NotificationCompat.Builder builder) {
        // By default every notification is shown, with the builder unchanged.
        return true;
    }

    /**
     * Called when the user opened, dismissed or took an action on a notification; returning true
     * stops the default handling (opening the activity or url).
     */
    public boolean notificationOpened(ChabokNotification notification, ChabokNotificationAction action) {
        // By default the client's own handling still runs.
        return false;
    }
}
