/*
 * Forwards the install referrer of a broadcast to AdpPushClient. Broadcasts without a "referrer"
 * string extra are ignored.
 */
package com.lorredex.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ChabokReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String rawReferrer = intent.getStringExtra("referrer");
        if (rawReferrer == null)
            return;
        AdpPushClient.get().sendInstallReferrer(rawReferrer, context);
    }
}
