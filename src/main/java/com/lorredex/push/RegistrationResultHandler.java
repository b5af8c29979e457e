/*
 * Handles the result of a device registration request. It updates the client's registration state,
 * then either starts the push service or schedules a backoff retry.
 */
package com.lorredex.push;

import android.util.Log;

import net.melsatia.CompletionCallback;

final class RegistrationResultHandler implements CompletionCallback {

    final RegistrationRequest owner;

    RegistrationResultHandler(RegistrationRequest owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess() {
        // On success the in-progress flag is cleared and the static failure counter, shared by all
        // clients, is reset.
        owner.client.registering = false;
        owner.client.registeredOnce = true;
        AdpPushClient.failed_tries = 0;

        owner.client.eventBus.post(AppState.REGISTERED);
        owner.client.isNewInstall = false;
        // Persists that an installation succeeded, so the value outlives the process.
        owner.client.getSharedPreferences().edit().putBoolean("chabokInstallation", true).apply();
        owner.client.isLaunched = false;

        // With restartService, subscriptions are marked dirty before the service is restarted.
        // Otherwise the service is just started.
        if (owner.restartService) {
            AdpPushClient.get().makeSubsDirty();
            PushService.performAction(owner.client.getApplicationContext(), "RESTART");
        } else {
            PushService.performAction(owner.client.getApplicationContext(), "START");
        }
    }

    @Override
    public void onError(Throwable e) {
        // On failure both flags are cleared, the error is logged, disconnected and
        // failed-installation statuses are posted, and the client retries with backoff.
        owner.client.registering = false;
        owner.client.registeredOnce = false;
        String errorMsg = "Cannot save device, Reason: " + e.getMessage();
        Log.e(AdpPushClient.TAG, errorMsg, e);

        owner.client.eventBus.post(ConnectionStatus.DISCONNECTED);
        owner.client.eventBus.post(EventStatus.FailInstallationReq);
        owner.client.retryRegistrationBackoff();
    }
}
