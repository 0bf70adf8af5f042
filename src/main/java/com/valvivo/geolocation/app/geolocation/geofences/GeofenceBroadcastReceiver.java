/*
 * Receives the geofence transition broadcasts that GeofenceManager registers for with a
 * non-exported receiver on its ACTION_RECEIVE_GEOFENCE action, and turns each enter or exit into
 * app state. For each triggering geofence it first sends a local "GeoTrackUpdate" broadcast keyed
 * by the geofence request id. It then writes the presence flag to the content provider row with
 * that id. Events with errors and any other transition type are only logged.
 */
package com.valvivo.geolocation.app.geolocation.geofences;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.valvivo.geolocation.app.lib.SysLog;

import java.util.List;

public class GeofenceBroadcastReceiver extends BroadcastReceiver{

    private static final String TAG = "Geofence Intent Service";

    public GeofenceBroadcastReceiver() {
        SysLog.show(TAG, "ON GEOFENCE BROADCAST RECEIVER CONSTRUCTOR");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SysLog.show(TAG, "ON HANDLE INTENT");

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        if (geofencingEvent == null) {
            SysLog.show(TAG, "IGNORING EVENT: NULL GEOFENCING EVENT");
            return;
        }

        if (geofencingEvent.hasError()) {
            SysLog.show(TAG, "GEOFENCE ERROR" + geofencingEvent.getErrorCode());
            return;
        }

        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        // Only ENTER and EXIT are handled, and any other transition value, such as DWELL, falls to
        // the else branch. GeofenceManager sets INITIAL_TRIGGER_EXIT, so an EXIT also arrives at
        // registration time for fences the device is already outside.
        if (geofenceTransition ==  Geofence.GEOFENCE_TRANSITION_ENTER ||
                geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT ) {

            List<Geofence> triggeredGeofences = geofencingEvent.getTriggeringGeofences();

            for (int i = 0; i < triggeredGeofences.size();i++) {
                Geofence geofence = triggeredGeofences.get(i);

                String msg, state;
                String presence;
                // EXIT maps to state OUTSIDE and presence "0", and ENTER maps to INSIDE and "1".
                // Presence is stored as a string, not a number.
                if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                    msg = "reported exit";
                    state = "OUTSIDE";
                    presence = "0";
                } else {
                    msg = "reported enter";
                    state = "INSIDE";
                    presence = "1";
                }

                SysLog.show(TAG, "Geofence " + geofence.getRequestId() + " " + msg);

                Intent geoTrackIntent = new Intent("GeoTrackUpdate");
                // The extra's key is the request id itself, so a listener has to know the geofence
                // ids to read their states. One intent is sent per triggering geofence.
                geoTrackIntent.putExtra(geofence.getRequestId(), state);
                LocalBroadcastManager.getInstance(context).sendBroadcast(geoTrackIntent);

                String geofenceId = geofence.getRequestId();
                Uri contentUri = Uri.parse("content://" + context.getApplicationContext().getPackageName());
                ContentValues contentValues = new ContentValues();
                contentValues.put("presence",presence);
                contentValues.put("geofencePresence",presence);
                String where = "id='" +geofenceId+"'";
                context.getContentResolver().update(contentUri,contentValues,where,null);

            }


        } else {
            SysLog.show(TAG, "INVALID GEOFENCE TRANSITION");
        }


    }

}
