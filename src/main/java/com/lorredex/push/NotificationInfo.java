/*
 * Value holder for one notification: its intent, the push client and two flags, all fixed at
 * construction and read through getters.
 */
package com.lorredex.push;

import android.content.Intent;

public final class NotificationInfo {

    private Intent intent;
    private AdpPushClient client;
    private boolean canNotify;
    private boolean canceled;

    public NotificationInfo(AdpPushClient client, Intent intent, boolean canNotify, boolean canceled) {
        this.intent = intent;
        this.client = client;
        this.canNotify = canNotify;
        this.canceled = canceled;
    }

    public final Intent getIntent() {
        return intent;
    }

    public final AdpPushClient getClient() {
        return client;
    }

    /**
     * Returns the canNotify flag that was passed to the constructor.
     */
    public final boolean isCanNofity() {
        return canNotify;
    }

    public final boolean isCanceled() {
        return canceled;
    }
}
