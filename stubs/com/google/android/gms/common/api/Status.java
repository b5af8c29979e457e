package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Status (served, but its client needs the Play services app,
 * which this device lacks): code 0 is success.
 */
public class Status {
    public static final Status SUCCESS = new Status(0, null);

    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public boolean isSuccess() {
        // Only code 0 counts as success here; Play services also counts negative codes as success.
        return statusCode == 0;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
