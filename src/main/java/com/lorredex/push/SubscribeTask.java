package com.lorredex.push;

import android.os.AsyncTask;
import android.util.Log;

/**
 * Subscribes to one event off the main thread through the client of the shared PushConnection
 * instance, then syncs the owner's subscriptions.
 */
final class SubscribeTask extends AsyncTask<Void, Void, Boolean> {

    final String eventName;
    final Callback callback;
    final PushConnection owner;

    SubscribeTask(PushConnection owner, String eventName, Callback cb) {
        this.owner = owner;
        this.eventName = eventName;
        this.callback = cb;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            Log.d(PushConnection.TAG, "Subscribing on event " + eventName);
            PushConnection.instance.client.subscribe(eventName, 1);
            owner.syncSubscriptions();
            return true;
        } catch (Exception e) {
            // Failure is reported from the background thread. onPostExecute then sees false and
            // does not call onSuccess.
            callback.onFailure(e);
        }
        return false;
    }


    protected void onPostExecute(Boolean isSuccess) {
        if (isSuccess) {
            // Success reports the string "true", not a Boolean.
            callback.onSuccess("true");
        }
    }
}
