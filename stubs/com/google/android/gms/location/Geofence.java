package com.google.android.gms.location;

import android.location.Location;
import android.os.SystemClock;

/**
 * Stand-in for Google Play services' Geofence (served, but its client needs the Play services app,
 * which this device lacks): a circle that expires.
 */
public class Geofence {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final int GEOFENCE_TRANSITION_DWELL = 4;

    private final String requestId;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final int transitionTypes;
    private final long expiresAt;

    Geofence(Builder builder) {
        requestId = builder.requestId;
        latitude = builder.latitude;
        longitude = builder.longitude;
        radius = builder.radius;
        transitionTypes = builder.transitionTypes;
        expiresAt = SystemClock.elapsedRealtime() + builder.expirationDuration;
    }

    public String getRequestId() {
        return requestId;
    }

    boolean contains(Location location) {
        float[] distance = new float[1];
        Location.distanceBetween(latitude, longitude, location.getLatitude(), location.getLongitude(), distance);
        return distance[0] <= radius;
    }

    boolean reports(int transition) {
        return (transitionTypes & transition) != 0;
    }

    boolean isExpired() {
        return SystemClock.elapsedRealtime() > expiresAt;
    }

    public static final class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private int transitionTypes;
        private long expirationDuration = Long.MAX_VALUE / 2;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        /**
         * A duration of -1 leaves the fence already expired here, while in Play services -1
         * (NEVER_EXPIRE) means it never expires.
         */
        public Builder setExpirationDuration(long expirationDuration) {
            this.expirationDuration = expirationDuration;
            return this;
        }

        /**
         * Play services' build throws when no request id, region, transition types or expiration
         * was set; this stub builds anyway.
         */
        public Geofence build() {
            return new Geofence(this);
        }
    }
}
