/*
 * Holds one circular geofence: an id, a center, a radius and an absolute expiry time. Callers
 * build it through the nested Builder because the constructor is package-private. setUpGeofence in
 * LocationManager reads these values to build a Play services Geofence. Equality and hashing look
 * only at the center and the radius.
 */
package com.lorredex.push.location;

public final class GeofenceParams {

    private String id;
    /**
     * Absolute time in epoch milliseconds; setUpGeofence skips the geofence when this time is not
     * later than the current time.
     */
    private long expire;

    private final double latitude;
    private final double longitude;
    private final float radius;

    GeofenceParams( String id,
                    double latitude,
                    double longitude,
                    float radius,
                    long expire) {

        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expire = expire;
    }

    public final long getExpire() {
        return this.expire;
    }

    public final float getRadius() {
        return this.radius;
    }

    public final double getLatitude() {
        return this.latitude;
    }

    public final double getLongitude() {
        return this.longitude;
    }

    public final String getId() {
        return this.id;
    }

    @Override
    public final boolean equals(Object other) {
        if(this == other) {
            return true;
        } else if(!(other instanceof GeofenceParams)) {
            return false;
        } else {
            GeofenceParams that = (GeofenceParams)other;
            // Id and expire are ignored, so two fences with different ids but the same center and
            // radius are equal. The radius goes through Float.compare while the coordinates use
            // ==, so -0.0 and 0.0 match only for the coordinates.
            return Float.compare(this.radius, that.radius) == 0 && (this.latitude == that.latitude && this.longitude == that.longitude );
        }
    }

    /**
     * Hashes what equals compares; adding 0.0 turns -0.0, which equals 0.0, into 0.0.
     */
    @Override
    public final int hashCode() {
        return java.util.Objects.hash(this.radius, this.latitude + 0.0, this.longitude + 0.0);
    }

    public static class Builder {
        private String id;
        private double latitude;
        private double longitude;
        /**
         * The default radius is 100 meters, as passed to setCircularRegion. Expire stays 0, which
         * setUpGeofence treats as already expired.
         */
        private float radius = 100;
        private long expire;

        public Builder() {
        }

        public Builder setCenter(String id, double latitude, double longitude) {
            this.id = id;
            this.latitude = latitude;
            this.longitude = longitude;
            return this;
        }

        public Builder setRadius(float radius) {
            this.radius = radius;
            return this;
        }

        public Builder setExpire(long expire) {
            this.expire = expire;
            return this;
        }

        public GeofenceParams build() {
            return new GeofenceParams(this.id, this.latitude, this.longitude, this.radius, this.expire);
        }

    }
}
