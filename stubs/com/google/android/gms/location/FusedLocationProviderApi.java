package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google Play services' fused location provider (served, but its client needs the Play
 * services app, which this device lacks): hands on to the platform LocationManager with the same
 * PendingIntent, high accuracy to GPS, no power to the passive provider, the rest to the network
 * provider.
 */
public class FusedLocationProviderApi {

    private static LocationManager platform(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private static String provider(int priority) {
        switch (priority) {
            case LocationRequest.PRIORITY_HIGH_ACCURACY:
                return LocationManager.GPS_PROVIDER;
            case LocationRequest.PRIORITY_NO_POWER:
                return LocationManager.PASSIVE_PROVIDER;
            default:
                return LocationManager.NETWORK_PROVIDER;
        }
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent callbackIntent) {
        // The client need not be connected here; Play services throws IllegalStateException for an
        // unconnected client.
        platform(client).requestLocationUpdates(provider(request.getPriority()), request.getInterval(), request.getSmallestDisplacement(), callbackIntent);
        return new PendingResult<>(Status.SUCCESS);
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        platform(client).removeUpdates(callbackIntent);
        return new PendingResult<>(Status.SUCCESS);
    }

    /**
     * The newest last known fix of any provider.
     */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager platform = platform(client);
        Location best = null;
        for (String provider : platform.getAllProviders()) {
            Location location = platform.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime()))
                best = location;
        }
        return best;
    }
}
