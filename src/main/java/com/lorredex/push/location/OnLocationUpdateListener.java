package com.lorredex.push.location;

import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

/**
 * Implemented by apps to follow LocationManager: its connection, location fixes and geofences.
 */
public interface OnLocationUpdateListener {

    void onConnected(Bundle bundle);

    void onSuspended();

    /**
     * The ConnectionResult gives why connecting to Google Play services failed.
     */
    void onConnectionFailed(ConnectionResult connectionResult);

    void onLocationUpdated(Location location);

    void onGeofencesRegisteredSuccessful();
}
