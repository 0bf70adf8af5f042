/*
 * Drives the provisioning plugin "valvivoEspTouchPlugin" through a CordovaHost, setting Wi-Fi,
 * location and permission state with Robolectric shadows and checking the plugin's answers, its
 * local database and the datagrams that reach a local EspDeviceServer. Before each test the server
 * starts and the system properties esptouch.target and esptouch.timeout point every EspTouch run
 * at it with a 1500 ms limit. After each test the server is stopped and the properties are
 * cleared. A send's outcome shows only in the ESPTouchManager log, so send tests idle the main
 * looper in short steps until the expected message appears.
 */
package com.valvivo.provisioning.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.valvivo.provisioning.app.persistence.ESPDBManager;

import net.garrerel.tevolve.app.CordovaHost;
import net.garrerel.tevolve.app.HostTest;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

import stubs.EspDeviceServer;

public class EspTouchPluginTest extends HostTest {
    /**
     * Log tag under which ESPTouchManager writes its outcome messages; touchLogged reads only this
     * tag.
     */
    private static final String TOUCH_LOG = "Valvivo-ESP-touch-plugin[ESPTouchManager]";

    private Application app;
    private WifiManager wifi;
    private EspDeviceServer device;

    @Before
    public void startDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        device = new EspDeviceServer(0, "18fe34a1b2c3");
        // Built from the server's own port() so the datagrams of a send run go to this server and
        // not to the default target.
        System.setProperty("esptouch.target", "127.0.0.1:" + device.port());
        // A 1500 ms run ends well inside the polling loops below: 300 passes of idle(10) take at
        // least 3 s, because each pass sleeps 10 ms.
        System.setProperty("esptouch.timeout", "1500");
        // Lets work that the host's plugins posted to the main looper while they were set up run
        // before the test starts.
        CordovaHost.idle(100);
    }

    @After
    public void stopDevice() {
        device.stop();
        // Cleared so that a later test, including one of another class in the same JVM, does not
        // send to this server's closed port.
        System.clearProperty("esptouch.target");
        System.clearProperty("esptouch.timeout");
    }

    private PluginResult run(String action, String args) throws Exception {
        // Waits up to 5 s with the main looper running. It returns null when no answer came, so a
        // caller's getStatus or getMessage would then throw.
        return host.execute("valvivoEspTouchPlugin", action, args).await(5000);
    }

    /**
     * Takes SSID and level pairs, with the level as a decimal string. An odd count drops the last
     * item: three arguments give 3 / 2 = 1 scan result.
     */
    private CordovaHost.Callback scanWith(String... networks) {
        ScanResult[] results = new ScanResult[networks.length / 2];
        for (int i = 0; i < results.length; i++) {
            results[i] = new ScanResult();
            results[i].SSID = networks[2 * i];
            results[i].level = Integer.parseInt(networks[2 * i + 1]);
        }
        shadowOf(wifi).setScanResults(Arrays.asList(results));
        // The callback is returned unanswered because the list answer waits on the permission and
        // location steps that each test drives itself.
        return host.execute("valvivoEspTouchPlugin", "getWifiNetworkList", "[]");
    }

    private boolean touchLogged(String message) {
        // Needs the whole message to match exactly; a message that only contains the text does not
        // count.
        return ShadowLog.getLogsForTag(TOUCH_LOG).stream().anyMatch(log -> log.msg.equals(message));
    }

    @Test
    public void storedCredentialsComeBackDecryptedAndASecondStoreReplaces() throws Exception {
        run("storeWifiConfig", "[{\"essid\":\"Home\",\"pass\":\"first\"}]");
        run("storeWifiConfig", "[{\"essid\":\"Office\",\"pass\":\"o-pass\"}]");
        run("storeWifiConfig", "[{\"essid\":\"Home\",\"pass\":\"second\"}]");
        // The raw database value must not hold the SSID in readable form, while the plugin's
        // answer below gives it back in plain text.
        assertFalse(ESPDBManager.getInstance(app).getStoredWifiCredentials().toString().contains("Home"));
        JSONObject stored = new JSONObject(run("getStoredWifiCredentials", "[]").getMessage());
        // Three stores with two distinct SSIDs leave two entries, and Home holds the value of the
        // third store, "second".
        assertEquals(2, stored.length());
        assertEquals("second", stored.getString("Home"));
        assertEquals("o-pass", stored.getString("Office"));
    }

    @Test
    public void storeWithoutAPasswordAnswersAnError() throws Exception {
        PluginResult result = run("storeWifiConfig", "[{\"essid\":\"Home\"}]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertTrue(result.getStrMessage().contains("pass"));
    }

    @Test
    public void networkListComesFromTheWifiScanOncePermissionIsGranted() throws Exception {
        // The first SSID carries quotes and the second does not. The expected answer
        // {"Home":-50,"Office":-70} shows the quotes removed and the plain name kept as it was.
        CordovaHost.Callback list = scanWith("\"Home\"", "-50", "Office", "-70");
        // No answer is allowed while the location permission request is still open.
        assertNull(list.await(300));
        host.answerPermissionRequest(true);
        CordovaHost.idle(200);
        // After the grant, the list is answered only once the scan-results broadcast arrives.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        assertEquals("{\"Home\":-50,\"Office\":-70}", list.await(2000).getMessage());
    }

    @Test
    public void networkListBeforePlayServicesConnectAnswersTheError() throws Exception {
        CordovaHost.endProcess();
        host = new CordovaHost();
        // Only 100 ms are allowed, so the answer must come before the newly built host has time to
        // connect.
        PluginResult result = host.execute("valvivoEspTouchPlugin", "getWifiNetworkList", "[]").await(100);
        assertEquals("java.lang.Exception: Google api client not ready", result.getStrMessage());
    }

    @Test
    public void networkListAnswersAnErrorWhenPermissionIsRefused() throws Exception {
        CordovaHost.Callback list = scanWith("Home", "-50");
        // Refusing is only meaningful after checking that the request was for fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
        host.answerPermissionRequest(false);
        assertEquals("Cannot retreive wifi network list without location permissions", list.await(2000).getStrMessage());
    }

    @Test
    public void networkListAsksForLocationAndAnswersAnErrorWhenItStaysOff() throws Exception {
        // Both location permissions are granted up front, so only the disabled-location path is
        // exercised.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        CordovaHost.Callback list = scanWith("Home", "-50");
        assertNull(list.await(300));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(host.activity).getNextStartedActivityForResult().intent.getAction());
        // Request code 1 with RESULT_CANCELED acts as the user leaving location settings without
        // turning location on.
        host.activityResult(1, Activity.RESULT_CANCELED);
        assertEquals("Cannot retreive wifi network list if location is not active", list.await(2000).getStrMessage());
    }

    @Test
    public void currentWifiIsGivenWithoutQuotesAndAnErrorWhenNotConnected() throws Exception {
        // No connection info has been set yet, so the plugin reports that no network is connected.
        assertEquals("java.lang.Exception: Not connected to any network", run("getCurrentWifi", "[]").getStrMessage());
        CordovaHost.phoneOn("Home");
        assertEquals("{\"currentNetwork\":\"Home\"}", run("getCurrentWifi", "[]").getMessage());
    }

    @Test
    public void sendWifiConfigReachesTheDeviceAndLogsTheResult() throws Exception {
        // phoneOn also sets the router BSSID a4:2b:b0:11:22:33, which the device must receive as
        // six raw bytes.
        CordovaHost.phoneOn("Home");
        assertEquals(PluginResult.Status.OK.ordinal(),
                run("sendWifiConfig", "[{\"essid\":\"Home\",\"pass\":\"secret\"}]").getStatus());
        for (int i = 0; i < 300 && !touchLogged("ON ESP TOUCH SUCCESS"); i++) {
            CordovaHost.idle(10);
        }
        assertEquals("Home", device.ssid());
        assertEquals("secret", device.password());
        // Each colon-separated hex pair of the phoneOn BSSID becomes one byte, in the same order.
        assertArrayEquals(new byte[] {(byte) 0xa4, 0x2b, (byte) 0xb0, 0x11, 0x22, 0x33}, device.routerBssid());
        assertTrue(touchLogged("ON ESP TOUCH SUCCESS"));
    }

    @Test
    public void aManagerBuiltFromAContextSendsOnceThePluginAttachesItsActivity() throws Exception {
        // Singletons are dropped first so the manager below is the first instance created, built
        // from the application context with a null second argument.
        CordovaHost.endProcess();
        ESPMainManager.getInstance(app, null);
        host = new CordovaHost();
        CordovaHost.phoneOn("Home");
        // The send has to go through the manager made earlier, once the plugin of the new host has
        // attached its activity.
        run("sendWifiConfig", "[{\"essid\":\"Home\",\"pass\":\"secret\"}]");
        for (int i = 0; i < 300 && !touchLogged("ON ESP TOUCH SUCCESS"); i++) {
            CordovaHost.idle(10);
        }
        assertEquals("Home", device.ssid());
    }

    @Test
    public void sendWifiConfigWithoutAnAnswerLogsTheError() throws Exception {
        // With the server stopped, no answer ever arrives, so the 1500 ms run ends with a failed
        // result.
        device.stop();
        CordovaHost.phoneOn("Home");
        run("sendWifiConfig", "[{\"essid\":\"Home\",\"pass\":\"secret\"}]");
        for (int i = 0; i < 300 && !touchLogged("ON ESP TOUCH ERROR"); i++) {
            CordovaHost.idle(10);
        }
        assertTrue(touchLogged("ON ESP TOUCH ERROR"));
    }

    @Test
    public void cancelWifiConfigInterruptsTheRun() throws Exception {
        // A 30 s limit means the run cannot end on its own while the test is running, so only the
        // cancel can stop it.
        System.setProperty("esptouch.timeout", "30000");
        CordovaHost.phoneOn("Home");
        run("sendWifiConfig", "[{\"essid\":\"Home\",\"pass\":\"secret\"}]");
        // Waits up to about 2 s for the first datagram, so the cancel is sure to hit a run that is
        // already sending.
        for (int i = 0; i < 200 && device.datagrams() == 0; i++) {
            Thread.sleep(10);
        }
        assertEquals(PluginResult.Status.OK.ordinal(), run("cancelWifiConfig", "[]").getStatus());
        CordovaHost.idle(500);
        int sent = device.datagrams();
        CordovaHost.idle(600);
        // The EspTouch run resends every 200 ms, so a run still going over these 600 ms would
        // raise the count by about three.
        assertEquals(sent, device.datagrams());
        assertFalse(touchLogged("ON ESP TOUCH SUCCESS"));
    }

    @Test
    public void anUnsupportedActionAnswersAnError() throws Exception {
        // "reboot" is an action the plugin does not offer; the error message names it.
        PluginResult result = run("reboot", "[]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals("Unsupported method reboot", result.getStrMessage());
    }
}
