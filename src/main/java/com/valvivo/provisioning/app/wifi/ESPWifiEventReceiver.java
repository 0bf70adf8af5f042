/*
 * Callbacks that receive a Wi-Fi scan result as JSON, or an error text.
 */
package com.valvivo.provisioning.app.wifi;

import org.json.JSONObject;

public interface ESPWifiEventReceiver {
    public void gotWifiNetworkList(JSONObject netmap);
    public void gotWifiScanError(String error);
}
