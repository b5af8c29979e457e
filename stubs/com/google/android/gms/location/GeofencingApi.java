package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play services' geofencing (served, but its client needs the Play services
 * app, which this device lacks): keeps the geofences, follows the fixes of the platform's passive
 * provider, and sends each enter or exit as an intent that GeofencingEvent.fromIntent reads,
 * through the geofence's PendingIntent. Expired geofences are dropped.
 */
public class GeofencingApi {

    private static final class Fence {
        final Geofence geofence;
        final PendingIntent pendingIntent;
        final boolean initialEnter;
        Boolean inside;

        Fence(Geofence geofence, PendingIntent pendingIntent, boolean initialEnter) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
            this.initialEnter = initialEnter;
        }
    }

    private final Map<String, Fence> fences = new LinkedHashMap<>();
    private Context context;
    private LocationManager platform;
    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            check(location);
        }
    };

    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        for (Geofence geofence : request.geofences)
            fences.put(geofence.getRequestId(), new Fence(geofence, pendingIntent, request.initialTrigger == GeofencingRequest.INITIAL_TRIGGER_ENTER));
        context = client.getContext();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != platform) {
            if (platform != null)
                platform.removeUpdates(listener);
            platform = locationManager;
            // Only the passive provider is followed, so fences change only when other requests
            // produce fixes, unlike Play services, which obtains location itself.
            platform.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, listener, Looper.getMainLooper());
        }
        return new PendingResult<>(Status.SUCCESS);
    }

    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> geofenceRequestIds) {
        fences.keySet().removeAll(geofenceRequestIds);
        if (fences.isEmpty() && platform != null) {
            platform.removeUpdates(listener);
            platform = null;
        }
        return new PendingResult<>(Status.SUCCESS);
    }

    private synchronized void check(Location location) {
        for (Iterator<Fence> it = fences.values().iterator(); it.hasNext(); ) {
            Fence fence = it.next();
            if (fence.geofence.isExpired()) {
                it.remove();
                continue;
            }
            boolean inside = fence.geofence.contains(location);
            // Only an initial trigger equal to INITIAL_TRIGGER_ENTER fires at the first fix, and
            // dwell is never sent, unlike Play services, which also supports exit and dwell
            // triggers and dwell transitions.
            boolean changed = fence.inside == null ? inside && fence.initialEnter : fence.inside != inside;
            fence.inside = inside;
            int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            if (changed && fence.geofence.reports(transition))
                send(fence, transition, location);
        }
    }

    private void send(Fence fence, int transition, Location location) {
        Intent intent = new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putExtra(GeofencingEvent.EXTRA_IDS, new String[]{fence.geofence.getRequestId()})
                .putExtra(GeofencingEvent.EXTRA_LOCATION, location);
        try {
            fence.pendingIntent.send(context, 0, intent);
        } catch (PendingIntent.CanceledException e) {
            Log.w("GeofencingApi", "Geofence " + fence.geofence.getRequestId() + " has no receiver", e);
        }
    }
}
