/*
 * Builds the Cordova plugins listed in config.xml, hands them actions, lifecycle calls, and
 * permission and activity results, and collects their answers in Callback queues that the test
 * thread polls while the main looper runs. The static helpers act on the Robolectric application
 * that all hosts share: idle runs the looper, phoneOn sets the Wi-Fi connection, and endProcess
 * resets the plugins' static singletons, timers and maps by reflection. A new host is made only
 * after endProcess when a test needs fresh plugin state.
 */
package net.garrerel.tevolve.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Does the Cordova host's part as PluginManager does: the plugins of res/xml/config.xml are made by
 * class name and initialized with a real CordovaInterfaceImpl over an attached AppCompatActivity;
 * actions, lifecycle calls, permission and activity results are handed to them.
 */
public class CordovaHost {
    public final AppCompatActivity activity;
    public final CordovaInterfaceImpl cordova;
    /**
     * Insertion order follows config.xml, so pause and resume reach the plugins in that order.
     */
    private final Map<String, CordovaPlugin> plugins = new LinkedHashMap<>();
    /**
     * Pre-incremented in execute, so the ids run callback1, callback2 and onward.
     */
    private int callbackCount;

    public CordovaHost() throws Exception {
        // get() returns the activity without driving it through onCreate or any other lifecycle
        // step.
        activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        cordova = new CordovaInterfaceImpl(activity);
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(activity);
        for (PluginEntry entry : parser.getPluginEntries()) {
            if (entry.pluginClass.startsWith("org.apache.cordova.")) {
                continue; // Cordova's own plugins, which serve the WebView that is not here
            }
            // Needs a public no-argument constructor; a class that fails to load makes the
            // constructor throw.
            CordovaPlugin plugin = (CordovaPlugin) Class.forName(entry.pluginClass).getDeclaredConstructor().newInstance();
            // The web view argument is null, so a plugin that reaches for it gets null.
            plugin.privateInitialize(entry.service, cordova, null, parser.getPreferences());
            plugins.put(entry.service, plugin);
        }
    }

    public Callback execute(String service, String action, String rawArgs) {
        Callback callback = new Callback("callback" + ++callbackCount);
        try {
            // An execute that returns false is answered with INVALID_ACTION, the way Cordova
            // treats an unknown action.
            if (!plugins.get(service).execute(action, rawArgs, callback)) {
                callback.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (JSONException e) {
            callback.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        } catch (Exception e) {
            // Any other exception, including one thrown while looking up the plugin, becomes an
            // error carrying the exception's message.
            callback.error(e.getMessage());
        }
        return callback;
    }

    public void pause() {
        // false is passed as the multitasking flag to every plugin.
        plugins.values().forEach(plugin -> plugin.onPause(false));
    }

    public void resume() {
        plugins.values().forEach(plugin -> plugin.onResume(false));
    }

    /**
     * Answers the permission request the activity made last, as the user would.
     */
    public void answerPermissionRequest(boolean grant) throws JSONException {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        // Every permission in the request gets the same answer.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // Granted permissions are also recorded on the application, so later permission checks
            // by the plugin see them; a refusal leaves nothing recorded.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // CordovaInterfaceImpl passes the result to the plugin that made the request, found by the
        // request code.
        cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions, results);
    }

    public void activityResult(int requestCode, int resultCode) {
        // No result intent is passed.
        cordova.onActivityResult(requestCode, resultCode, null);
    }

    /**
     * Runs the main looper's due work for the given time.
     */
    public static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The loop runs at least once, even for zero. Each pass sleeps 10 ms, so idle(100) runs
        // about ten passes, giving background threads time to post work between them.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /**
     * The phone joins the Wi-Fi network of this SSID, through a router of BSSID a4:2b:b0:11:22:33.
     */
    public static void phoneOn(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID("a4:2b:b0:11:22:33");
        // COMPLETED marks the association as finished, so the connection info counts as connected.
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /**
     * Ends the "process": the plugins' singletons and timers go, as they would with the app's
     * process, so the next test starts fresh.
     */
    public static void endProcess() throws Exception {
        // Non-final static fields with these names are reset whatever their type.
        List<String> stateFields = Arrays.asList("accountName", "geofenceManager", "currentAccountName", "syncAdapter",
                "tries", "watched", "listener");
        for (String className : Arrays.asList(
                "com.valvivo.geolocation.app.MainManager", "com.valvivo.geolocation.app.api.Api",
                "com.valvivo.geolocation.app.geolocation.GeolocationManager",
                "com.valvivo.geolocation.app.lib.LocalizationManager", "com.valvivo.geolocation.app.model.UserManager",
                "com.valvivo.geolocation.app.persistence.PreferenceManager",
                "com.valvivo.geolocation.app.persistence.DBManager",
                "com.valvivo.geolocation.app.notification.NotificationManager",
                "com.valvivo.geolocation.app.synchronization.SynchronizationManager",
                "com.valvivo.geolocation.app.synchronization.SyncService",
                "com.valvivo.provisioning.app.ESPMainManager", "com.valvivo.provisioning.app.ESPTouchManager",
                "com.valvivo.provisioning.app.wifi.ESPWifiManager",
                "com.valvivo.provisioning.app.persistence.ESPDBManager",
                "com.valvivo.wifi.app.MainManager", "com.valvivo.wifi.app.api.Api",
                "com.valvivo.wifi.app.lib.SettingsManager", "com.valvivo.wifi.app.DeviceInfoManager",
                "com.valvivo.wifi.app.DeviceConfigManager", "com.valvivo.wifi.app.wifi.WifiNetworkManager",
                "com.google.android.gms.location.GeofencingClient")) {
            // A class in the list that cannot be found makes the whole teardown throw.
            Class<?> type = Class.forName(className);
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers)) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(null);
                if (value instanceof Timer) {
                    ((Timer) value).cancel();
                } else if (value instanceof Map && Modifier.isFinal(modifiers)) {
                    ((Map<?, ?>) value).clear();
                }
                // A non-final static field is reset when it holds its class's own type, holds a
                // Timer, or is named in stateFields. Int fields become 0 and the others become
                // null, so a static int "tries" becomes 0.
                if (!Modifier.isFinal(modifiers) && (field.getType() == type || value instanceof Timer
                        || stateFields.contains(field.getName()))) {
                    field.set(null, field.getType() == int.class ? (Object) 0 : null);
                }
            }
        }
    }

    /**
     * Keeps what the plugin answers; as in CordovaWebView, nothing is taken after a final result.
     */
    public static class Callback extends CallbackContext {
        /**
         * A blocking queue because plugin threads add results while the test thread polls.
         */
        private final LinkedBlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

        Callback(String callbackId) {
            // No web view is given; sendPluginResult below is overridden, so results never go to
            // one.
            super(callbackId, null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            // Reading and setting the inherited finished flag under one lock means two threads
            // cannot both deliver a final result.
            synchronized (this) {
                if (finished) {
                    return;
                }
                // A result that keeps the callback open leaves further results allowed; any other
                // result closes it.
                finished = !pluginResult.getKeepCallback();
            }
            results.add(pluginResult);
        }

        /**
         * The next result, waited for while the main looper runs; null when none came in time.
         */
        public PluginResult await(long millis) throws InterruptedException {
            // With zero or a negative wait the loop never runs, and null comes back even if a
            // result is already queued.
            long end = System.currentTimeMillis() + millis;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                // Each pass idles the main looper, then waits up to 10 ms. Results come back one
                // per call, in the order they arrived.
                PluginResult result = results.poll(10, TimeUnit.MILLISECONDS);
                if (result != null) {
                    return result;
                }
            }
            return null;
        }
    }
}
