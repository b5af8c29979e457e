package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' LocationRequest (served, but its client needs the Play
 * services app, which this device lacks): interval in milliseconds, smallest displacement in
 * metres, and a priority that picks the platform provider.
 */
public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_LOW_POWER = 104;
    public static final int PRIORITY_NO_POWER = 105;

    /**
     * Defaults to 0 ms, so updates come as fast as the provider gives them; Play services defaults
     * to one hour.
     */
    private long interval;
    private float smallestDisplacement;
    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    /**
     * The platform provider has no fastest interval of its own; updates come at the interval.
     */
    public LocationRequest setFastestInterval(long fastestInterval) {
        return this;
    }

    public LocationRequest setSmallestDisplacement(float smallestDisplacement) {
        this.smallestDisplacement = smallestDisplacement;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    long getInterval() {
        return interval;
    }

    float getSmallestDisplacement() {
        return smallestDisplacement;
    }

    int getPriority() {
        return priority;
    }
}
