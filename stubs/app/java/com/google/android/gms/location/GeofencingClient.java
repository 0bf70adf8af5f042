/*
 * Stand-in for Google Play services (location): the real client only talks over IPC to the Play
 * services app of a phone, which does not exist here. Only the members the plugins call; the work
 * is done with the platform LocationManager, and answers come on the main looper.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Watches the added circles against the platform's fixes, process-wide as the Play services app
 * does: the first known position gives the initial trigger the request asks for, then each enter
 * or exit sends the geofences' pending intent with the transition and the triggering ids.
 */
public class GeofencingClient {
    private static final Map<String, Watched> watched = new LinkedHashMap<>();
    private static android.location.LocationListener listener;

    private final Context context;

    GeofencingClient(Context context) {
        this.context = context;
    }

    private static final class Watched {
        final Geofence.Circle circle;
        final PendingIntent pendingIntent;
        final int initialTrigger;
        Boolean inside;

        Watched(Geofence.Circle circle, PendingIntent pendingIntent, int initialTrigger) {
            this.circle = circle;
            this.pendingIntent = pendingIntent;
            this.initialTrigger = initialTrigger;
        }
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        synchronized (watched) {
            for (Geofence geofence : request.getGeofences()) {
                watched.put(geofence.getRequestId(),
                        new Watched((Geofence.Circle) geofence, pendingIntent, request.getInitialTrigger()));
            }
            if (listener == null) {
                listener = PlatformLocation.listen(context, Looper.getMainLooper(), fix -> onFix(context, fix));
            }
        }
        Location last = PlatformLocation.last(context);
        if (last != null) {
            new Handler(Looper.getMainLooper()).post(() -> onFix(context, last));
        }
        return new Task<>(null, null);
    }

    public Task<Void> removeGeofences(List<String> geofenceRequestIds) {
        remove(context, geofenceRequestIds);
        return new Task<>(null, null);
    }

    static void remove(Context context, List<String> requestIds) {
        synchronized (watched) {
            watched.keySet().removeAll(requestIds);
            if (watched.isEmpty() && listener != null) {
                PlatformLocation.stop(context, listener);
                listener = null;
            }
        }
    }

    private static void onFix(Context context, Location fix) {
        Map<PendingIntent, Map<Integer, ArrayList<String>>> triggered = new LinkedHashMap<>();
        synchronized (watched) {
            for (Watched entry : watched.values()) {
                Location center = new Location("geofence");
                center.setLatitude(entry.circle.latitude);
                center.setLongitude(entry.circle.longitude);
                boolean inside = fix.distanceTo(center) <= entry.circle.radius;
                int transition = 0;
                if (entry.inside == null) {
                    // The request's INITIAL_TRIGGER_DWELL bit is never checked here, so a request
                    // with the default initial trigger (enter and dwell) gets only the initial
                    // enter. Play services would also report a dwell once the device stayed inside
                    // for the loitering delay.
                    int initial = inside ? GeofencingRequest.INITIAL_TRIGGER_ENTER : GeofencingRequest.INITIAL_TRIGGER_EXIT;
                    if ((entry.initialTrigger & initial) != 0) {
                        transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                    }
                } else if (inside != entry.inside) {
                    transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                }
                entry.inside = inside;
                if ((entry.circle.transitionTypes & transition) != 0) {
                    triggered.computeIfAbsent(entry.pendingIntent, key -> new LinkedHashMap<>())
                            .computeIfAbsent(transition, key -> new ArrayList<>()).add(entry.circle.requestId);
                }
            }
        }
        for (Map.Entry<PendingIntent, Map<Integer, ArrayList<String>>> byIntent : triggered.entrySet()) {
            for (Map.Entry<Integer, ArrayList<String>> byTransition : byIntent.getValue().entrySet()) {
                Intent event = new Intent()
                        .putExtra(GeofencingEvent.EXTRA_TRANSITION, byTransition.getKey().intValue())
                        .putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, byTransition.getValue());
                try {
                    byIntent.getKey().send(context, 0, event);
                } catch (PendingIntent.CanceledException e) {
                    remove(context, byTransition.getValue());
                }
            }
        }
    }
}
