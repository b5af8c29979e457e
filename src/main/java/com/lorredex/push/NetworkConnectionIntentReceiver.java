/*
 * Listens for connectivity changes and passes each broadcast to a listener while holding a partial
 * wake lock, so the device stays awake during the call. Creating an instance registers it with the
 * given context, and unregister undoes that on the same context.
 */
package com.lorredex.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.PowerManager;

public class NetworkConnectionIntentReceiver extends BroadcastReceiver {
    private ChangeListener listener;
    private Context context;

    /**
     * Registration happens in the constructor, so every new instance adds one more registration.
     */
    public NetworkConnectionIntentReceiver(Context ctx, ChangeListener listener) {
        this.listener = listener;
        this.context = ctx;
        ctx.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BROKER");
        wl.acquire();
        listener.onChange(ctx, intent);
        wl.release();
    }

    public void unregister() {
        context.unregisterReceiver(this);
    }
}
