/*
 * Robolectric tests of the geolocation Cordova plugin, run through the host against a local cloud
 * API server that each test seeds with account ana and one group g1 at the test coordinates,
 * radius 100. Helpers build on each other: configAndHomes stores config and the one home,
 * startTracking also grants location and starts, fixAt simulates a GPS fix north of the home, and
 * sync binds SyncService as the sync manager would. Results are read from UserManager,
 * PreferenceManager, the account's periodic syncs, posted notifications and the requests the
 * server received.
 */
package com.valvivo.geolocation.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.robolectric.RuntimeEnvironment;

import com.valvivo.geolocation.app.geolocation.GeolocationManager;
import com.valvivo.geolocation.app.model.Home;
import com.valvivo.geolocation.app.model.UserManager;
import com.valvivo.geolocation.app.persistence.PreferenceManager;
import com.valvivo.geolocation.app.synchronization.SyncService;

import net.garrerel.tevolve.app.CordovaHost;
import net.garrerel.tevolve.app.HostTest;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import stubs.CloudApiServer;

public class GeoTrackerPluginTest extends HostTest {
    private static final String AUTHORITY = "net.garrerel.tevolve.app";
    /**
     * The account type is the authority plus ".account"; syncing() looks up periodic syncs of this
     * account under AUTHORITY.
     */
    private static final Account ANA = new Account("ana", AUTHORITY + ".account");
    private static final double LATITUDE = 41.3851;
    private static final double LONGITUDE = 2.1734;
    /**
     * One home whose ID, position and radius match group g1 on the server, so a sync finds nothing
     * changed unless a test calls setGeoData.
     */
    private static final String HOME = "[{\"ID\":\"g1\",\"LONGITUDE\":" + LONGITUDE + ",\"LATITUDE\":" + LATITUDE + ",\"RADIUS\":100}]";

    private Application app;
    private CloudApiServer cloud;

    @Before
    public void startCloud() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fresh server for every test, stopped in stopCloud, so requests from one test never
        // show up in another's received list.
        cloud = new CloudApiServer(0, new JSONObject("{\"client_auth\":\"Y2xpZW50OnNlY3JldA==\",\"accounts\":{\"ana\":"
                + "{\"token\":\"t-ana\",\"refresh_token\":\"r-ana\",\"groups\":{\"g1\":{\"outdoor_range\":100,"
                + "\"longitude\":" + LONGITUDE + ",\"latitude\":" + LATITUDE + "}}}}}"));
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    private PluginResult run(String action, String args) throws Exception {
        return host.execute("geoTrackerPlugin", action, args).await(10000);
    }

    private void configAndHomes() throws Exception {
        configAndHomes("app-1");
    }

    private void configAndHomes(String appId) throws Exception {
        // config takes a one-element array holding an object; with every key given it answers OK.
        assertEquals(PluginResult.Status.OK.ordinal(), run("config", "[{\"host\":\"" + cloud.url() + "\",\"account_name\":\"ana\","
                + "\"token\":\"t-ana\",\"refresh_token\":\"r-ana\",\"client_auth\":\"Y2xpZW50OnNlY3JldA==\",\"app_id\":\"" + appId + "\"}]").getStatus());
        // The outer brackets wrap HOME, giving [[{...}]]: the homes array is the single argument.
        assertEquals(PluginResult.Status.OK.ordinal(), run("setHomes", "[" + HOME + "]").getStatus());
    }

    private void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    private void startTracking() throws Exception {
        grantLocation();
        configAndHomes();
        // The 300 idle lets work that start posts to the main looper run before assertions.
        assertEquals(PluginResult.Status.OK.ordinal(), run("start", "[]").getStatus());
        CordovaHost.idle(300);
    }

    private void fixAt(double metresNorth) throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // About 111320 metres per degree of latitude: 2000 m north adds about 0.01797 degrees and
        // 120 m about 0.00108. Longitude stays fixed, so the distance to the home is about
        // metresNorth.
        location.setLatitude(LATITUDE + metresNorth / 111320.0);
        location.setLongitude(LONGITUDE);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        CordovaHost.idle(200);
    }

    private Home home() {
        return UserManager.getInstance(app).getUpdatedUser("ana").getHomeByID("g1");
    }

    private boolean syncing() {
        // Tracking counts as on whenever ana has at least one periodic sync.
        return !ContentResolver.getPeriodicSyncs(ANA, AUTHORITY).isEmpty();
    }

    private List<Notification> notifications() {
        return shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private List<String> notificationTitles() {
        return notifications().stream().map(n -> n.extras.getString(Notification.EXTRA_TITLE)).collect(Collectors.toList());
    }

    private List<String> cloudPaths() {
        // Request paths in the order the server received them.
        return cloud.received().stream().map(r -> r.path).collect(Collectors.toList());
    }

    /** The sync manager's part: it binds SyncService and starts a sync of the account. */
    private void sync() throws Exception {
        SyncService service = Robolectric.setupService(SyncService.class);
        // Binds with the SyncAdapter action and wraps the binder as an ISyncAdapter proxy, as the
        // sync manager does.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.onBind(new Intent("android.content.SyncAdapter")));
        CountDownLatch finished = new CountDownLatch(1);
        // startSync is issued from the system uid, matching a call from the sync manager.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // onFinished releases the latch; heartbeats are ignored.
        adapter.startSync(new ISyncContext.Stub() {
            public void sendHeartbeat() {
            }

            public void onFinished(SyncResult result) {
                finished.countDown();
            }
        }, AUTHORITY, ANA, new Bundle());
        // The main looper waits until the sync ends: Robolectric keeps periodic syncs in a list that
        // is not thread-safe, and onReady adds them from the sync thread and the main looper alike.
        assertTrue(finished.await(20, TimeUnit.SECONDS));
        CordovaHost.idle(200);
    }

    @Test
    public void configStoresTheAccountAndRefusesAMissingKey() throws Exception {
        // Without token, refresh_token, client_auth and app_id, config answers ERROR with message
        // "JSON Exception".
        PluginResult missing = run("config", "[{\"host\":\"" + cloud.url() + "\",\"account_name\":\"ana\"}]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), missing.getStatus());
        assertEquals("JSON Exception", missing.getStrMessage());
        configAndHomes();
        assertEquals("t-ana", UserManager.getInstance(app).getUser("ana").getToken());
        assertEquals(cloud.url(), PreferenceManager.getInstance(app).getHost());
    }

    @Test
    public void setHomesSkipsAnEntryMissingAKey() throws Exception {
        configAndHomes();
        // HOME without its brackets plus g2, which lacks RADIUS, and g3, which is complete. Only
        // g1 and g3 survive, in that order.
        run("setHomes", "[[" + HOME.substring(1, HOME.length() - 1)
                + ",{\"ID\":\"g2\",\"LONGITUDE\":2.0,\"LATITUDE\":41.0},{\"ID\":\"g3\",\"LONGITUDE\":2.0,\"LATITUDE\":41.0,\"RADIUS\":50}]]");
        assertEquals("[g1, g3]", UserManager.getInstance(app).getUpdatedUser("ana").getHomes().keySet().toString());
    }

    @Test
    public void startTracksLocationRegistersGeofencesAndSyncsTheAccount() throws Exception {
        startTracking();
        // Exactly one account of the sync type exists after start.
        assertTrue(AccountManager.get(app).getAccountsByType(ANA.type).length == 1);
        assertTrue(syncing());
        assertEquals(1, ContentResolver.getIsSyncable(ANA, AUTHORITY));
        // 2000 m north is far outside the 100 m radius, so both presence flags turn false.
        fixAt(2000);
        assertFalse(home().getPresence());
        assertFalse(home().getGeofencePresence());
    }

    @Test
    public void startAsksForLocationPermissionAndRefusesWithoutHomes() throws Exception {
        configAndHomes();
        run("start", "[]");
        // Without a grant, start's first requested permission is coarse location.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
        grantLocation();
        // After an empty home list, start with permission granted sets up no periodic sync.
        run("setHomes", "[[]]");
        run("start", "[]");
        CordovaHost.idle(300);
        assertFalse(syncing());
    }

    @Test
    public void stopEndsGeofencesAndSyncAndResumeNoLongerRestarts() throws Exception {
        startTracking();
        assertEquals(PluginResult.Status.OK.ordinal(), run("stop", "[]").getStatus());
        assertFalse(syncing());
        assertFalse(PreferenceManager.getInstance(app).getGeoTrackingFlag());
        // With geoTrackingFlag false after stop, a resume does not restart tracking.
        host.resume();
        CordovaHost.idle(300);
        assertFalse(syncing());
    }

    @Test
    public void stopEndsLocationUpdatesAndANewStartAsksForThemAgain() throws Exception {
        startTracking();
        fixAt(2000);
        run("stop", "[]");
        // After stop, a fix at the home leaves presence false from the 2000 m fix; only a new
        // setHomes and start bring updates back.
        fixAt(0);
        assertFalse(home().getPresence());
        run("setHomes", "[" + HOME + "]");
        run("start", "[]");
        CordovaHost.idle(300);
        fixAt(0);
        assertTrue(home().getPresence());
    }

    @Test
    public void aSyncAfterStopLeavesTrackingOff() throws Exception {
        startTracking();
        run("stop", "[]");
        // A sync run after stop must not set up the periodic sync again.
        sync();
        assertFalse(syncing());
    }

    @Test
    public void startStillGetsReadyWhenAManualGeolocationWaitsForTheSameConnection() throws Exception {
        grantLocation();
        configAndHomes();
        MainManager.getInstance(app).init();
        // The manual geolocation and start's setup share one Play services connection; the sync
        // still gets scheduled.
        GeolocationManager.getInstance(null, app).doManualGeolocation("ana");
        CordovaHost.idle(300);
        assertTrue(syncing());
    }

    @Test
    public void resumeRestartsTracking() throws Exception {
        grantLocation();
        configAndHomes();
        assertFalse(syncing());
        // Config and permission are enough for resume to start tracking without a start call.
        host.resume();
        CordovaHost.idle(300);
        assertTrue(syncing());
    }

    @Test
    public void geofenceTransitionBroadcastsAndStoresPresence() throws Exception {
        startTracking();
        List<String> states = new ArrayList<>();
        // Collects the extra keyed by home id from each local GeoTrackUpdate broadcast: leaving
        // gives OUTSIDE, and returning gives INSIDE.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("g1"));
            }
        }, new IntentFilter("GeoTrackUpdate"));
        fixAt(2000);
        fixAt(0);
        assertEquals("[OUTSIDE, INSIDE]", states.toString());
        assertTrue(home().getGeofencePresence());
    }

    @Test
    public void locationFixSetsPresenceByDistanceToTheRadius() throws Exception {
        startTracking();
        // 120 m is beyond the 100 m radius, so ana is absent; 80 m is inside, so present.
        fixAt(120);
        assertFalse(home().getPresence());
        fixAt(80);
        assertTrue(home().getPresence());
    }

    @Test
    public void syncSendsPresenceAndMovesAHomeWhosePositionChanged() throws Exception {
        startTracking();
        // Moves g1 to latitude 41.4 and radius 150 on the server. The sync must post presence true
        // with life 60 and the app id, then store the new position.
        cloud.setGeoData("ana", "g1", 2.2, 41.4, 150);
        sync();
        CloudApiServer.Received presence = cloud.received().stream()
                .filter(r -> r.path.equals("/api/v2/groups/g1/user_presence")).findFirst().get();
        assertEquals("{\"presence\":true,\"life\":60,\"app_id\":\"app-1\"}", presence.body.toString());
        assertEquals(41.4, home().getLatitude(), 1e-9);
        assertEquals(150, home().getRadius(), 1e-6);
    }

    @Test
    public void syncSendsPresenceWithANonAsciiAppId() throws Exception {
        grantLocation();
        // A non-ASCII app id must reach the server body unchanged.
        configAndHomes("aplicación");
        sync();
        assertEquals("aplicación", cloud.received().stream()
                .filter(r -> r.path.endsWith("user_presence")).findFirst().get().body.getString("app_id"));
    }

    @Test
    public void syncBeforeTrackingStartsStoresAMovedHomeAndFinishesItsRun() throws Exception {
        grantLocation();
        configAndHomes();
        cloud.setGeoData("ana", "g1", 2.2, 41.4, 150);
        sync();
        assertEquals(41.4, home().getLatitude(), 1e-9);
        // The second sync stores nothing new and does not fetch geo_data again.
        sync();
        assertEquals(1, cloudPaths().stream().filter(p -> p.endsWith("geo_data")).count());
    }

    @Test
    public void syncFetchesHomesOnlyOnThe15MinuteGate() throws Exception {
        startTracking();
        sync();
        sync();
        // Two syncs in a row post presence twice but fetch the home list once.
        assertEquals(2, cloudPaths().stream().filter(p -> p.endsWith("user_presence")).count());
        assertEquals(1, cloudPaths().stream().filter(p -> p.endsWith("geo_data")).count());
    }

    @Test
    public void syncRefreshesAnExpiredTokenOnceAndRetries() throws Exception {
        startTracking();
        // Once t-ana is refused, the sync must obtain a new token and still reach both the
        // presence and geo_data endpoints.
        cloud.expire("t-ana");
        sync();
        String token = UserManager.getInstance(app).getUpdatedUser("ana").getToken();
        assertNotEquals("t-ana", token);
        assertTrue(cloudPaths().contains("/api/v2/groups/g1/user_presence"));
        assertTrue(cloudPaths().contains("/api/v2/groups/g1/geo_data"));
    }

    @Test
    public void syncShowsThePermissionOrLocationAlertWhereItsChecksSay() throws Exception {
        startTracking();
        // Without location permission the sync posts one alert titled Warning that opens the app's
        // details settings.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        sync();
        assertEquals("[Warning]", notificationTitles().toString());
        Notification alert = notifications().get(0);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(alert.contentIntent).getSavedIntent().getAction());
        grantLocation();
        // With permission back but location status off, the Location is off alert follows; neither
        // sync sends anything to the server.
        PreferenceManager.getInstance(app).setLocationStatus(false);
        sync();
        assertTrue(notificationTitles().contains("Location is off"));
        assertTrue(cloud.received().isEmpty());
    }

    @Test
    public void bootMarksHomesPresentAndStartsSync() throws Exception {
        startTracking();
        fixAt(2000);
        run("stop", "[]");
        assertFalse(home().getPresence());
        // After stop left ana absent, boot completion marks the home present and schedules the
        // sync again.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        CordovaHost.idle(300);
        assertTrue(home().getPresence());
        assertTrue(syncing());
    }

    @Test
    public void locationSwitchedOffAlertsAndSwitchedOnTracks() throws Exception {
        grantLocation();
        configAndHomes();
        // Location switched off, plus the providers-changed broadcast, must post only the Location
        // is off alert and schedule no sync; switching it on again starts the sync.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        CordovaHost.idle(300);
        assertEquals("[Location is off]", notificationTitles().toString());
        assertFalse(syncing());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        CordovaHost.idle(300);
        assertTrue(syncing());
    }

    @Test
    public void aSyncGapShowsTheSyncAlertAndReportsAFailureOnStart() throws Exception {
        startTracking();
        // 3 * 60 * 60 * 1000 = 10800000 ms, a last run three hours ago. This sync must record a
        // sync error, and the next start shows the sync alert and posts a failure report carrying
        // app-1.
        PreferenceManager.getInstance(app).setLastExecution(System.currentTimeMillis() - 3 * 60 * 60 * 1000);
        sync();
        assertTrue(PreferenceManager.getInstance(app).getSyncError());
        run("start", "[]");
        CordovaHost.idle(1000);
        assertTrue(notificationTitles().contains("Presence sync stopped"));
        CloudApiServer.Received report = cloud.received().stream()
                .filter(r -> r.path.equals("/api/v2/geolocation/failure_report")).findFirst().orElse(null);
        assertNotNull(report);
        assertEquals("app-1", report.body.getString("app_id"));
    }
}
