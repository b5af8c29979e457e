package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' PendingResult (served, but its client needs the Play services
 * app, which this device lacks): the stand-in's requests complete at once, so the callback gets the
 * result when it is set.
 */
public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        // The callback runs at once on the calling thread; Play services posts it to the main
        // looper.
        callback.onResult(result);
    }
}
