/*
 * Checks, each in a fresh host, that the geolocation, provisioning and Wi-Fi plugins built from
 * config.xml answer a basic action with status OK. The provisioning check also reads a stored
 * password back.
 */
package net.garrerel.tevolve.app;

import static org.junit.Assert.assertEquals;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;

public class PluginsStartTest extends HostTest {
    @Test
    public void geolocationPluginStoresItsConfig() throws Exception {
        PluginResult result = host.execute("geoTrackerPlugin", "config", "[{\"host\":\"https://localhost:1\","
                + "\"account_name\":\"ana\",\"token\":\"t\",\"refresh_token\":\"r\",\"client_auth\":\"c\",\"app_id\":\"a\"}]")
                .await(5000);
        // Only the status is checked; the stored config values are not read back.
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
    }

    @Test
    public void provisioningPluginStoresAndGivesBackCredentials() throws Exception {
        assertEquals(PluginResult.Status.OK.ordinal(), host.execute("valvivoEspTouchPlugin", "storeWifiConfig",
                "[{\"essid\":\"Home\",\"pass\":\"secret\"}]").await(5000).getStatus());
        PluginResult stored = host.execute("valvivoEspTouchPlugin", "getStoredWifiCredentials", "[]").await(5000);
        // The answer to getStoredWifiCredentials is a JSON object that maps each SSID to its
        // password.
        assertEquals("secret", new JSONObject(stored.getMessage()).getString("Home"));
    }

    @Test
    public void wifiPluginTakesANetworkPrefix() throws Exception {
        assertEquals(PluginResult.Status.OK.ordinal(),
                host.execute("wifiPlugin", "setNetworkPrefix", "[\"Heater\"]").await(5000).getStatus());
    }
}
