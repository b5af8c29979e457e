/*
 * Reacts to a change notification by reconnecting the owning push connection if it reports
 * connected, or else cancelling any pending reconnect.
 */
package com.lorredex.push;

import android.content.Context;
import android.content.Intent;

final class ConnectivityChangeHandler implements ChangeListener {

    final PushConnection owner;

    ConnectivityChangeHandler(PushConnection owner) {
        this.owner = owner;
    }

    @Override
    public void onChange(Context context, Intent intent) {
        // Locks on the PushConnection class so this decision cannot interleave with other code
        // holding that lock.
        synchronized (PushConnection.class) {
            if (owner.isConnected()){
                owner.reconnect();
            } else {
                owner.cancelReconnect();
            }
        }
    }
}
