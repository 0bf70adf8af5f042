/*
 * Bridges calls from the Cordova web view to MainManager: execute maps each action name to a
 * handler, which stores its CallbackContext in a static field where needed and starts the work.
 * The public methods connectionDone, gotDeviceInfo, configDone and gotNetworks later answer those
 * stored contexts with a result or an error message. initialize must run first, since it creates
 * MainManager with this plugin and the SettingsManager; until then execute rejects every action.
 * Lifecycle hooks register and unregister MainManager's receiver, and a granted location
 * permission triggers a settings check.
 */
package com.valvivo.wifi.app;

import android.content.pm.PackageManager;

import com.valvivo.wifi.app.lib.SettingsManager;
import com.valvivo.wifi.app.lib.SysLog;
import com.valvivo.wifi.app.model.DeviceData;
import com.valvivo.wifi.app.model.Err;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class wifiPlugin extends CordovaPlugin {

    private static String TAG = "WifiPlugin";
    private static SettingsManager settingsManager;
    private static MainManager mainManager;
    /**
     * One pending context per action; a second request of the same kind replaces the stored one,
     * and only the newest gets the answer.
     */
    private static CallbackContext waitForDeviceConnectionCallback;
    private static CallbackContext getDeviceInfoCallback;
    private static CallbackContext getNetworkListCallback;
    private static CallbackContext setWifiNetworkCallback;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Passes the activity, its application context and this plugin to MainManager.
        mainManager = MainManager.getInstance(cordova.getActivity(), cordova.getActivity().getApplicationContext(), this);
        settingsManager = SettingsManager.getInstance(mainManager, cordova.getActivity());
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        // Returning false makes Cordova report an invalid action, both before initialize and for
        // unknown action names.
        if (mainManager==null) {
            return false;
        }
        SysLog.show(TAG, "Action: " + action);
        if (action.equals("waitForDeviceConnection")) {
            // A missing first argument makes getString throw JSONException out of execute before
            // the handler runs.
            waitForDeviceConnection(data.getString(0), callbackContext);
            return true;
        } else if (action.equals("getDeviceInfo")) {
            getDeviceInfo(callbackContext);
            return true;
        } else if (action.equals("getNetworkList")) {
            getNetworkList(callbackContext);
            return true;
        } else if (action.equals("setWifiNetwork")) {
            setWifiNetwork(data.getJSONObject(0), callbackContext);
            return true;
        } else if (action.equals("setNetworkPrefix")) {
            setNetworkPrefix(data.getString(0), callbackContext);
            return true;
        } else if (action.equals("setAPIPort")) {
            setAPIPort(data.getString(0), callbackContext);
            return true;
        } else if (action.equals("cancel")) {
            cancel(callbackContext);
            return true;
        }
        return false;
    }

    /**
     * Success is reported as soon as MainManager accepts the prefix; any exception is sent back as
     * its string form.
     */
    private static void setNetworkPrefix(String prefix, CallbackContext callbackContext) {
        try {
            SysLog.show(TAG, "SETTING NETWORK PREFIX: " + prefix);
            mainManager.setNetworkPrefix(prefix);
            callbackContext.success();
        } catch (Exception e) {
            callbackContext.error(e.toString());
        }
    }

    private static void setAPIPort(String port, CallbackContext callbackContext) {
        try {
            SysLog.show(TAG, "SETTING API PORT: " + port);
            // The value is passed on unchecked; a bad port surfaces only when a later request
            // fails.
            mainManager.setAPIPort(port);
            callbackContext.success();
        } catch (Exception e) {
            callbackContext.error(e.toString());
        }
    }

    private static void waitForDeviceConnection(String networkName, CallbackContext callbackContext) {
        SysLog.show(TAG, "ON WAIT FOR SMARTBOX CONNECTION");
        mainManager.registerReceiver();
        // The context is stored before the wait starts, so a result delivered through
        // connectionDone during or after the call reaches it.
        waitForDeviceConnectionCallback = callbackContext;
        try {
            mainManager.waitForDeviceConnection(networkName);
        } catch (Exception e) {
            // A failure while starting is answered directly, but the field still refers to this
            // context.
            callbackContext.error(e.toString());
        }
    }

    private static void getDeviceInfo(CallbackContext callbackContext) {
        SysLog.show(TAG, "ON GET SMARTBOX INFO");
        mainManager.registerReceiver();
        getDeviceInfoCallback = callbackContext;
        try {
            MainManager.getDeviceInfo();
        } catch (Exception e) {
            callbackContext.error(e.toString());
        }
    }

    /**
     * Unlike the two handlers above, this neither registers the receiver nor catches errors; its
     * result arrives only through gotNetworks.
     */
    private static void getNetworkList(CallbackContext callbackContext) {
        SysLog.show(TAG, "ON GET NETWORK LIST");
        getNetworkListCallback = callbackContext;
        MainManager.getNetworkList();
    }

    private static void setWifiNetwork(JSONObject jsonData, CallbackContext callbackContext) throws JSONException {
        SysLog.show(TAG, "ON SET WIFI NETWORK");
        setWifiNetworkCallback = callbackContext;
        // The context is stored before the keys are read, so a missing "essid" or "pass" throws
        // JSONException out of execute with the context still held.
        MainManager.setWifiNetwork(jsonData.getString("essid"), jsonData.getString("pass"));
    }

    private static void cancel(CallbackContext callbackContext) {
        // Success is answered at once; stored contexts for pending actions are left unchanged.
        MainManager.cancel();
        callbackContext.success();
    }

    public void connectionDone(Err err) {
        if (waitForDeviceConnectionCallback == null) {
            return;
        }
        SysLog.show(TAG, "Connected to device");
        // A null err, or one whose notNull is false, counts as success; after an error the context
        // stays stored, and it is cleared only after success.
        if (err != null && err.notNull()) {
            SysLog.show(TAG, "ERROR: " + err.getMessage());
            waitForDeviceConnectionCallback.error(err.getMessage());
            return;
        }
        SysLog.show(TAG, "Calling callback");
        waitForDeviceConnectionCallback.success();
        SysLog.show(TAG, "DONE");
        waitForDeviceConnectionCallback = null;
    }

    public void gotDeviceInfo(DeviceData deviceData) {
        if (getDeviceInfoCallback == null) {
            return;
        }
        SysLog.show(TAG, "Got device info");
        // getError is dereferenced directly, so deviceData must always carry an Err object; the
        // context is cleared only on success.
        if (deviceData.getError().notNull()) {
            SysLog.show(TAG, "ERROR: " + deviceData.getError().getMessage());
            getDeviceInfoCallback.error(deviceData.getError().getMessage());
        } else {
            SysLog.show(TAG, "Calling callback");
            getDeviceInfoCallback.success(deviceData.getDevInfo().toString());
            SysLog.show(TAG, "DONE");
            getDeviceInfoCallback = null;
        }
    }

    public void configDone(Err err) {
        if (setWifiNetworkCallback == null) {
            return;
        }
        SysLog.show(TAG, "Configuration applied");
        // err must not be null here, and the context is never cleared, so each later call answers
        // the same stored context again.
        if (err.notNull()) {
            SysLog.show(TAG, "ERROR: " + err.getMessage());
            setWifiNetworkCallback.error(err.getMessage());
        } else {
            SysLog.show(TAG, "Configuration success");
            setWifiNetworkCallback.success();
        }
    }

    public void gotNetworks(DeviceData deviceData) {
        if (getNetworkListCallback == null) {
            return;
        }
        if (deviceData.getError().notNull()) {
            SysLog.show(TAG, "ERROR: " + deviceData.getError().getMessage());
            getNetworkListCallback.error(deviceData.getError().getMessage());
        } else {
            // The network list goes back as a JSON string, and the context is cleared only after
            // success.
            getNetworkListCallback.success(deviceData.getJSONNetworkList().toString());
            getNetworkListCallback = null;
        }
    }

    @Override
    public void onRequestPermissionResult(
            int requestCode, String[] permissions, int[] grantResults)
            throws JSONException {
        SysLog.show(TAG, "onRequestPermissionsResult");
        // Only the first grant result is checked, and other request codes are ignored.
        if (requestCode == SettingsManager.LOCATION_PERMISSION_REQUEST_ID && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            SysLog.show(TAG, "Got permissions, making connection");
            settingsManager.checkSettings();
        }
    }

    @Override
    public void onPause(boolean multitasking) {
        // Unregistered on pause and registered again in onStart and onResume, while the two device
        // handlers also register it on each call.
        mainManager.unregisterReceiver();
    }

    public void onStart(boolean multitasking) {
        mainManager.registerReceiver();
    }

    @Override
    public void onResume(boolean multitasking) {
        mainManager.registerReceiver();
    }
}
