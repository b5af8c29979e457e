/*
 * Checks that Play services are available before reading the advertising id and tracking flag
 * through ReflectionHelper. The two values are bundled into an immutable GooglePlayServicesInfo.
 */
package com.lorredex.push;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Advertising information from Google Play services; throws where Play services are not available.
 */
final class PlayServicesHelper {

    static GooglePlayServicesInfo getGooglePlayServicesInfo(Context context) {
        // Any result other than SUCCESS, such as a missing or outdated install, throws, so callers
        // must expect IllegalStateException.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS)
            throw new IllegalStateException("Google Play services are not available");
        return new GooglePlayServicesInfo(ReflectionHelper.getAdId(context), ReflectionHelper.isTrackingEnabled(context));
    }

    static final class GooglePlayServicesInfo {
        private final String gpsAdid;
        /**
         * Boxed, so it can hold null as well as true or false.
         */
        private final Boolean trackingEnabled;

        GooglePlayServicesInfo(String gpsAdid, Boolean trackingEnabled) {
            this.gpsAdid = gpsAdid;
            this.trackingEnabled = trackingEnabled;
        }

        String getGpsAdid() {
            return gpsAdid;
        }

        Boolean isTrackingEnabled() {
            return trackingEnabled;
        }
    }
}
