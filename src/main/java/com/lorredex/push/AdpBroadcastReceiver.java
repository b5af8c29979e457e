/*
 * Restarts the push service after device boot or after a custom restart broadcast, by sending it a
 * START action through PushService.performAction.
 */
package com.lorredex.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class AdpBroadcastReceiver extends BroadcastReceiver {
    public static final String TAG = AdpBroadcastReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED) || intent.getAction().equalsIgnoreCase("com.lorredex.push.service.RESTART")) {
            // From Android 8.0 an app in the background cannot start a service, so the restart is
            // skipped unless the client reports being in the foreground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !AdpPushClient.get().isForeground())
                return;
            PushService.performAction(context, "START");
        }
    }
}
