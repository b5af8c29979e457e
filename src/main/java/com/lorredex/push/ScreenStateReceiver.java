package com.lorredex.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tracks screen-off and screen-on broadcasts in the static PushConnection.screenOn flag.
 * Screen-off cancels any pending reconnect, and screen-on refreshes subscriptions.
 */
final class ScreenStateReceiver extends BroadcastReceiver {

    final PushConnection owner;

    ScreenStateReceiver(PushConnection owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // getAction() must be non-null here, and actions other than these two are ignored.
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            PushConnection.screenOn = false;

            owner.cancelReconnect();
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            PushConnection.screenOn = true;

            PushConnection.refreshSubscriptions();
        }
    }

}
