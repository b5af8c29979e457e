package com.lorredex.push.location;

import android.util.Log;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

/**
 * Checks the result of a location services request: on success the callback is told, on failure
 * the request code and status are logged.
 */
final class ResultHandler implements ResultCallback<Status> {

    private final int requestCode;
    private final SuccessCallback callback;

    ResultHandler(int requestCode, SuccessCallback callback) {
        this.requestCode = requestCode;
        this.callback = callback;
    }

    /**
     * Results come back later through onResult.
     */
    void check(PendingResult<Status> result) {
        result.setResultCallback(this);
    }

    /**
     * Failures never reach the callback, so code waiting on onSuccess hears nothing then.
     */
    @Override
    public void onResult(Status status) {
        if (status.isSuccess()) {
            callback.onSuccess();
        } else {
            Log.e("LocationManager", "Request " + requestCode + " failed: " + status.getStatusMessage());
        }
    }
}
