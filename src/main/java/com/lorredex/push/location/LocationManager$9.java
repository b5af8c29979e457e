package com.lorredex.push.location;

import android.location.Location;

/**
 * Runnable that passes one location to LocationManager.handleLocation, so it can be run later, for
 * example through a Handler.
 */
final class LocationManager$9 implements Runnable
{
    final Location location;
    final LocationManager manager;

    LocationManager$9(LocationManager manager, Location location) {
        this.manager = manager;
        this.location = location;
    }

    @Override
    public final void run() {
        manager.handleLocation(this.location);
    }
}
