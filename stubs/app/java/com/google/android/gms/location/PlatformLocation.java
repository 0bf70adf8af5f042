/*
 * Stand-in for Google Play services (location): the real client only talks over IPC to the Play
 * services app of a phone, which does not exist here. Only the members the plugins call; the work
 * is done with the platform LocationManager, and answers come on the main looper.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.core.location.LocationManagerCompat;

import java.util.function.Consumer;

/**
 * The platform's LocationManager, whose fixes and settings the stand-in works from.
 */
final class PlatformLocation {
    private PlatformLocation() {
    }

    private static LocationManager manager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    static boolean isEnabled(Context context) {
        return LocationManagerCompat.isLocationEnabled(manager(context));
    }

    /**
     * The newest last known location of any provider, or null.
     */
    static Location last(Context context) {
        LocationManager manager = manager(context);
        Location newest = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    /**
     * Hands each fix of every provider but the passive one (which repeats the others) to the
     * consumer on the looper.
     */
    static android.location.LocationListener listen(Context context, Looper looper, Consumer<Location> consumer) {
        LocationManager manager = manager(context);
        android.location.LocationListener listener = consumer::accept;
        for (String provider : manager.getAllProviders()) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                manager.requestLocationUpdates(provider, 0L, 0f, listener, looper);
            }
        }
        return listener;
    }

    static void stop(Context context, android.location.LocationListener listener) {
        manager(context).removeUpdates(listener);
    }
}
