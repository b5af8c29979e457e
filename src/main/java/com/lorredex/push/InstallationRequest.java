/*
 * Saves a model off the main thread, passing an InstallationResultHandler built on this task
 * together with the client's beforeSend value. The task always returns true and onPostExecute is
 * empty, so results reach callers only through the handler, which receives this task and its
 * fields.
 */
package com.lorredex.push;

import android.os.AsyncTask;

import rest.Installation;
import rest.SaveableModel;

final class InstallationRequest extends AsyncTask<Void, Void, Boolean> {
    final SaveableModel model;
    final Callback callback;
    final Installation installation;
    final AdpPushClient client;

    InstallationRequest(AdpPushClient client, SaveableModel model, Callback callback, Installation installation) {
        this.client = client;
        this.model = model;
        this.callback = callback;
        this.installation = installation;
    }

    @Override
    protected final Boolean doInBackground(Void... params) {
        model.save(new InstallationResultHandler(this), client.beforeSend());
        return true;
    }

    @Override
    protected final void onPostExecute(Boolean success) {
    }
}
