/*
 * Holds immutable location request settings. The constructor is package-private, so code outside
 * the package builds instances through the nested Builder.
 */
package com.lorredex.push.location;

/**
 * How location updates are requested: interval in milliseconds, smallest distance in metres and
 * accuracy.
 */
public final class LocationParams {

    private final long interval;
    private final float distance;
    private final LocationAccuracy accuracy;

    LocationParams(long interval, float distance, LocationAccuracy accuracy) {
        this.interval = interval;
        this.distance = distance;
        this.accuracy = accuracy;
    }

    public long getInterval() {
        return interval;
    }

    public float getDistance() {
        return distance;
    }

    public LocationAccuracy getAccuracy() {
        return accuracy;
    }

    /**
     * A field the caller never sets keeps its default: interval 0 ms, distance 0 m and accuracy
     * MEDIUM. build can be called again, and each call takes the values current at that moment.
     */
    public static class Builder {
        private long interval;
        private float distance;
        private LocationAccuracy accuracy = LocationAccuracy.MEDIUM;

        public Builder setInterval(long interval) {
            this.interval = interval;
            return this;
        }

        public Builder setDistance(float distance) {
            this.distance = distance;
            return this;
        }

        public Builder setAccuracy(LocationAccuracy accuracy) {
            this.accuracy = accuracy;
            return this;
        }

        public LocationParams build() {
            return new LocationParams(interval, distance, accuracy);
        }
    }
}
