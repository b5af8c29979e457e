package com.lorredex.push;

import android.os.AsyncTask;

/**
 * Unsubscribes from one event off the main thread through the shared PushConnection instance's
 * client, then syncs the owner's subscriptions.
 */
final class UnsubscribeTask extends AsyncTask<Void, Void, Boolean> {

    final String eventName;
    final Callback callback;
    final PushConnection owner;

    UnsubscribeTask(PushConnection owner, String eventName, Callback cb) {
        this.owner = owner;
        this.eventName = eventName;
        this.callback = cb;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            PushConnection.instance.client.unsubscribe(eventName);
            owner.syncSubscriptions();
            return true;
        } catch (Exception e) {
            // onFailure runs on the background thread. Returning false keeps onPostExecute from
            // also reporting success.
            callback.onFailure(e);
        }
        return false;
    }


    protected void onPostExecute(Boolean isSuccess) {
        if (isSuccess) {
            // Success passes Boolean true, where SubscribeTask passes a string.
            callback.onSuccess(true);
        }
    }
}
