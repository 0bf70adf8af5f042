/*
 * Tracks presence at the user's homes. It asks for coarse and then background location permission,
 * connects the Google API client, subscribes to fused location updates, registers geofences and
 * starts synchronization for accounts with homes. Each location fix goes through
 * doManualGeolocationForLocation, which compares the distance to each home with that home's radius
 * and stores any changed presence through UserManager. Nearly all state is static and shared with
 * the instance made by getInstance, which the static callbacks call back into; the public Context
 * constructor rewrites that state, setting activity to null. The usual order is getInstance, then
 * start, which leads through the permission checks and the connection to onConnected and onReady.
 */
package com.valvivo.geolocation.app.geolocation;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.valvivo.geolocation.app.geolocation.geofences.GeofenceManager;
import com.valvivo.geolocation.app.lib.SysLog;
import com.valvivo.geolocation.app.model.Home;
import com.valvivo.geolocation.app.model.User;
import com.valvivo.geolocation.app.model.UserManager;
import com.valvivo.geolocation.app.synchronization.SynchronizationManager;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Built through its own constructors rather than launched; the Activity stored in the static field
 * is the one used to show permission and settings dialogs.
 */
public class GeolocationManager extends Activity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback, ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String TAG = "Geolocation Manager";
    private static String contentAuthority;
    /**
     * May be null when built from a Context alone; onReady then skips the settings check, and
     * checkBackgroundPermissions returns without doing anything.
     */
    private static Activity activity;
    private static Context context;
    private static GoogleApiManager googleApiManager;
    private static GeofenceManager geofenceManager;
    private static SynchronizationManager synchronizationManager;
    private static UserManager userManager;
    private static GeolocationManager geolocationManager;
    private static ResultCallback resultCallback;
    /**
     * Set by start and read by both location callbacks to pick whose homes a fix is checked
     * against.
     */
    private static String currentAccountName;
    /**
     * Debounce flag for the settings resolution dialog, cleared by the timer below.
     */
    private static boolean locationRequestIssued;
    private static Timer locationRequestResetTimer;

    /**
     * Marks a dialog as issued and clears the flag after 1000 ms. The old timer is cancelled and
     * replaced because a cancelled Timer cannot schedule again. Example: a RESOLUTION_REQUIRED
     * result at 0 ms shows the dialog, one at 400 ms is skipped, and one at 1200 ms shows it
     * again.
     */
    private static void setLocationRequestResetTimer() {
        locationRequestIssued = true;
        locationRequestResetTimer.cancel();
        locationRequestResetTimer = new Timer();
        locationRequestResetTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                locationRequestIssued = false;
            }
        }, 1000);
    }

    /**
     * Creates the instance once; later calls ignore both arguments, so setActivity is the way to
     * change the activity afterwards.
     */
    public static GeolocationManager getInstance(Activity anActivity, Context aContext) {
        if (geolocationManager == null) {
            geolocationManager = new GeolocationManager(anActivity, aContext);
        }
        return geolocationManager;
    }

    /**
     * Handles a single Location the same way as locationCallback does.
     */
    private static LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            SysLog.show(TAG, "ON LOCATION CHANGED: " + location.toString());
            User user = userManager.getUser(currentAccountName);
            SysLog.show(TAG, "GOT USER");
            if (user == null) {
                SysLog.show(TAG, "NULL USER FOR ACCOUNT " + currentAccountName);
                return;
            }
            SysLog.show(TAG, "DOING MANUAL GEOLOCATION FOR LOCATION");

            geolocationManager.doManualGeolocationForLocation(location, user);
        }
    };

    /**
     * Registered in onConnected and startGeolocation, and removed in disconnect.
     */
    private static LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            SysLog.show(TAG, "ON LOCATION AVAILABILITY CHANGED: " + locationAvailability.isLocationAvailable());
        }

        @Override
        public void onLocationResult(LocationResult locationResult) {
            // A result can batch several fixes; only the most recent one is checked.
            Location location = locationResult.getLastLocation();
            SysLog.show(TAG, "ON LOCATION CHANGED: " + location.toString());
            User user = userManager.getUser(currentAccountName);
            SysLog.show(TAG, "GOT USER");
            if (user == null) {
                SysLog.show(TAG, "NULL USER FOR ACCOUNT " + currentAccountName);
                return;
            }
            SysLog.show(TAG, "DOING MANUAL GEOLOCATION FOR LOCATION");

            // Goes through the static instance, which only getInstance assigns.
            geolocationManager.doManualGeolocationForLocation(location, user);
        }
    };

    /**
     * Per instance: background permission is asked for at most three times.
     */
    private int locationPermissionCounter = 0;
    // Set when start() connects, so onConnected runs onReady even with manual geolocations queued.
    private boolean readyOnConnect = false;
    /**
     * Accounts whose manual geolocation waits for the client to connect. push adds at the front,
     * and an account can appear more than once.
     */
    private LinkedList<String> pendingManualGeolocationAccounts;

    /**
     * Passes this to GoogleApiManager as both the connection and the failure listener, so
     * onConnected below receives the connection result.
     */
    private GeolocationManager(Activity anActivity, Context aContext) {
        pendingManualGeolocationAccounts = new LinkedList<>();
        activity = anActivity;
        context = aContext;
        contentAuthority = context.getPackageName();
        locationRequestResetTimer = new Timer();
        // Kept static so that the static onReady can give it to each new GeofenceManager.
        resultCallback = this;
        locationRequestIssued = false;
        userManager = UserManager.getInstance(context);
        googleApiManager = new GoogleApiManager(context, this, this);
        synchronizationManager = SynchronizationManager.getInstance(context);
    }

    public GeolocationManager(Context context) {
        this(null, context);
    }

    private static final int REQUEST_CHECK_SETTINGS = 1;
    private static final int REQUEST_CHECK_LOCATION_SETTINGS = 2;

    /**
     * SUCCESS starts synchronization, RESOLUTION_REQUIRED shows the fix-up dialog at most once per
     * second, SETTINGS_CHANGE_UNAVAILABLE only logs, and any other code is ignored.
     */
    private static ResultCallback<LocationSettingsResult> checkSettingsResult = new ResultCallback<LocationSettingsResult>() {
        @Override
        public void onResult(LocationSettingsResult locationSettingsResult) {
            SysLog.show(TAG, "ON CHECK PERMISSIONS CALLBACK");
            final Status status = locationSettingsResult.getStatus();
            final LocationSettingsStates locationSettingsState = locationSettingsResult.getLocationSettingsStates();
            switch (status.getStatusCode()) {
                case LocationSettingsStatusCodes.SUCCESS:
                    // All location settings are satisfied.
                    SysLog.show(TAG, "CHECK SETTINGS SUCCESS");
                    // An empty list, unlike the null that BootCompleteReceiver passes.
                    synchronizationManager.start(new LinkedList<String>());
                    break;
                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                    // Location settings are not satisfied, but this can be fixed by showing the user a dialog.
                    try {
                        // Show the dialog by calling startResolutionForResult().
                        SysLog.show(TAG, "CHECK PERMISSIONS ERROR: RESOLUTION REQUIRED");
                        if (!locationRequestIssued) {
                            // The dialog's outcome is delivered to the stored activity under
                            // request code REQUEST_CHECK_SETTINGS.
                            status.startResolutionForResult(activity, REQUEST_CHECK_SETTINGS);
                            setLocationRequestResetTimer();
                        }
                    } catch (IntentSender.SendIntentException e) {
                        // Ignore the error.
                    }
                    break;
                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                    // Location settings are not satisfied. However, we have no way to fix the
                    // settings so we won't show the dialog.
                    SysLog.show(TAG, "CHECK PERMISSIONS ERROR: SETTINGS CHANGE UNAVAILABLE");
                    break;
            }
        }
    };

    /**
     * Branch choice: without coarse permission, coarse is requested. With coarse but no background
     * permission and fewer than three tries, background is requested. Otherwise, with coarse
     * granted, geolocation starts even without background permission. Example: with coarse granted
     * and background denied, the first three calls each request background, and the fourth starts
     * geolocation.
     */
    private void checkBackgroundPermissions() {
        if (activity == null) {
            SysLog.show(TAG, "NULL ACTIVITY");
            return;
        }
        SysLog.show(TAG, "Got permission value " + ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION));
        SysLog.show(TAG, "Got foreground permission value " + ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION));
        boolean partialPermissionsGranted = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean permissionsGranted = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!partialPermissionsGranted) {
            SysLog.show(TAG, "REQUESTING FOREGROUND PERMISSIONS");
            // The request is not awaited; only another call to start runs these checks again.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
        } else if (locationPermissionCounter < 3 && !permissionsGranted) {
            SysLog.show(TAG, "REQUESTING PERMISSIONS");
            locationPermissionCounter++;
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 0);
        } else if (partialPermissionsGranted) {
            SysLog.show(TAG, "STARTING GEOLOCATION");
            startGeolocation();
        } else {
            SysLog.show(TAG, "REFUSING TO START. PERMISSIONS DENIED");
        }
    }

    public void setActivity(Activity anActivity) {
        activity = anActivity;
    }

    /**
     * UserManager returns the ids of homes that were removed, and their geofences are dropped if
     * geofences exist yet. If removals left the account with no homes, it leaves synchronization;
     * otherwise, if it has homes and is selected, it joins. Example: an account going from 2 homes
     * to 1 with selected true gets one id removed and is added to synchronization.
     */
    public void setHomes(String accountName, LinkedHashMap<String, Home> homes, boolean selected) {
        LinkedList<String> deletedHomeIds = userManager.setHomes(accountName, homes, selected, this);
        if (geofenceManager != null) {
            geofenceManager.removeGeofences(deletedHomeIds);
        }
        if (deletedHomeIds.size() > 0 && userManager.getUser(accountName).getHomes().size() == 0) {
            SysLog.show(TAG, "GOT NO HOMES FOR ACCOUNT " + accountName);
            synchronizationManager.removeAccount(accountName);
        } else if (userManager.getUser(accountName).getHomes().size() > 0 && selected) {
            SysLog.show(TAG, "GOT HOMES FOR ACCOUNT " + accountName);
            synchronizationManager.addAccount(accountName);
        }
    }

    public int getHomeCount() {
        return userManager.getHomeCount();
    }

    /**
     * Fallback when no fix is available: conflicts are only logged, no presence is written, and
     * the user info is refreshed.
     */
    private void useGeofencePresence(User user) {
        Home home;
        LinkedList<Home> homes = new LinkedList<>(user.getHomes().values());
        for (int i = 0; i < homes.size(); i++) {
            home = homes.get(i);
            if (home.hasConflict()) {
                SysLog.show(TAG, "WARNING: PRESENCE CONFLICT. PRESENCE WILL NOT BE UPDATED");
            } else {
                SysLog.show(TAG, "PRESENCE STATUS FOR HOME " + home.getId() + " WAS NOT ON CONFLICT. NOTHING TO DO HERE");
            }
        }
        userManager.updateInfo();
    }

    /**
     * While the client is disconnected the account is queued and a connection is started, and
     * onConnected replays the call. Once connected, the call removes the first queued copy of the
     * account and uses getUpdatedUser rather than getUser.
     */
    public void doManualGeolocation(String accountName) {
        if (!googleApiManager.isConnected()) {
            pendingManualGeolocationAccounts.push(accountName);
            googleApiManager.connect();
            SysLog.show(TAG, "MANUAL GEOLOCATION WAITING FOR GOOGLE API TO CONNECT");
            return;
        }
        pendingManualGeolocationAccounts.remove(accountName);
        SysLog.show(TAG, "PERFORMING MANUAL GEOLOCATION");
        User user = userManager.getUpdatedUser(accountName);
        if (user == null) {
            SysLog.show(TAG, "NULL USER FOR ACCOUNT " + accountName);
            return;
        }
        SysLog.show(TAG, "GOT USER");
        // Null when the fused provider has no cached fix, which sends the flow to
        // useGeofencePresence.
        Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(getGoogleApiClient());
        if (lastLocation == null) {
            SysLog.show(TAG, "GOT NULL LOCATION");
            useGeofencePresence(user);
            return;
        }
        SysLog.show(TAG, "GOT LOCATION");

        doManualGeolocationForLocation(lastLocation, user);
    }


    /**
     * For each home, present means the fix lies within the home's radius of its coordinates.
     * Example: with radius 100 and a distance of 80, presence is true; if the stored presence was
     * false, a row update for that home id writes true. A disagreement with geofence presence is
     * only logged. updateInfo runs after the loop even when nothing changed.
     */
    public void doManualGeolocationForLocation(Location location, User user) {
        SysLog.show(TAG, "ON MANUAL GEOLOCATION FOR LOCATION");
        SysLog.show(TAG, "GOT LOCATION: " + location.toString());
        Home home;
        boolean presence;
        Location geofenceLocation;
        float radius;
        LinkedList<Home> homes = new LinkedList<>(user.getHomes().values());
        for (int i = 0; i < homes.size(); i++) {
            home = homes.get(i);
            // The provider string only labels this point for distanceTo.
            geofenceLocation = new Location("Valvivo");
            geofenceLocation.setLongitude(home.getLongitude());
            geofenceLocation.setLatitude(home.getLatitude());
            radius = home.getRadius();
            // distanceTo returns metres, so the home radius is treated as metres here.
            presence = Math.abs(location.distanceTo(geofenceLocation)) <= radius;
            SysLog.show(TAG, "GOT MANUAL PRESENCE: " + presence);
            if (presence != home.getGeofencePresence()) {
                SysLog.show(TAG, "PRESENCE CONFLICT");
            }
            if (presence != home.getPresence()) {
                SysLog.show(TAG, "SETTING PRESENCE = " + presence);
                if (presence == home.getGeofencePresence()) {
                    SysLog.show(TAG, "NO LONGER ON CONFLICT");
                }
                ContentValues contentValues = new ContentValues();
                contentValues.put("presence", presence);
                // Limits the update to this home's row, with the id in single quotes.
                String whereClause = "id='" + home.getId() +"'";
                userManager.updatePresenceInfo(contentValues, whereClause, null);
            }
        }
        userManager.updateInfo();
    }

    public void updateHomeLocation(Home home) {
        // Before onReady the moved home is only stored; onReady builds its geofence then.
        if (geofenceManager != null) {
            geofenceManager.updateGeofence(home.getGeofence());
        }
    }

    /**
     * Static so that callbacks can reach it. It checks location settings only when an activity is
     * set, builds a new GeofenceManager from the current user geofences on each call, registers
     * them, and starts synchronization for every user with at least one home.
     */
    public static void onReady() {
        SysLog.show(TAG, "ON READY");
        if (activity != null) {
            checkSettings();
        }
        geofenceManager = new GeofenceManager(activity, context, GoogleApiManager.getClient(), userManager.getGeofences());
        geofenceManager.setResultCallback(resultCallback);
        geofenceManager.registerGeofences();
        LinkedList<User> users = userManager.getUsers();
        LinkedList<String> accountsToSync = new LinkedList<>();
        User user;
        for (int i = 0; i < users.size(); i++) {
            user = users.get(i);
            String accountName = user.getAccountName();
            if (user.getHomes().size() > 0) {
                SysLog.show(TAG, "ADDING USER TO SYNC " + accountName);
                // push prepends, so the list comes out reversed: users A then B, both with homes,
                // give B, A.
                accountsToSync.push(accountName);
            } else {
                SysLog.show(TAG, "IGNORING USER WITHOUT HOMES " + accountName);
            }
        }
        synchronizationManager.start(accountsToSync);
    }

    /**
     * The account must be stored before the checks, because they can lead straight to updates
     * arriving for it.
     */
    public void start(String accountName) {
        currentAccountName = accountName;
        checkBackgroundPermissions();
    }

    /**
     * Does nothing without homes. A disconnected client is connected with readyOnConnect set, so
     * that onConnected requests updates and runs onReady; a connected client has updates requested
     * and onReady run here directly.
     */
    private void startGeolocation() {
        SysLog.show(TAG, "ON START");
        if (userManager.getHomeCount() == 0) {
            SysLog.show(TAG, "Not any home to track");
            return;
        }
        if (!googleApiManager.isConnected()) {
            readyOnConnect = true;
            googleApiManager.connect();
        } else {
            // stop() removed the location updates, so they are asked for again.
            LocationServices.FusedLocationApi.requestLocationUpdates(getGoogleApiClient(), new LocationRequest(), locationCallback, Looper.getMainLooper());
            onReady();
        }
    }

    /**
     * Removes geofences and location updates, then stops synchronization with a null list.
     */
    public void stop() {
        disconnect();
        synchronizationManager.stop(null);
    }

    /**
     * Leaves the client connection as it is; only geofences and the update subscription are
     * removed.
     */
    public void disconnect() {
        if (geofenceManager != null) {
            geofenceManager.removeGeofences();
        }
        // Removing updates needs a connected client, hence the check.
        if (googleApiManager.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(getGoogleApiClient(), locationCallback);
        }
    }

    public GoogleApiClient getGoogleApiClient() {
        return GoogleApiManager.getClient();
    }

    /**
     * Updates are requested first. With an empty queue, onReady runs at once. Otherwise each
     * queued account is replayed, and onReady follows only when start triggered this connection.
     * Example: doManualGeolocation("a") while disconnected queues a; on connect, a is geolocated
     * and onReady is skipped unless readyOnConnect was set.
     */
    public void onConnected(Bundle connectionHint) {
        SysLog.show(TAG, "GOOGLE API CONNECTION OK");
        SysLog.show(TAG, "REQUESTING LOCATION UPDATES");
        LocationServices.FusedLocationApi.requestLocationUpdates(getGoogleApiClient(), new LocationRequest(), locationCallback, Looper.getMainLooper());
        if (pendingManualGeolocationAccounts.size() == 0) {
            onReady();
            return;
        }
        // Iterate over a copy: doManualGeolocation removes handled accounts from the pending list
        for (String accountName : new LinkedList<>(pendingManualGeolocationAccounts)) {
            doManualGeolocation(accountName);
        }
        if (readyOnConnect) {
            onReady();
        }
    }

    /**
     * Only logged; nothing here reconnects.
     */
    public void onConnectionSuspended(int i) {
        SysLog.show(TAG, "GOOGLE API CONNECTION SUSPENDED");
    }

    public void onConnectionFailed(ConnectionResult connectionResult) {
        SysLog.show(TAG, "GOOGLE API CONNECTION FAILED");
    }

    /**
     * Receives the results that GeofenceManager reports through resultCallback and only logs them.
     */
    public void onResult(Result result) {
        SysLog.show(TAG, "RESULT STAUS " + result.getStatus());
        SysLog.show(TAG, "ON RESULT " + result.toString());
    }

    /**
     * Adds both a high-accuracy and a low-power request, so the check reports on settings that can
     * serve both. The answer arrives asynchronously in checkSettingsResult.
     */
    private static void checkSettings() {
        // Check if location services are available
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationRequest locationRequest2 = new LocationRequest();
        locationRequest2.setPriority(LocationRequest.PRIORITY_LOW_POWER);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
                .addLocationRequest(locationRequest2);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(GoogleApiManager.getClient(), builder.build());
        result.setResultCallback(checkSettingsResult);
    }
}
