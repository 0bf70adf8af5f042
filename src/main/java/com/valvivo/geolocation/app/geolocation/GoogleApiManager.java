/*
 * Builds a Play services client with the location API and the caller's connection callbacks and
 * keeps it in a static field, so other code reaches it through getClient without the instance.
 * Each construction replaces that client, and getClient returns null before the first one.
 */
package com.valvivo.geolocation.app.geolocation;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

/**
 * Holds the one Play services client of the geolocation plugin.
 */
public class GoogleApiManager {
    private static GoogleApiClient googleApiClient;

    public GoogleApiManager(Context context, GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                            GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        googleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(connectionCallbacks)
                .addOnConnectionFailedListener(connectionFailedListener)
                .addApi(LocationServices.API)
                .build();
    }

    public static GoogleApiClient getClient() {
        return googleApiClient;
    }

    /**
     * Connecting is asynchronous: success or failure arrives later through the callbacks given to
     * the constructor.
     */
    public void connect() {
        googleApiClient.connect();
    }

    public boolean isConnected() {
        return googleApiClient.isConnected();
    }
}
