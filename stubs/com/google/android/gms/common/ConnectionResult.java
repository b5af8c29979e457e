package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult (served, but its client needs the Play
 * services app, which this device lacks): the outcome of connecting to Play services.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
