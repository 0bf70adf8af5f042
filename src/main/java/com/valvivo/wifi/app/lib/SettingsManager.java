/*
 * Makes sure the app holds location permission and that device location settings satisfy a
 * low-power location request, then reports readiness through MainManager.settingsReady. A single
 * instance, built lazily by getInstance, keeps the activity, Google API client and plugin in
 * static fields. start connects the client, or goes straight on if it is already connected.
 * onReady then requests permissions when fine location is missing, or otherwise checks settings.
 * The settings callback finishes on success, shows the resolution dialog once per start and
 * re-checks, or only logs.
 */
package com.valvivo.wifi.app.lib;

import android.Manifest;
import android.app.Activity;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.valvivo.wifi.app.MainManager;
import com.valvivo.wifi.app.wifiPlugin;

import org.apache.cordova.PermissionHelper;

public class SettingsManager implements GoogleApiClient.ConnectionCallbacks,
                                        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request code that goes with the settings resolution dialog, so its activity result can be
     * told apart from others.
     */
    public static final int LOCATION_SETTING_REQUEST_ID = 2;
    /**
     * Request code that goes with the runtime permission request made through PermissionHelper.
     */
    public static final int LOCATION_PERMISSION_REQUEST_ID = 1;

    /**
     * Limits the resolution dialog to one showing per start; both the constructor and start reset
     * it to false.
     */
    private static boolean locationRequestIssued;
    private static SettingsManager settingsManager;
    private static Activity activity;
    private static GoogleApiClient googleApiClient;
    private static MainManager mainManager;
    private static wifiPlugin plugin;

    final static private String TAG = "SettingsManager";

    private SettingsManager(Activity act){

        activity = act;
        locationRequestIssued = false;

        // The client is built on the application context and reports connection events back to
        // this instance.
        googleApiClient = new GoogleApiClient.Builder(act.getApplicationContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();
    }

    public static SettingsManager getInstance(MainManager manager, Activity act){

        // Only the first call builds the instance, so the activity passed in later calls is
        // ignored, while plugin is replaced on every call.
        if(settingsManager == null) settingsManager = new SettingsManager(act);
        plugin = manager.getPlugin();
        return settingsManager;
    }

    public void start() throws IllegalStateException {

        locationRequestIssued = false;

        if(!googleApiClient.isConnected()) googleApiClient.connect();
        else onReady();
    }

    private void onReady() throws IllegalStateException {

        SysLog.show(TAG, "Checking permissions");
        // When permission is missing, the request is sent and the flow stops here until something
        // calls checkSettings again.
        if(checkPermissions()) checkSettings();
    }

    private boolean checkPermissions(){

        String permissions[];
        // Only fine location is tested, although the request below asks for both coarse and fine.
        if(ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            SysLog.show(TAG, "Requesting permissions");
            permissions = new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
            PermissionHelper.requestPermissions(plugin, LOCATION_PERMISSION_REQUEST_ID, permissions);
            return false;
        }

        SysLog.show(TAG, "Already got permissions");
        return true;
    }

    public void checkSettings(){

        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.
                Builder().addLocationRequest(locationRequest);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(
                        googleApiClient,
                        builder.build()
                );

        // The check runs asynchronously, and its outcome arrives in checkSettingsResult.
        result.setResultCallback(checkSettingsResult);
    }

    private ResultCallback<LocationSettingsResult> checkSettingsResult =

            new ResultCallback<LocationSettingsResult>(){

                @Override
                public void onResult(LocationSettingsResult locationSettingsResult){

                    SysLog.show(TAG, "ON CHECK SETTINGS CALLBACK");

                    Status checkSettingsStatus = locationSettingsResult.getStatus();

                    switch(checkSettingsStatus.getStatusCode()){
                        case LocationSettingsStatusCodes.SUCCESS:

                            SysLog.show(TAG, "Check settings success");
                            done();
                            break;
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            SysLog.show(TAG, "CHECK SETTINGS ERROR: RESOLUTION REQUIRED");
                            try {

                                // Trace: the first RESOLUTION_REQUIRED after start shows the
                                // dialog and sets the flag. Every later RESOLUTION_REQUIRED skips
                                // the dialog but still re-checks, so checks repeat until the
                                // status becomes SUCCESS or another code.
                                if(locationRequestIssued == false) {
                                    locationRequestIssued = true;
                                    checkSettingsStatus.startResolutionForResult(
                                            activity,
                                            LOCATION_SETTING_REQUEST_ID
                                    );
                                }
                                // The re-check is issued at once, whether or not the dialog was
                                // shown just now.
                                checkSettings();

                            } catch (IntentSender.SendIntentException exception) {

                                // If the dialog cannot be launched, the failure is only logged and
                                // no re-check follows, so the flow ends here.
                                SysLog.show(TAG, "Check settings exception: " + exception);
                            }
                            break;

                        // No change is possible, so only a log line is written and done is never
                        // called.
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            SysLog.show(TAG, "CHECK PERMISSIONS ERROR: SETTINGS CHANGE UNAVAILABLE");
                            break;
                    }
                }
            };

    private void done(){

        MainManager.settingsReady();
    }

    @Override
    public void onConnected(Bundle bundle){

        SysLog.show(TAG, "GOOGLE API CONNECTION OK");
        // This is the path taken after start had to connect the client first.
        onReady();
    }

    @Override
    public void onConnectionSuspended(int i){

        // Only logs; the permission and settings flow is not resumed from here.
        SysLog.show(TAG, "GOOGLE API CONNECTION SUSPENDED");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult){

        // Only logs, so a failed connection leaves the flow stopped without calling done.
        SysLog.show(TAG, "GOOGLE API CONNECTION FAILED");
    }
}
