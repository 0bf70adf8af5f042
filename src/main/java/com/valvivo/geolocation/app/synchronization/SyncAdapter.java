/*
 * Runs the periodic background sync for one account when the Android sync framework calls
 * onPerformSync. Each run first records its time and flags a sync error if the previous run was 2
 * h or more ago while a network is up. It then stops unless homes exist, the account maps to a
 * stored user and location permission and settings are on. Otherwise synchronize pushes presence
 * every run, refreshes homes every 15 minutes and geolocates on conflict or every 30 minutes. Both
 * API calls share a retry that refreshes the token once on an unauthorized response.
 */
package com.valvivo.geolocation.app.synchronization;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.valvivo.geolocation.app.MainManager;
import com.valvivo.geolocation.app.api.Api;
import com.valvivo.geolocation.app.geolocation.GeolocationManager;
import com.valvivo.geolocation.app.lib.SysLog;
import com.valvivo.geolocation.app.lib.UnauthorizedException;
import com.valvivo.geolocation.app.model.GeoData;
import com.valvivo.geolocation.app.model.HomeData;
import com.valvivo.geolocation.app.model.User;
import com.valvivo.geolocation.app.model.UserManager;
import com.valvivo.geolocation.app.notification.NotificationManager;
import com.valvivo.geolocation.app.persistence.PreferenceManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * This class handles the periodic synchronization performed by the system.
 * All the background routines and data synchronization tasks are managed in this class.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

    private static final String TAG = "TestSyncAdapter";
    private AccountManager accountManager;
    private PreferenceManager preferenceManager;
    private MainManager mainManager;
    private GeolocationManager geolocationManager;
    private UserManager userManager;
    private SynchronizationManager synchronizationManager;
    private NotificationManager notificationManager;
    private User user;
    private Api api;
    private Context context;

    /**
     * Counts the first try plus one retry after a token refresh, because tries starts at 1 and a
     * retry happens only while tries is below 2.
     */
    private static final int SYNC_TRIES = 2;
    //30 min
    private static final long manualGeolocationDelay = 1 * 60 * 30 * 1000;
    //15min
    private static final long homeSyncDelay = 1 * 60 * 15 * 1000;
    //2h
    private static final long SYNC_ERR_DELAY = 2 * 60 * 60 * 1000;


    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        init(context);
    }

    public SyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        init(context);
    }

    /**
     * Called from both constructors, so every manager is set before the framework calls
     * onPerformSync.
     */
    public void init(Context context) {
        accountManager = AccountManager.get(context);
        preferenceManager = PreferenceManager.getInstance(context);
        mainManager = MainManager.getInstance(context);
        userManager = UserManager.getInstance(context);
        synchronizationManager = SynchronizationManager.getInstance(context);
        geolocationManager = GeolocationManager.getInstance(null, context);
        api = Api.getInstance(context);
        notificationManager = NotificationManager.getInstance(context);
        this.context = context;
    }

    /**
     * Checks if the last synchronization was too long ago, indicating an error on the account synchronization process,
     * that needs to be recovered.
     */
    private void checkSyncError(long newExec, long lastExec) {
        boolean syncErr = false;
        SysLog.show(TAG, "SYNC GOT LAST EXEC TIMESTAMP: " + lastExec);
        SysLog.show(TAG, "SYNC GOT CURRENT TIMESTAMP: " + newExec);
        SysLog.show(TAG, "SYNC GOT SYNC ERR DELAY: " + SYNC_ERR_DELAY);

        // A lastExec of 0 means no run is recorded, so nothing is checked. The gap must reach
        // 7,200,000 ms: lastExec 1,000,000 and newExec 8,200,000 qualify. With a shorter gap the
        // stored flag keeps its previous value.
        if ((lastExec != 0) && ((newExec - lastExec) >= SYNC_ERR_DELAY)) {
            // Internet connection
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
            // With no active network, false is stored even after a long gap, so only a gap while
            // connected counts as an error.
            syncErr = isConnected;
            SysLog.show(TAG, "SYNC GOT SYNC ERR: " + syncErr);
            preferenceManager.setSyncError(syncErr);
        }
    }

    /**
     * Called when a synchronization is about to start. This method controls the execution of the synchronization routines
     */
    @Override
    public void onPerformSync(Account account, Bundle bundle, String authority, ContentProviderClient provider, SyncResult syncResult) {
        SysLog.show(TAG, "ON SYNC TRACKING");
        long lastExec = 0;
        long newExec = System.currentTimeMillis();

        lastExec = preferenceManager.getLastExecution();
        // The stored timestamp must be read and checked before the next line overwrites it, or the
        // gap would always be zero.
        checkSyncError(newExec, lastExec);
        // Recorded even when a check below ends the run, so the error check measures the time
        // between framework calls, not between completed syncs.
        preferenceManager.setLastExecution(newExec);

        // First: check if there are homes, and the account is valid.
        if (userManager.getHomeCount() == 0) {
            SysLog.show(TAG, "No data to synchronize");
            return;
        }

        // Framework accounts map to stored users by name, and an account with no stored user ends
        // the run.
        this.user = userManager.getUser(account.name);
        if (this.user == null) {
            SysLog.show(TAG, "NULL USER FOR ACCOUNT " + account.name);
            return;
        }

        // The run stops only when both fine and coarse location are denied; either one granted is
        // enough to continue.
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            SysLog.show(TAG, "PERMISSIONS NOT GRANTED");
            notificationManager.showLocationPermissionAlert();
            return;
        }

        if (!preferenceManager.getLocationStatus()) {
            SysLog.show(TAG, "LOCATION SETTINGS DISABLED");
            notificationManager.showLocationAlert();
            return;
        }
        synchronize();
    }


    /**
     * This method triggers the main synchronization process.
     * Time of the process is compared in here against the defined synchronization frequencies.
     */
    private void synchronize() {

        long currentTime = System.currentTimeMillis();
        long lastSync = user.getLastHomeSyncTimestamp();
        long lastManualGeolocation = user.getLastManualGeolocation();

        //inform the server about the premises' availability on every synchronization.
        LinkedHashMap<String, Boolean> presence = userManager.getPresenceInfo(user.getAccountName());
        // Presence is sent on every run, before the time-gated steps.
        syncPresenceStatus(presence, 1);

        //Home info update every 15 minutes
        if ((currentTime - lastSync) >= homeSyncDelay) {
            SysLog.show(TAG, "UPDATING_HOME_INFO");
            syncHomeData(1);
            // Set on the cached user and persisted through UserManager, even when syncHomeData
            // ended on a caught error, so a failed refresh waits another 15 minutes.
            user.setLastHomeSyncTimestamp(currentTime);
            userManager.setLastHomeSyncTimestamp(this.user.getAccountName(), currentTime);
        }
        //Geolocation update if there are conflicts
        boolean hasConflict = user.hasConflict();

        //Geolocation update each half an hour
        if (hasConflict || ((currentTime - lastManualGeolocation) >= manualGeolocationDelay)) {
            if (hasConflict) {
                SysLog.show(TAG, "MANUAL GEOLOCATION DUE TO CONFLICT");
            } else {
                SysLog.show(TAG, "PERIODIC MANUAL GEOLOCATION");
            }

            geolocationManager.doManualGeolocation(this.user.getAccountName());
            // Only the persisted timestamp is updated here; the home sync also sets its timestamp
            // on the cached user.
            userManager.setLastManualGeolocationTimestamp(this.user.getAccountName(), currentTime);
        }

        //always update info to save closest home changes
        userManager.updateInfo();
    }

    /**
     * Method that requests a new token for the current account and saves it in the database.
     */
    private void getNewToken() {

        // Trades the refresh token for a new access token and stores it on the cached user and
        // through UserManager, so the retry that follows reads it from user.getToken().
        String refToken = user.getRefreshToken();
        String newToken = api.getNewToken(refToken);
        user.setToken(newToken);
        userManager.updateToken(user.getAccountName(), newToken);
    }


    /**
     * Method used to update the home data from the current account.
     */
    private void syncHomeData(int tries) {
        try {
            String token = user.getToken();
            LinkedList<String> homeList = api.getHomeList(token);
            GeoData geoData;
            ArrayList<HomeData> newHomeData = new ArrayList<HomeData>();
            SysLog.show(TAG, "HOME_DATA_LIST_SIZE: " + homeList.size());
            for (int i = 0; i < homeList.size(); i++) {
                String id = homeList.get(i);
                SysLog.show(TAG, "NEW_HOME_ID: " + id);
                geoData = api.getGeoData(token, id);
                // A zero radius from the server falls back to the radius stored locally for this
                // home; if that is also 0, the home is marked invalid.
                if (geoData.radius == 0) {
                    SysLog.show(TAG, "RADIUS = 0");
                    geoData.radius = userManager.getRadiusFor(user.getAccountName(), id);
                    SysLog.show(TAG, "GOT RADIUS: " + geoData.radius);
                    // The server's valid flag is kept, so a home it marked invalid stays invalid
                    // even when a local radius is found.
                    geoData.valid = geoData.valid && geoData.radius != 0;
                    SysLog.show(TAG, "VALID: " + geoData.valid);
                }
                // Invalid homes are left out of the list passed to updateHomeInfo.
                if (geoData.valid) {
                    SysLog.show(TAG, "RADIUS != 0");
                    HomeData homeData = new HomeData(id, geoData.longitude, geoData.latitude,
                            geoData.radius);
                    newHomeData.add(homeData);
                } else {
                    SysLog.show(TAG, "NO_GEO_DATA, skipping");
                }
            }
            // Reached only if geo data for every home was fetched without an exception. An
            // exception partway skips this call and drops the homes already collected.
            mainManager.updateHomeInfo(user.getAccountName(), newHomeData);
        } catch (UnauthorizedException e) {
            SysLog.show(TAG, "UNAUTHORIZED EXCEPTION");
            // The first call, with tries 1, refreshes the token and retries with 2. A second
            // rejection stops there, because 2 < 2 is false.
            if (tries < SYNC_TRIES) {
                getNewToken();
                syncHomeData(tries + 1);
            }
        } catch (IOException e) {
            // Network errors are only logged, with no retry.
            SysLog.show(TAG, "SYNC HOME DATA IO EXCEPTION: " + e);
        }
    }


    /**
     * Method used to sync the availability of the current account.
     */
    private void syncPresenceStatus(LinkedHashMap<String, Boolean> presence, int tries) {
        SysLog.show(TAG, "SYNC PRESENCE STATUS");
        try {
            String token = user.getToken();
            String uuid = preferenceManager.getAppID();
            SysLog.show(TAG, "PRESENCE SIZE: " + presence.values().size());
            // Sends the whole presence map together with the app ID, with the same single
            // token-refresh retry as syncHomeData.
            api.setUserPresence(token, presence, uuid);
        } catch (UnauthorizedException e) {
            SysLog.show(TAG, "UNAUTHORIZED EXCEPTION");
            if (tries < SYNC_TRIES) {
                getNewToken();
                syncPresenceStatus(presence, tries + 1);
            }
        }
    }



}
