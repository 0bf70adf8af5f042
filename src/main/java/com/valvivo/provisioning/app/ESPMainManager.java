/*
 * Holds one shared object that ties together Wi-Fi control, the EspTouch sender, credential
 * storage and the crypto helper, each fetched once at construction. Credentials are encrypted
 * before they go into the database and decrypted when read back into a JSON object keyed by SSID.
 * Reading the current network and sending a configuration both switch Wi-Fi on first. A later
 * getInstance with an activity swaps in that activity and re-points the touch manager at it.
 */
package com.valvivo.provisioning.app;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;

import com.valvivo.provisioning.app.lib.CryptoLib;
import com.valvivo.provisioning.app.lib.ESPLog;
import com.valvivo.provisioning.app.permission.ESPPermissionManager;
import com.valvivo.provisioning.app.persistence.ESPDBManager;
import com.valvivo.provisioning.app.wifi.ESPWifiEventReceiver;
import com.valvivo.provisioning.app.wifi.ESPWifiManager;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class ESPMainManager {

    private static final String TAG = "ESPMainManager";
    /**
     * Created by whichever getInstance overload runs first; every later call returns this same
     * object, so constructor arguments passed after that are ignored.
     */
    private static ESPMainManager espMainManager;
    private Context context;
    private Activity activity;
    private ESPDBManager dbManager;
    private ESPTouchManager espTouchManager;
    private ESPWifiManager espWifiManager;
    private CryptoLib cryptoLib;

    private ESPMainManager(Activity activity, Context context, ESPPermissionManager permissionManager) {

        this.activity = activity;
        this.context = context;

        // With no activity the Context overload is used, which builds a touch manager without one
        // if none exists yet.
        this.espTouchManager = activity != null ? ESPTouchManager.getInstance(activity) : ESPTouchManager.getInstance(context);
        this.dbManager = ESPDBManager.getInstance(context);
        this.espWifiManager = ESPWifiManager.getInstance(activity, context, permissionManager);
        this.cryptoLib = CryptoLib.getInstance();

    }

    /**
     * On the first call activity must be non-null, since its application context is read; on later
     * calls a null activity leaves the current one in place.
     */
    public static ESPMainManager getInstance(Activity activity, ESPPermissionManager permissionManager) {

        if (espMainManager == null) {
            espMainManager = new ESPMainManager(activity, activity.getApplicationContext(), permissionManager);

        } else {
           if (activity != null){
               espMainManager.setActivity(activity);

           }
           
        }      

        return espMainManager;
    }
    
    /**
     * Never replaces the activity of an existing instance.
     */
    public static ESPMainManager getInstance(Context context, ESPPermissionManager permissionManager) {

        if (espMainManager == null) {
            espMainManager = new ESPMainManager(null, context, permissionManager);
           
        } 
        
        return espMainManager;
    }

    /**
     * Each stored key is decrypted as the SSID and its value as the password, in the map's order.
     * A pair that fails to decrypt is logged and left out, so the result can have fewer entries
     * than the store. If two keys decrypt to the same SSID, JSONObject.put keeps the later
     * password, and an empty store gives an empty object.
     */
    public JSONObject getStoredWifiCredentials() {

        LinkedHashMap<String, String> credentials = dbManager.getStoredWifiCredentials();
        JSONObject jsonObject = new JSONObject();

        ESPLog.show(TAG, "CREDENTIAL SIZE: " + credentials.size());

        for (Map.Entry<String, String> entry : credentials.entrySet()) {

            try {

                ESPLog.show(TAG, "DECRYPTING ESSID: " + entry.getKey());
                ESPLog.show(TAG, "DECRYPTING PASS: " + entry.getValue());
                jsonObject.put(cryptoLib.decrypt(entry.getKey()), cryptoLib.decrypt(entry.getValue()));

            } catch (Exception e) { 
                ESPLog.show(TAG, "ERROR GETTING STORED WIFI CREDENTIALS");
                ESPLog.show(TAG, e.toString());
            }
        }

        return jsonObject;
    }

    public void fetchWifiNetworkList(ESPWifiEventReceiver espWifiEventReceiver) throws Exception {
        this.espWifiManager.fetchWifiNetworkList(espWifiEventReceiver);
    }
    
    public JSONObject getCurrentWifi() throws Exception {
        this.espWifiManager.activateWifi();
        return this.espWifiManager.getCurrentWifi();
    }

    /**
     * Wi-Fi is switched on first because the touch manager reads the BSSID of the current
     * connection.
     */
    public void sendWifiConfig(String ssid, String password) throws Exception {
        this.espWifiManager.activateWifi();
        this.espTouchManager.sendWifiConfig(ssid, password);
    }

    public void cancelWifiConfig() throws Exception {
        this.espTouchManager.cancelWifiConfig();

    }

    public void storeWifiConfig(String essid, String password) throws Exception {
        ContentValues values = new ContentValues();
        ESPLog.show(TAG, "STORING ESSID: " + cryptoLib.encrypt(essid));
        ESPLog.show(TAG, "STORING PASS: " + cryptoLib.encrypt(password));
        values.put("essid", cryptoLib.encrypt(essid));
        values.put("pass", cryptoLib.encrypt(password));
        this.dbManager.storeWifiCredentials(values);

    }

    /**
     * The touch manager is fetched again so it also gets the new activity, which its next
     * provisioning task takes.
     */
    private void setActivity(Activity activity) {
        this.activity = activity;
        this.espTouchManager = ESPTouchManager.getInstance(activity);
    }

}
