/*
 * Routes each intent this service receives. An intent that carries a location fix goes to
 * LocationManager on the main looper. Anything else, including a null intent, goes to the parent
 * class's handling, whose geofence enter and exit callbacks are forwarded to the LocationManager
 * singleton.
 */
package com.lorredex.push.location;

import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Target of LocationManager's location and geofence PendingIntent: a location fix is handed to
 * LocationManager.handleLocation on the main looper, a geofence transition to its enter and exit
 * handlers.
 */
public class LocationService extends GeoEventsIntentService {

    public LocationService() {
        super("LocationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The null check lets a null intent fall through to super.onHandleIntent instead of
        // failing on getParcelableExtra.
        Location location = intent == null ? null : (Location) intent.getParcelableExtra(android.location.LocationManager.KEY_LOCATION_CHANGED);
        if (location != null) {
            // The fix is handed over by posting to the main looper rather than handled on the
            // thread that called onHandleIntent. LocationManager.init is given the application
            // context, not this service.
            new Handler(Looper.getMainLooper()).post(new LocationManager.HandleLocationTask(LocationManager.init(getApplicationContext()), location));
        } else {
            super.onHandleIntent(intent);
        }
    }

    @Override
    protected void onEnteredGeofences(String[] triggeringGeofencesIdsList, Location location) {
        LocationManager.init(getApplicationContext()).onEnteredGeofences(triggeringGeofencesIdsList, location);
    }

    @Override
    protected void onExitedGeofences(String[] triggeringGeofencesIdsList, Location location) {
        LocationManager.init(getApplicationContext()).onExitedGeofences(triggeringGeofencesIdsList, location);
    }

    @Override
    protected void onError(int errorCode) {
        // Geofence errors are only logged; no listener is told.
        Log.e("LocationService", "Geofence error " + errorCode);
    }
}
