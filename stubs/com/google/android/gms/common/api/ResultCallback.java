package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' ResultCallback (served, but its client needs the Play services
 * app, which this device lacks).
 */
public interface ResultCallback<R> {
    void onResult(R result);
}
