package com.lorredex.push;

/**
 * Callback with empty handlers, so both success and failure of a publish are ignored.
 */
final class PublishCallback implements Callback<Boolean> {

    final PushConnection owner;

    PublishCallback(PushConnection owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(Boolean value) {
        // the outcome of a reliable publish is not acted on
    }

    @Override
    public void onFailure(Throwable value) {
        // the outcome of a reliable publish is not acted on
    }
}
