/*
 * Sets up three local HTTP servers: a cloud API seeded from example/cloud-data.json, a device API
 * holding one device and two networks, and an EspTouch device. It then makes the app appear
 * connected to the Home network, replays the call list through the Cordova host and prints each
 * outcome. The servers start with port 0, and their real address is read back through url() and
 * port(). That is why the call file is read and filled in only after they exist. After the calls
 * it waits, prints what the two device servers received, and stops all three.
 */
package net.garrerel.tevolve.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import stubs.CloudApiServer;
import stubs.DeviceApiServer;
import stubs.EspDeviceServer;

/**
 * Runs the plugin actions of a JSON file (-Dexample.calls, default example/sample-calls.json)
 * through the Cordova host, against the stand-ins of stubs/, and prints each result.
 */
public class Example extends HostTest {
    @Test
    public void runCalls() throws Exception {
        // Relative paths below resolve against basedir, or against the working directory when that
        // property is unset.
        Path base = Paths.get(System.getProperty("basedir", "."));
        CloudApiServer cloud = new CloudApiServer(0, new JSONObject(read(base.resolve("example/cloud-data.json"))));
        DeviceApiServer device = new DeviceApiServer(0, new JSONObject().put("devid", "A1B2C3").put("fw_version", "2.4"));
        device.addNetwork("Home", -48);
        device.addNetwork("Neighbour", -80);
        EspDeviceServer espDevice = new EspDeviceServer(0, "18fe34a1b2c3");
        // Both properties are set before any call runs, so code that reads them during a call
        // finds the ESP device server's port; as system properties they stay set for the rest of
        // the JVM.
        System.setProperty("esptouch.target", "127.0.0.1:" + espDevice.port());
        System.setProperty("esptouch.timeout", "1500");
        // The user grants location, as the OS would ask.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // The phone is on the Home router, as EspTouch provisioning needs.
        CordovaHost.phoneOn("Home");
        // Lets the main looper handle the network change before the first call is made.
        CordovaHost.idle(200);

        // Plain text replacement: every ${cloud} and ${devicePort} anywhere in the file, including
        // inside JSON strings, is substituted before parsing.
        String calls = read(base.resolve(System.getProperty("example.calls", "example/sample-calls.json")))
                .replace("${cloud}", cloud.url()).replace("${devicePort}", String.valueOf(device.port()));
        JSONArray list = new JSONArray(calls);
        // Each entry needs plugin, action and args; a missing key throws JSONException out of the
        // test.
        for (int i = 0; i < list.length(); i++) {
            JSONObject call = list.getJSONObject(i);
            // args reaches the host as the text of a JSON array; a null from await is printed as
            // "no answer" rather than failing.
            PluginResult result = host.execute(call.getString("plugin"), call.getString("action"),
                    call.getJSONArray("args").toString()).await(10000);
            // StatusMessages is indexed by the status ordinal that getStatus returns.
            System.out.println(call.getString("plugin") + "." + call.getString("action") + " -> "
                    + (result == null ? "no answer" : PluginResult.StatusMessages[result.getStatus()] + " " + result.getMessage()));
        }
        // Gives work still running after the last call time to reach the servers before their
        // received values are read.
        CordovaHost.idle(2500);
        System.out.println("ESP device stand-in received SSID " + espDevice.ssid() + ", password " + espDevice.password());
        // null when the device server got no credentials; otherwise element 0 is printed before
        // element 1.
        String[] credentials = device.credentials();
        System.out.println("Device API stand-in received " + (credentials == null ? "nothing" : credentials[0] + " / " + credentials[1]));
        cloud.stop();
        device.stop();
        espDevice.stop();
    }

    private static String read(Path path) throws Exception {
        return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
    }
}
