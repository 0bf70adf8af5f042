/*
 * Drives "wifiPlugin" through a CordovaHost against a local DeviceApiServer that serves the INFO
 * object and two scanned networks, and against short-lived HttpServer instances that answer badly
 * or not at all. startDevice points the plugin at the server with setAPIPort before any device
 * action. Tests that use another server call setAPIPort again. Device failures come back as the
 * error messages "NOT_CONNECTED" or "INTERNAL". Connection waits are driven with phoneOn,
 * broadcasts and permission answers.
 */
package com.valvivo.wifi.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.sun.net.httpserver.HttpServer;
import com.valvivo.wifi.app.wifi.WifiNetworkManager;

import net.garrerel.tevolve.app.CordovaHost;
import net.garrerel.tevolve.app.HostTest;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.DeviceApiServer;

public class WifiPluginTest extends HostTest {
    /**
     * Served by the device and expected back. Both sides go through JSONObject.toString so key
     * order and spacing do not matter.
     */
    private static final String INFO = "{\"devid\":\"A1B2C3\",\"fw_version\":\"2.4\"}";

    private Application app;
    private DeviceApiServer device;

    @Before
    public void startDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        device = new DeviceApiServer(0, new JSONObject(INFO));
        device.addNetwork("Home", -48);
        device.addNetwork("Neighbour", -80);
        // The port travels as a JSON string inside the argument array.
        run("setAPIPort", "[\"" + device.port() + "\"]");
    }

    @After
    public void stopDevice() {
        device.stop();
    }

    private PluginResult run(String action, String args) throws Exception {
        return host.execute("wifiPlugin", action, args).await(8000);
    }

    /** The plugin clears its device info callback just after answering; the next call waits for that. */
    private void answered() throws InterruptedException {
        // A plain sleep; unlike await it does not run the main looper in the meantime.
        Thread.sleep(300);
    }

    private boolean receiverRegistered() {
        // True when any registered receiver is a WifiNetworkManager instance.
        return shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.getBroadcastReceiver() instanceof WifiNetworkManager);
    }

    @Test
    public void waitForDeviceConnectionAsksForLocationThenAnswersOnTheDeviceNetwork() throws Exception {
        // With the default prefix, "Smartbox_" followed by the awaited id is the device network.
        CordovaHost.phoneOn("Smartbox_A1B2C3");
        CordovaHost.Callback waiting = host.execute("wifiPlugin", "waitForDeviceConnection", "[\"A1B2C3\"]");
        // No answer is allowed while the coarse location request is still pending.
        assertNull(waiting.await(300));
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
        host.answerPermissionRequest(true);
        assertEquals(PluginResult.Status.OK.ordinal(), waiting.await(8000).getStatus());
    }

    @Test
    public void onlyAPrefixUnderscoreIdNetworkCountsAndTheReceiverHearsTheChange() throws Exception {
        // Fine location is granted up front, so no permission prompt holds the wait.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        run("setNetworkPrefix", "[\"Heater\"]");
        // "Heater_A_1" is not prefix + "_" + "A1", so six seconds pass with no answer.
        CordovaHost.phoneOn("Heater_A_1");
        CordovaHost.Callback waiting = host.execute("wifiPlugin", "waitForDeviceConnection", "[\"A1\"]");
        assertNull(waiting.await(6000));
        // The old default prefix no longer matches once the prefix is set to Heater.
        CordovaHost.phoneOn("Smartbox_A1");
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        assertNull(waiting.await(300));
        CordovaHost.phoneOn("Heater_A1");
        // The broadcast is what lets the receiver notice the network change; only "Heater_A1"
        // matches.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        assertEquals(PluginResult.Status.OK.ordinal(), waiting.await(2000).getStatus());
    }

    @Test
    public void waitForDeviceConnectionAnswersNotConnectedAfterItsTimeOut() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        CordovaHost.phoneOn("Home");
        // The plugin's own wait limit must run out within 95 s and answer "NOT_CONNECTED".
        PluginResult result = host.execute("wifiPlugin", "waitForDeviceConnection", "[\"A1\"]").await(95000);
        assertEquals("NOT_CONNECTED", result.getStrMessage());
    }

    @Test
    public void deviceInfoComesFromTheDeviceOrNotConnected() throws Exception {
        assertEquals(new JSONObject(INFO).toString(), run("getDeviceInfo", "[]").getStrMessage());
        answered();
        device.stop();
        // A stopped device turns the same call into "NOT_CONNECTED" rather than "INTERNAL".
        assertEquals("NOT_CONNECTED", run("getDeviceInfo", "[]").getStrMessage());
    }

    @Test
    public void deviceInfoRetriesAWrongResultCodeThenGivesUpAsInternal() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer flaky = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        flaky.createContext("/info", exchange -> {
            // Only the third request ever gets status 200; every other request gets 503.
            boolean ok = requests.incrementAndGet() == 3;
            byte[] body = INFO.getBytes();
            exchange.sendResponseHeaders(ok ? 200 : 503, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        flaky.start();
        try {
            run("setAPIPort", "[\"" + flaky.getAddress().getPort() + "\"]");
            assertEquals(new JSONObject(INFO).toString(), run("getDeviceInfo", "[]").getStrMessage());
            // Requests 1 and 2 got 503 and were retried, and request 3 succeeded.
            assertEquals(3, requests.get());
            answered();
            assertEquals("INTERNAL", host.execute("wifiPlugin", "getDeviceInfo", "[]").await(15000).getStrMessage());
            // The second call sends requests 4 to 14, eleven in all, and gives up with "INTERNAL"
            // because none of them got 200.
            assertEquals(14, requests.get());
        } finally {
            flaky.stop(0);
        }
    }

    @Test
    public void deviceInfoGivesUpAsInternalWhenTheDeviceKeepsTimingOut() throws Exception {
        HttpServer silent = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The handler never sends headers or closes the exchange, so every request waits until the
        // client times out.
        silent.createContext("/info", exchange -> { });
        silent.start();
        try {
            run("setAPIPort", "[\"" + silent.getAddress().getPort() + "\"]");
            assertEquals("INTERNAL", host.execute("wifiPlugin", "getDeviceInfo", "[]").await(25000).getStrMessage());
        } finally {
            silent.stop(0);
        }
    }

    @Test
    public void networkListIsTheDeviceScan() throws Exception {
        // The order is pinned: Neighbour comes first and Home, at -48, comes second.
        JSONArray networks = new JSONArray(run("getNetworkList", "[]").getStrMessage());
        assertEquals(2, networks.length());
        assertEquals("Home", networks.getJSONObject(1).getString("essid"));
        assertEquals(-48, networks.getJSONObject(1).getInt("rssi"));
        assertEquals("Neighbour", networks.getJSONObject(0).getString("essid"));
    }

    @Test
    public void setWifiNetworkAnswersOnceTheDeviceTookTheCredentials() throws Exception {
        assertEquals(PluginResult.Status.OK.ordinal(),
                run("setWifiNetwork", "[{\"essid\":\"Home\",\"pass\":\"secret\"}]").getStatus());
        // credentials() gives the SSID at index 0 and the password at index 1.
        assertEquals("Home", device.credentials()[0]);
        assertEquals("secret", device.credentials()[1]);
    }

    @Test
    public void setWifiNetworkAnswersNotConnectedWhenTheDeviceIsGone() throws Exception {
        device.stop();
        assertEquals("NOT_CONNECTED", run("setWifiNetwork", "[{\"essid\":\"Home\",\"pass\":\"secret\"}]").getStrMessage());
    }

    @Test
    public void cancelDropsThePendingDeviceInfo() throws Exception {
        CordovaHost.Callback info = host.execute("wifiPlugin", "getDeviceInfo", "[]");
        // The pending info call is left unanswered on purpose so that cancel finds it.
        assertEquals(PluginResult.Status.OK.ordinal(), run("cancel", "[]").getStatus());
        // A null answer after 1.5 s shows the dropped request never answers.
        assertNull(info.await(1500));
    }

    @Test
    public void pauseUnregistersTheWifiReceiverAndResumeRegistersIt() throws Exception {
        // Registration is checked only after a resume, and a pause must remove the receiver again.
        host.resume();
        assertTrue(receiverRegistered());
        host.pause();
        assertTrue(!receiverRegistered());
        host.resume();
        assertTrue(receiverRegistered());
    }
}
