/*
 * Exposes the provisioning features to a Cordova web app: execute maps each action name to a
 * handler that calls the shared ESPMainManager and answers through the Cordova callback. The
 * plugin also serves as the Wi-Fi event receiver, keeping the scan callback until a result or
 * error arrives, and as the permission manager, asking Cordova for permissions. Activity results
 * and permission results are re-sent as broadcasts whose action name ends with the request code,
 * so code waiting for a given request can listen for it.
 */
package com.valvivo.provisioning.app;

import android.app.Activity;
import android.content.Intent;

import com.valvivo.provisioning.app.lib.ESPLog;
import com.valvivo.provisioning.app.permission.ESPPermissionManager;
import com.valvivo.provisioning.app.wifi.ESPWifiEventReceiver;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class valvivoEspTouchPlugin extends CordovaPlugin implements ESPWifiEventReceiver, ESPPermissionManager {

    private static final String TAG = "ValvivoEspTouchPlugin";
    /**
     * Only one pending scan is held: a second request before the first answers replaces it, and
     * the first caller is never called back. It is cleared after one answer, so later scan events
     * are dropped.
     */
    private CallbackContext networkListCallback;
    private ESPMainManager mainManager;
    private Activity activity;

    /**
     * Because ESPMainManager is shared, this plugin becomes its permission manager only if it
     * creates it; otherwise only the activity is updated.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        activity = cordova.getActivity();
        mainManager = ESPMainManager.getInstance(activity, this);
    }

    /**
     * Returns false without answering if initialize has not set mainManager. Registering for
     * activity results on each call routes onActivityResult to this plugin. A missing or
     * non-object first argument makes getJSONObject throw, and that exception goes back to
     * Cordova.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        if (mainManager == null) {
            return false;
        }

        cordova.setActivityResultCallback(this);
        ESPLog.show(TAG, "Action: " + action);

        if (action.equals("sendWifiConfig")) {
            this.sendWifiConfig(args.getJSONObject(0), callbackContext);
            return true;
        } else if (action.equals("storeWifiConfig")) {
            this.storeWifiConfig(args.getJSONObject(0), callbackContext);
            return true;
        } else if (action.equals("cancelWifiConfig")) {
            this.cancelWifiConfig(callbackContext);
            return true;
        } else if (action.equals("getStoredWifiCredentials")) {
            this.getStoredWifiCredentials(callbackContext);
            return true;
        } else if (action.equals("getWifiNetworkList")) {
            this.getWifiNetworkList(callbackContext);
            return true;
        } else if (action.equals("getCurrentWifi")) {
            this.getCurrentWifi(callbackContext);
            return true;
        } else {
            callbackContext.error("Unsupported method " + action);
            return false;
        }

    }

    /**
     * Only the request code and result code are passed on; the returned Intent data is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        ESPLog.show(TAG, "ON ACTIVITY RESULT");

        Intent sendIntent = new Intent();
        sendIntent.setAction("valvivo.provisioning.ACTIVITY_RESULT." + requestCode);
        sendIntent.putExtra("resultCode", resultCode);
        activity.getApplicationContext().sendBroadcast(sendIntent);

    }

    /**
     * The permission names are not forwarded, only the grant results in their original order.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {

        ESPLog.show(TAG, "ON REQUEST PERMISSION RESULT");

        Intent sendIntent = new Intent();
        sendIntent.setAction("valvivo.provisioning.REQUEST_PERMISSION_RESULT." + requestCode);
        sendIntent.putExtra("grantResults", grantResults);
        activity.getApplicationContext().sendBroadcast(sendIntent);

    }

    @Override
    public void requestPermission(int requestCode, String permission) {
        // Cordova delivers the answer to this plugin's onRequestPermissionResult.
        cordova.requestPermission(this, requestCode, permission);
    }

    private void getStoredWifiCredentials(CallbackContext callback) {

        try {
            callback.success(mainManager.getStoredWifiCredentials());

        } catch (Exception e) {
            callback.error(e.toString());
        }

    }

    private void getWifiNetworkList(CallbackContext callback) {

        try {

            ESPLog.show(TAG, "ON GET WIFI NETWORK LIST");
            // Stored before the fetch so a result delivered during the call still finds it. If the
            // fetch throws, the error is sent but the stored callback stays.
            this.networkListCallback = callback;
            mainManager.fetchWifiNetworkList(this);

        } catch (Exception e) {
            callback.error(e.toString());
        }

    }
    
    private void getCurrentWifi(CallbackContext callback) {

        try {

            ESPLog.show(TAG, "ON CURRENT WIFI");
            // This also switches Wi-Fi on, through ESPMainManager.
            callback.success(mainManager.getCurrentWifi());

        } catch (Exception e) {
            ESPLog.show(TAG, e.toString());
            callback.error(e.toString());
        }

    }

    @Override
    public void gotWifiNetworkList(JSONObject list) {

        if (networkListCallback == null) {
            return;
        }

        networkListCallback.success(list);
        networkListCallback = null;
    }

    @Override
    public void gotWifiScanError(String error) {

        if (networkListCallback == null) {
            return;
        }

        networkListCallback.error(error);

        networkListCallback = null;
    }

    /**
     * Success means only that provisioning was started; the outcome is only logged by
     * ESPTouchManager. A missing essid or pass key makes getString throw, which is reported as an
     * error.
     */
    private void sendWifiConfig(JSONObject message, CallbackContext callback) {

        ESPLog.show(TAG, "ON CONFIG");

        try {

            if (message != null) {

                String ssid = message.getString("essid");
                String pass = message.getString("pass");
                mainManager.sendWifiConfig(ssid, pass);
                callback.success();

            } else {
                ESPLog.show(TAG, "NULL MESSAGE");
                callback.error("Expected one non-empty object.");
            }

        } catch (Exception e) {
            ESPLog.show(TAG, "ON CONFIG EXCEPTION: " + e);
            callback.error(e.toString());
        }

    }

    private void cancelWifiConfig(CallbackContext callback) {

        ESPLog.show(TAG, "ON CANCEL CONFIG");

        try {
            // Succeeds also when no provisioning task has been started.
            mainManager.cancelWifiConfig();
            callback.success();

        } catch (Exception e) {
            ESPLog.show(TAG, "ON CANCEL CONFIG EXCEPTION: " + e);
            callback.error(e.toString());
        }

    }

    /**
     * Takes the same essid and pass keys as sendWifiConfig; ESPMainManager encrypts the values
     * before storing them.
     */
    private void storeWifiConfig(JSONObject message, CallbackContext callback) {

        ESPLog.show(TAG, "ON CONFIG");

        try {

            if (message != null) {

                String ssid = message.getString("essid");
                String pass = message.getString("pass");
                mainManager.storeWifiConfig(ssid, pass);
                callback.success();

            } else {
                ESPLog.show(TAG, "NULL MESSAGE");
                callback.error("Expected one non-empty object.");
            }

        } catch (Exception e) {
            ESPLog.show(TAG, "ON CONFIG EXCEPTION: " + e);
            callback.error(e.toString());
        }

    }

}
