package com.lorredex.push;

import net.melsatia.CompletionCallback;

/**
 * Completion callback for an installation request that posts a success or failure status on the
 * client's event bus, then forwards the outcome to the request's own callback.
 */
final class InstallationResultHandler implements CompletionCallback {

    final InstallationRequest owner;

    InstallationResultHandler(InstallationRequest owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess() {
        owner.client.eventBus.post(EventStatus.InstallationSuccessfullySent);
        owner.callback.onSuccess(owner.installation);
    }

    @Override
    public void onError(Throwable e) {
        owner.client.eventBus.post(EventStatus.FailInstallationReq);
        owner.callback.onFailure(e);
    }
}
