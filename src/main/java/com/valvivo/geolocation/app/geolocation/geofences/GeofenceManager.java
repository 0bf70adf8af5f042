package com.valvivo.geolocation.app.geolocation.geofences;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.valvivo.geolocation.app.lib.SysLog;

import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * Provides access to the Geofencing API.
 */
public class GeofenceManager {

    private static final String TAG = "Geofence Manager";

    private Context context;
    private Activity activity;

    private GeofencingClient geofencingClient;
    private GoogleApiClient googleApiClient;

    // Stores the PendingIntent used to send geofence transitions back to the app.
    private PendingIntent pendingIntent;

    // Contains the list of Geofence objects.
    private LinkedHashMap<String,Geofence> geofences;

    private ResultCallback resultCallback;






    /**
     * The geofence map is kept by reference, so changes made through this manager are seen by the
     * caller and vice versa.
     */
    public GeofenceManager(Activity activity,
                           Context context,
                           GoogleApiClient googleApiClient,
                           LinkedHashMap<String, Geofence> geofences) {

        this.context = context;
        this.activity = activity;
        this.googleApiClient = googleApiClient;
        this.geofencingClient = LocationServices.getGeofencingClient(context);

        this.geofences = geofences;

        // Every construction registers a new receiver for the geofence action; it is never
        // unregistered here, so building several managers on one context delivers each transition
        // to several receivers.
        ContextCompat.registerReceiver(this.context, new GeofenceBroadcastReceiver(),
                new IntentFilter("com.valvivo.geolocation.app.geolocation.geofences.ACTION_RECEIVE_GEOFENCE"),
                ContextCompat.RECEIVER_NOT_EXPORTED);


    }

    /**
     * Sets the object that will receive the results.
     */
    public void setResultCallback(ResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    /**
     * Adds the geofence to the LinkedHashMap.
     */
    public void addGeofence(Geofence geofence) {
        this.geofences.put(geofence.getRequestId(),geofence);
    }

    /**
     * Updates the geofence by replacing it in the LinkedHashMap and then registering again.
     */
    public void updateGeofence(Geofence geofence) {
        // Putting under the same request id replaces the old entry, and registering again re-adds
        // the whole map, not just this geofence.
        addGeofence(geofence);
        registerGeofences();
    }

    /**
     * Removes all the registered geofences.
     * If no geofence has been registered, nothing happens.
     *
     */
    public void removeGeofences() {

        // An empty map returns early, so geofences still known to the service but absent from the
        // map are not removed.
        if (this.geofences.size() == 0) {
            return;
        }

        // When the client is disconnected the geofencing client, which added them, removes them.
        if (googleApiClient.isConnected()) {
            LocationServices.GeofencingApi.removeGeofences(googleApiClient,new LinkedList<String>(geofences.keySet()));
        } else {
            geofencingClient.removeGeofences(new LinkedList<String>(geofences.keySet()));
        }
        this.geofences.clear();

    }

    /**
     * Removes the geofences in the list.
     * If no geofence has been registered, nothing happens.
     *
     * @param geofenceIds String list of the geofences to remove.
     */
    public void removeGeofences(LinkedList<String> geofenceIds) {

        if (this.geofences.size() == 0) {
            return;
        }
        if (geofenceIds.size() == 0) {
            return;
        }

        if (googleApiClient.isConnected()) {
            LocationServices.GeofencingApi.removeGeofences(googleApiClient, geofenceIds);
        } else {
            geofencingClient.removeGeofences(geofenceIds);
        }
        // Ids not present in the map are ignored by removeAll; duplicates in the list have no
        // extra effect.
        this.geofences.keySet().removeAll(geofenceIds);
    }

    /**
     * Registers the list of geofences in the LinkedHashMap by calling the addGeofences method on
     * the GeofencingClient object.
     *
     * If no geofence has been registered, nothing happens.
     *
     */
    public void registerGeofences() {

        // Returning on an empty map matters because the builder rejects a request with no
        // geofences.
        if (this.geofences.size() == 0) {
            SysLog.show(TAG,"NO_GEOFENCES_REGISTERED");
            return;
        }

        try {

            SysLog.show(TAG,"ADDING GEOFENCES");

            // Listeners are bound to the activity, so they are dropped when the activity stops and
            // may never log the result.
            geofencingClient.addGeofences(getGeofencingRequest(), getGeofencePendingIntent())
                    .addOnSuccessListener(this.activity, new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {
                            SysLog.show(TAG,"GEOFENCES ADDED");
                        }
                    })
                    .addOnFailureListener(this.activity, new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            SysLog.show(TAG,"ERROR ADDING GEOFENCES");
                        }
                    });

        } catch (SecurityException securityException) {
            // Catch exception generated if the app does not have the location permission.
            SysLog.show(TAG,"REGECTED PERMISSIONS: " + securityException);
        }


    }

    /**
     * Creates and returns the geofence request.
     *
     * @return GeofencingRequest
     */
    private GeofencingRequest getGeofencingRequest() {

        SysLog.show(TAG, "Geofences size: " + geofences.size());

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        // The INITIAL_TRIGGER_EXIT flag indicates that geofencing service should trigger an
        // EXIT notification when the user is already outside the geofence.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_EXIT);

        // Add the geofences to be monitored by geofencing service.
        builder.addGeofences(new LinkedList<Geofence>(geofences.values()));

        // Every value in the map is sent, so the request always reflects the full current map.
        return builder.build();
    }

    /**
     * Gets a PendingIntent to send with the request to add or remove Geofences. Location Services
     * issues the Intent inside this PendingIntent whenever a geofence transition occurs for the
     * current list of geofences.
     *
     * @return A PendingIntent for the BroadcastReceiver that handles geofence transitions.
     */
    private PendingIntent getGeofencePendingIntent() {
        // Reuse the PendingIntent if we already have it.
        if (pendingIntent != null) {
            return pendingIntent;
        }

        // The action must match the filter registered in the constructor, and setPackage keeps the
        // broadcast within this app.
        Intent intent = new Intent("com.valvivo.geolocation.app.geolocation.geofences.ACTION_RECEIVE_GEOFENCE");
        intent.setPackage(context.getPackageName());

        // FLAG_MUTABLE is required because Location Services fills the intent with the geofencing
        // event extras; FLAG_UPDATE_CURRENT with request code 0 reuses one intent slot.
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);


        return pendingIntent;
    }


}
