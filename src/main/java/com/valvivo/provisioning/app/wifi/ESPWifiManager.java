package com.valvivo.provisioning.app.wifi;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.valvivo.provisioning.app.lib.ESPLog;
import com.valvivo.provisioning.app.permission.ESPPermissionManager;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

// singleton
public class ESPWifiManager extends ActivityCompat implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback {
    private static final String TAG = "ESPWifiManager";
    /**
     * Both request codes are 1. Results are told apart by broadcast action, not by this code.
     */
    private static final int REQUEST_CHECK_SETTINGS = 1;
    private static final int REQUEST_LOCATION_PERMISSION = 1;
    /**
     * The host must broadcast these actions: the activity result with extra resultCode, and the
     * permission result with extra grantResults.
     */
    public static final String LOCATION_AVAILABLE = "valvivo.provisioning.ACTIVITY_RESULT.1";
    public static final String LOCATION_PERMISSION_GRANTED = "valvivo.provisioning.REQUEST_PERMISSION_RESULT.1";
    private static ESPGoogleApiManager googleApiManager;
    private static Activity activity;
    /**
     * All state is static because the broadcast receiver and the settings callback are static and
     * read it.
     */
    private static ESPWifiManager instance;// instance
    private static WifiManager wifi;// wifi service
    /**
     * Listeners wait for the next outcome. After each delivery the list is replaced with an empty
     * one.
     */
    private static LinkedList<ESPWifiEventReceiver> listeners; // tmp listener
    /**
     * These flags gate the receiver: location and permission results are acted on only while the
     * matching request is outstanding.
     */
    private static boolean locationRequestIssued;
    private static boolean locationPermissionRequestIssued;
    private static boolean googleApiClientReady;
    private static ESPPermissionManager permissionManager;

    /**
     * Registers the receiver and starts connecting the API client. Fetching is refused until
     * onConnected marks the client ready.
     */
    private ESPWifiManager(Activity activity, Context context, ESPPermissionManager permissionManager) {
        ESPWifiManager.wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        ESPWifiManager.activity = activity;
        ESPWifiManager.permissionManager = permissionManager;
        ESPWifiManager.listeners = new LinkedList<>();
        ESPWifiManager.googleApiManager = new ESPGoogleApiManager(context, this, this);
        ESPWifiManager.locationRequestIssued = false;
        ESPWifiManager.locationPermissionRequestIssued = false;
        ESPWifiManager.googleApiClientReady = false;
        this.registerReceiver(context);
        ESPWifiManager.googleApiManager.connect();
    }

    /**
     * Arguments from the first call are kept, including the activity used for dialogs. Later
     * arguments are ignored.
     */
    public static ESPWifiManager getInstance(Activity activity, Context context, ESPPermissionManager permissionManager) {
        if (ESPWifiManager.instance == null) { // not thread safe, anyway
            ESPWifiManager.instance = new ESPWifiManager(activity, context, permissionManager);
        }
        return ESPWifiManager.instance;
    }

    /////// GOOGLE API EVENT HANDLERS //////////
    // connect event
    public void onConnected(@Nullable Bundle bundle) {
        ESPLog.show(ESPWifiManager.TAG, "GOOGLE API CONNECTION OK");
        // ready for use!
        ESPWifiManager.googleApiClientReady = true;
    }
    // disconnect event
    public void onConnectionSuspended(int i) {
        ESPLog.show(ESPWifiManager.TAG, "GOOGLE API CONNECTION SUSPENDED");
        // Until the client connects again, fetchWifiNetworkList throws.
        ESPWifiManager.googleApiClientReady = false;
    }
    // connect failed event
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        ESPLog.show(ESPWifiManager.TAG, "GOOGLE API CONNECTION FAILED");
        ESPWifiManager.googleApiClientReady = false;
    }
    // generic result event
    public void onResult(Result result) {
        ESPLog.show(ESPWifiManager.TAG, "RESULT STAUS " + result.getStatus());
        ESPLog.show(ESPWifiManager.TAG, "ON RESULT " + result.toString());
    }

    // settings check event
    // static private because of static ResultCallback below
    static private ResultCallback<LocationSettingsResult> checkSettingsResult = new ResultCallback<LocationSettingsResult>() {
        // Runs when the check started in assureLocationActive completes.
        public void onResult(LocationSettingsResult result) {
            ESPLog.show(ESPWifiManager.TAG, "ON CHECK PERMISSIONS CALLBACK");
            final Status status = result.getStatus();
            final LocationSettingsStates states = result.getLocationSettingsStates();
            switch (status.getStatusCode()) {
                case LocationSettingsStatusCodes.SUCCESS:
                    // All location settings are satisfied. The client can initialize location
                    // requests here.
                    ESPLog.show(ESPWifiManager.TAG, "CHECK SETTINGS SUCCESS");
                    ESPWifiManager.onNetworkListAvailable();
                    break;
                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                    // Location settings are not satisfied. But could be fixed by showing the user
                    // a dialog.
                    try {
                        // Show the dialog by calling startResolutionForResult(),
                        // and check the result in onActivityResult().
                        ESPLog.show(ESPWifiManager.TAG, "CHECK PERMISSIONS ERROR: RESOLUTION REQUIRED");
                        // The user's choice comes back as a LOCATION_AVAILABLE broadcast.
                        // locationRequestIssued stays true so the receiver acts on it.
                        status.startResolutionForResult(ESPWifiManager.activity, ESPWifiManager.REQUEST_CHECK_SETTINGS);// request resolution from user
                    } catch (Exception e) {
                        ESPLog.show(ESPWifiManager.TAG, e.toString());
                        ESPWifiManager.sendWifiScanError(e.toString());
                    }
                    break;
                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                    // Location settings are not satisfied. However, we have no way to fix the
                    // settings so we won't show the dialog.
                    ESPLog.show(ESPWifiManager.TAG, "CHECK PERMISSIONS ERROR: SETTINGS CHANGE UNAVAILABLE");
                    // Clearing the flag makes the receiver ignore any later LOCATION_AVAILABLE
                    // broadcast.
                    ESPWifiManager.locationRequestIssued = false;
                    ESPWifiManager.sendWifiScanError("Cannot retreive wifi network list if location is not active");
                    break;
            }
        }
    };

    ///////// BROADCAST RECEIVER //////////
    static private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            ESPLog.show(ESPWifiManager.TAG, "Received data");
            final String action = intent.getAction();
            ESPLog.show(ESPWifiManager.TAG, "Intent action: " + action);
            ESPLog.show(ESPWifiManager.TAG, "Waiting for location providers: " + ESPWifiManager.locationRequestIssued);
            // callback for wifi scan results
            if (action == WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) {
                ESPLog.show(ESPWifiManager.TAG, "Received wifi scan results");
                // Scan results are handled whether or not a fetch is pending. With no listeners,
                // the list is built and then discarded.
                ESPWifiManager.handleNetworkListReady();
            } else if (action == ESPWifiManager.LOCATION_AVAILABLE && ESPWifiManager.locationRequestIssued) {
                ESPLog.show(ESPWifiManager.TAG, "Received location available event");
                // Acted on only between assureLocationActive and the settings outcome.
                ESPWifiManager.handleLocationAvailable(intent);
            } else if (action == ESPWifiManager.LOCATION_PERMISSION_GRANTED && ESPWifiManager.locationPermissionRequestIssued) {
                // Ignored unless assureLocationPermission has a request outstanding.
                ESPWifiManager.handleLocationPermissionGranted(intent);
            }
        }
    };

    ///////////////// END EVENT HANDLERS /////////

    private static void onNetworkListAvailable() {
        // ok, network list available
        ESPWifiManager.locationRequestIssued = false;
        // Clearing the flag before scanning makes a late LOCATION_AVAILABLE broadcast be ignored.
        ESPWifiManager.scanWifiNetworkList();
    }

    private static void onLocationPermissionGranted() {
        // ok (we will have location when needed)
        ESPWifiManager.locationPermissionRequestIssued = false;
        // assure location active (wifi scan subsequent)
        ESPWifiManager.assureLocationActive();
    }

    /**
     * If either fine or coarse location is missing, a request is made. The request names only
     * ACCESS_FINE_LOCATION.
     */
    private static void assureLocationPermission() {
        if (
                (ActivityCompat.checkSelfPermission(ESPWifiManager.activity, Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(ESPWifiManager.activity, Manifest.permission.ACCESS_COARSE_LOCATION
                        ) != PackageManager.PERMISSION_GRANTED
                )
        ) { // request location permission from activity
            ESPLog.show(ESPWifiManager.TAG, "REQUESTING LOCATION PERMISSION");
            // the permission result comes back through broadcastReceiver (event from activity)
            ESPWifiManager.locationPermissionRequestIssued = true;
            ESPWifiManager.permissionManager.requestPermission(ESPWifiManager.REQUEST_LOCATION_PERMISSION, Manifest.permission.ACCESS_FINE_LOCATION);
            return; // new requests will be made after this
        }
        ESPLog.show(ESPWifiManager.TAG, "ALREADY GOT LOCATION PERMISSION");
        // here if all permissions are granted
        ESPWifiManager.onLocationPermissionGranted();
    }

    /**
     * The flag is set before the asynchronous check so the receiver accepts a later
     * LOCATION_AVAILABLE. Needs the client from ESPGoogleApiManager.
     */
    public static void assureLocationActive() {
        ESPWifiManager.locationRequestIssued = true;
        // all location providers active
        LocationRequest locationRequest = new LocationRequest();
        // The request is only used to check settings. No location updates are started here.
        locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        // invoke to check location
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(ESPGoogleApiManager.getClient(), builder.build());
        result.setResultCallback(ESPWifiManager.checkSettingsResult);
        // result handled by checkSettingsResult
    }

    public static void assureWifiInfoAvailable() {
        ESPWifiManager.assureLocationPermission();
    }

    // force instance to hold updated current wifi network list
    // (throws if the google api client is not connected yet)
    // has to assure that permissions are granted (or rejected) and location is active
    // if any of the above assumptions are not valid, the error event is sent to the receivers
    public void fetchWifiNetworkList(ESPWifiEventReceiver plugin) throws Exception {
        // Throws before the listener is queued, so a rejected call leaves the listeners unchanged.
        if (!ESPWifiManager.googleApiClientReady) {
            throw new Exception("Google api client not ready");
        }
        // register plugin temporarily
        ESPWifiManager.listeners.push(plugin);
        // try to fetch wifi network list if permissions are ok
        ESPWifiManager.assureWifiInfoAvailable();
    }

    // get current connected network info (throws if not connected)
    public JSONObject getCurrentWifi() throws Exception {
        WifiInfo info = ESPWifiManager.wifi.getConnectionInfo();
        if (info == null) {
            throw new Exception("Not connected to any network");
        }
        String ssid = info.getSSID();
        // WifiInfo reports "<unknown ssid>" when the SSID cannot be read.
        if (ssid == null || ssid.length() == 0 || ssid.equals("<unknown ssid>")) {
            throw new Exception("Not connected to any network");
        }
        // SSIDs that decode as UTF-8 come back in double quotes, for example "\"Home\"" becomes
        // Home. Unquoted SSIDs pass through unchanged.
        if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        // wrap response
        JSONObject current = new JSONObject();
        current.put("currentNetwork", ssid);
        return current;
    }

    // enable wifi
    public void activateWifi() {
        ESPWifiManager.wifi.setWifiEnabled(true);
    }


    // classic wifi scan (the system broadcasts the results and the receiver handles them)
    private static void scanWifiNetworkList() {
        ESPLog.show(ESPWifiManager.TAG, "SCANNING");
        // Results arrive later as SCAN_RESULTS_AVAILABLE_ACTION through the receiver.
        ESPWifiManager.wifi.startScan();
    }

    // wifi scan failed, send error event to registered listeners
    private static void sendWifiScanError(String error) {
        ESPLog.show(ESPWifiManager.TAG, "ON WIFI SCAN ERROR: " + error);
        // push adds at the head, so the listener from the most recent fetch is notified first.
        for (ESPWifiEventReceiver plugin : ESPWifiManager.listeners) {
            plugin.gotWifiScanError(error);
        }
        // remove old event listeners, as after a scan
        ESPWifiManager.listeners = new LinkedList<>();
    }

    private void registerReceiver(Context context) {
        ESPLog.show(ESPWifiManager.TAG, "Registering receiver");
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);// scan results
        // Wifi and network state changes are received but have no effect in the receiver.
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(ESPWifiManager.LOCATION_AVAILABLE);// location settings result
        filter.addAction(ESPWifiManager.LOCATION_PERMISSION_GRANTED);// permission request result
        // NOT_EXPORTED keeps other apps' broadcasts out, so the host must send the two custom
        // actions from within this app.
        ContextCompat.registerReceiver(context.getApplicationContext(), ESPWifiManager.broadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private static void handleNetworkListReady() {
        try {
            ESPLog.show(ESPWifiManager.TAG, "NETWORK LIST READY");
            // format
            JSONObject wifiNetworkList = new JSONObject();
            // loop on simple scan_results_available_broadcast
            List<ScanResult> scanResults = ESPWifiManager.wifi.getScanResults();
            for (ScanResult network : scanResults) {
                // Networks with the same SSID collapse into one key, and the last result's level
                // wins. A hidden network maps to an empty key.
                wifiNetworkList.put(network.SSID.replace("\"", ""), network.level);
            }
            // send data to plugin
            ESPLog.show(ESPWifiManager.TAG, "LISTENERS: " + ESPWifiManager.listeners.size());
            for (ESPWifiEventReceiver plugin : ESPWifiManager.listeners) {
                // send event on plugin
                ESPLog.show(ESPWifiManager.TAG, "SENDING EVENT");
                // If an exception occurs part-way, listeners already served also receive the scan
                // error.
                plugin.gotWifiNetworkList(wifiNetworkList);
            }
        } catch (Exception e) {
            // send error event on plugin
            ESPWifiManager.sendWifiScanError(e.toString());
        } finally {
            // remove old event listeners
            ESPWifiManager.listeners = new LinkedList<>();
        }
    }

    private static void handleLocationAvailable(Intent intent) {
        // A missing resultCode defaults to 0, RESULT_CANCELED, and so counts as a refusal.
        int resultCode = intent.getIntExtra("resultCode", 0);
        if (resultCode == Activity.RESULT_OK) {
            // location providers active -> scanning wifi list
            ESPWifiManager.onNetworkListAvailable();
        } else {
            // notify plugin
            ESPWifiManager.sendWifiScanError("Cannot retreive wifi network list if location is not active");
        }
    }

    private static void handleLocationPermissionGranted(Intent intent) {
        // any of location permissions rejected?
        boolean permissionGranted = true;
        // get results
        Bundle results = intent.getExtras();
        // An empty grantResults array counts as granted, because the loop finds no refusal.
        int[] statuses = results.getIntArray("grantResults");
        // validate statuses
        for (int i = 0; i < statuses.length; i++) {
            if (statuses[i] == PackageManager.PERMISSION_GRANTED) {
                continue;
            }
            // status not granted
            permissionGranted = false;
            break;
        }
        if (permissionGranted) {
            ESPWifiManager.onLocationPermissionGranted();
        } else {
            // notify listeners
            ESPWifiManager.sendWifiScanError("Cannot retreive wifi network list without location permissions");
        }
    }
}
