package com.lorredex.push;

import model.SaveableModel;

/**
 * Forwards the result of saving an installation: it posts an event bus status first, then calls
 * the request's callback.
 */
final class InstallationResultHandler implements SaveableModel.Listener {

    final InstallationRequest owner;

    InstallationResultHandler(InstallationRequest owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess() {
        owner.client.eventBus.post(EventStatus.InstallationSuccessfullySent);
        // Passes the request's own installation object to the callback.
        owner.callback.onSuccess(owner.installation);
    }

    @Override
    public void onError(Throwable e) {
        owner.client.eventBus.post(EventStatus.FailInstallationReq);
        owner.callback.onFailure(e);
    }
}
