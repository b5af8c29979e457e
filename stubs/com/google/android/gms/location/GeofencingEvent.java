package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' GeofencingEvent (served, but its client needs the Play
 * services app, which this device lacks): reads the transition intent that the stand-in
 * GeofencingApi sends.
 */
public class GeofencingEvent {
    static final String EXTRA_TRANSITION = "com.google.android.gms.location.TRANSITION";
    static final String EXTRA_IDS = "com.google.android.gms.location.GEOFENCE_IDS";
    static final String EXTRA_LOCATION = "com.google.android.gms.location.TRIGGERING_LOCATION";
    static final String EXTRA_ERROR = "com.google.android.gms.location.ERROR";

    private final Intent intent;

    private GeofencingEvent(Intent intent) {
        this.intent = intent;
    }

    /**
     * Null for an intent that is not a geofence transition.
     */
    public static GeofencingEvent fromIntent(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_TRANSITION) ? new GeofencingEvent(intent) : null;
    }

    public boolean hasError() {
        return getErrorCode() != 0;
    }

    public int getErrorCode() {
        return intent.getIntExtra(EXTRA_ERROR, 0);
    }

    public int getGeofenceTransition() {
        return intent.getIntExtra(EXTRA_TRANSITION, -1);
    }

    public Location getTriggeringLocation() {
        return intent.getParcelableExtra(EXTRA_LOCATION);
    }

    public List<Geofence> getTriggeringGeofences() {
        List<Geofence> geofences = new ArrayList<>();
        // Each geofence here holds only its request id, with builder defaults for the rest; Play
        // services returns the full geofences.
        for (String id : intent.getStringArrayExtra(EXTRA_IDS))
            geofences.add(new Geofence.Builder().setRequestId(id).build());
        return geofences;
    }
}
