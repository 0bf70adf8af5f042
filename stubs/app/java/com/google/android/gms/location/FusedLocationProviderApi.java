/*
 * Stand-in for Google Play services (location): the real client only talks over IPC to the Play
 * services app of a phone, which does not exist here. Only the members the plugins call; the work
 * is done with the platform LocationManager, and answers come on the main looper.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderApi {
    private final Map<LocationCallback, android.location.LocationListener> listeners = new HashMap<>();

    FusedLocationProviderApi() {
    }

    public Location getLastLocation(GoogleApiClient client) {
        return PlatformLocation.last(client.getContext());
    }

    /**
     * A callback asked for again keeps one registration.
     */
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                        final LocationCallback callback, Looper looper) {
        Context context = client.getContext();
        synchronized (listeners) {
            removeLocationUpdates(client, callback);
            // Nothing of the request reaches the platform listener, unlike Play services;
            // availability is posted only once, at registration.
            listeners.put(callback, PlatformLocation.listen(context, looper,
                    fix -> callback.onLocationResult(LocationResult.create(Collections.singletonList(fix)))));
        }
        boolean available = PlatformLocation.isEnabled(context);
        new Handler(looper).post(() -> callback.onLocationAvailability(new LocationAvailability(available)));
        return new PendingResult<>(new Status(LocationSettingsStatusCodes.SUCCESS));
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationCallback callback) {
        synchronized (listeners) {
            android.location.LocationListener previous = listeners.remove(callback);
            if (previous != null) {
                PlatformLocation.stop(client.getContext(), previous);
            }
        }
        return new PendingResult<>(new Status(LocationSettingsStatusCodes.SUCCESS));
    }
}
