/*
 * Decodes geofence transition intents from Google Play services and passes them to subclass hooks
 * on the IntentService worker thread. onHandleIntent turns the intent into a GeofencingEvent and
 * reports an error through onError. For an enter, dwell or exit transition it collects the request
 * ids of every triggering geofence together with the triggering location. Enter and dwell both go
 * to onEnteredGeofences and exit goes to onExitedGeofences; any other transition is only logged.
 */
package com.lorredex.push.location;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

public abstract class GeoEventsIntentService extends IntentService {

    /**
     * The name passed to super names the IntentService worker thread.
     */
    public GeoEventsIntentService() {
        super("GeoEventsIntentService");
    }


    public GeoEventsIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        Log.d("GeoEventsIntentService", "onHandleIntent: called");
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // When no event can be decoded there is nothing to report, so no hook is called.
        if (geofencingEvent == null) {
            return;
        }

        if (geofencingEvent.hasError()) {
            onError(geofencingEvent.getErrorCode());
            return;
        }

        // Get the transition type.
        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        // Test that the reported transition was of interest.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ||
                geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL ||
                geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {

            // Get the geofences that were triggered. A single event can trigger multiple geofences.
            Location location = geofencingEvent.getTriggeringLocation();
            // Ids are copied in the order getTriggeringGeofences returns them; each is the request
            // id that Geofence.Builder.setRequestId gave the fence when it was registered.
            String[] triggeringGeofencesIdsList = new String[geofencingEvent.getTriggeringGeofences().size()];
            for (int i = 0; i < geofencingEvent.getTriggeringGeofences().size(); i++) {
                triggeringGeofencesIdsList[i] = geofencingEvent.getTriggeringGeofences().get(i).getRequestId();
            }
            // Dispatch to the callback matching the transition.
            switch (geofenceTransition){
                // A dwell is reported the same way as an enter.
                case Geofence.GEOFENCE_TRANSITION_DWELL:
                case Geofence.GEOFENCE_TRANSITION_ENTER:
                    onEnteredGeofences(triggeringGeofencesIdsList,location);
                    break;
                case Geofence.GEOFENCE_TRANSITION_EXIT:
                    onExitedGeofences(triggeringGeofencesIdsList,location);
                    break;
            }

        } else {
            Log.d("GeoEventsIntentService", "onHandleIntent: transition invalid");
        }
    }

    protected abstract void onExitedGeofences(String[] triggeringGeofencesIdsList, Location location);

    protected abstract void onEnteredGeofences(String[] triggeringGeofencesIdsList, Location location);

    /**
     * Receives the GeofencingEvent error code; no transition hook runs for that intent.
     */
    protected abstract void onError(int errorCode);

}
