/*
 * Saves an installation with extra properties off the main thread, passing a
 * RegistrationResultHandler built on this task and the client's beforeSend value. doInBackground
 * always returns true and onPostExecute does nothing, so the outcome is reported only through the
 * handler, which can read restartService from this task.
 */
package com.lorredex.push;

import android.os.AsyncTask;

import rest.Installation;

import java.util.HashMap;

final class RegistrationRequest extends AsyncTask<Void, Void, Boolean> {
    final Installation installation;
    final HashMap props;
    final boolean restartService;
    final AdpPushClient client;

    RegistrationRequest(AdpPushClient client, Installation installation, HashMap props, boolean restartService) {
        this.client = client;
        this.installation = installation;
        this.props = props;
        this.restartService = restartService;
    }

    @Override
    protected final Boolean doInBackground(Void... params) {
        installation.save(props, new RegistrationResultHandler(this), client.beforeSend());
        return true;
    }

    @Override
    protected final void onPostExecute(Boolean aBoolean) {
    }
}
