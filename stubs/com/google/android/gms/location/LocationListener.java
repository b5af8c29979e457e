package com.google.android.gms.location;

import android.location.Location;

/**
 * Stand-in for Google Play services' location LocationListener (served, but its client needs the
 * Play services app, which this device lacks).
 */
public interface LocationListener {
    void onLocationChanged(Location location);
}
