/*
 * Wraps the device's HTTP interface in one shared instance: each public method builds a URL from
 * the endpoint, the settable port and a path, calls RestRequest, and turns the JSON reply into a
 * JSONObject, a list of NetworkData or a NetworkConfigData. Failures become
 * ConnectionLostException, InternalException or WrongResultCodeException, and three calls retry
 * themselves by recursing with a growing try count. Device info and scan calls pause first, and
 * station start pauses before each retry. The port set through setPort is read by every later
 * request.
 */
package com.valvivo.wifi.app.api;

import com.valvivo.wifi.app.lib.ConnectionLostException;
import com.valvivo.wifi.app.lib.InternalException;
import com.valvivo.wifi.app.lib.RestRequest;
import com.valvivo.wifi.app.lib.SysLog;
import com.valvivo.wifi.app.lib.WrongResultCodeException;
import com.valvivo.wifi.app.model.NetworkConfigData;
import com.valvivo.wifi.app.model.NetworkData;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Api {

    private static String TAG = "Api";

    /**
     * The try limits are compared differently per method: device info and station start stop at a
     * count of 3, set wifi only above 3.
     */
    private static final int MAX_WIFI_STATION_TRIES = 3;
    private static final int MAX_DEVICE_INFO_TRIES = 3;
    private static final int MAX_SET_WIFI_TRIES = 3;
    /**
     * Milliseconds passed to Thread.sleep before device info and scan requests and between
     * station-start retries.
     */
    private static final int GET_SMARTBOX_INFO_DELAY = 500;

    // The device's address on its own network; the setting wifi.device.endpoint points it elsewhere.
    private String ENDPOINT = System.getProperty("wifi.device.endpoint", "http://192.168.4.1");
    private String port = "80";

    private  static Api api;

    private Api() {}

    /**
     * Lazily creates one instance, so a port set on it applies to all callers that later use
     * getInstance.
     */
    public static Api getInstance() {
        if (api == null) {
            api = new Api();
        }
        return api;
    }

    /**
     * An interruption is logged and swallowed, so the caller continues as if the full delay had
     * passed.
     */
    private static void sleep(long time) {
        try{
            Thread.sleep(time);
        } catch(InterruptedException e){
            SysLog.show(TAG, "Exception " + e);
        }
    }

    public JSONObject getDeviceInfo() throws WrongResultCodeException, InternalException, ConnectionLostException {
        // Counting starts at 1, the first attempt.
        return getDeviceInfoWithTries(1);
    }

    /**
     * Each retry is a nested call that sleeps again, so counts 1, 2 and 3 each send a request, and
     * a socket error or timeout on the third throws InternalException.
     */
    private JSONObject getDeviceInfoWithTries(int triesCount) throws WrongResultCodeException, InternalException, ConnectionLostException {

        sleep(GET_SMARTBOX_INFO_DELAY);

        SysLog.show(TAG, "ON GET DEVICE INFO");
        JSONObject response = null;
        try {
            String stringResponse = RestRequest.doGetRequest(
                        new URL(ENDPOINT + ":" + this.port + "/info")
            );
            SysLog.show(TAG, "GET DEVICE INFO RESPONSE: " + stringResponse);
            response = new JSONObject(stringResponse);
        } catch (ConnectException e) {
            SysLog.show(TAG, "CONNECTION LOST");
            throw new ConnectionLostException();
        } catch (SocketException e) {
            if (triesCount >= MAX_DEVICE_INFO_TRIES) {
                SysLog.show(TAG, "Max socket exception retries reached on get device info");
                throw new InternalException();
            }
            SysLog.show(TAG, "Retrying due to socket exception");
            response = getDeviceInfoWithTries(triesCount + 1);
        } catch (SocketTimeoutException e) {
            if (triesCount >= MAX_DEVICE_INFO_TRIES) {
                SysLog.show(TAG, "Max timeout retries reached on get device info");
                throw new InternalException();
            }
            SysLog.show(TAG, "Retrying due to timeout exception");
            response = getDeviceInfoWithTries(triesCount + 1);
        } catch (WrongResultCodeException e) {
            // Passed on, as declared, so DeviceInfoManager retries it.
            throw e;
        } catch (Exception e) {
            SysLog.show(TAG, "EXCEPTION: " + e);
            throw new InternalException();
        }
        return response;
    }

    public LinkedList<NetworkData> getAvailableWifiNetworks() throws WrongResultCodeException, InternalException, ConnectionLostException {
        sleep(GET_SMARTBOX_INFO_DELAY);

        SysLog.show(TAG, "ON GET AVAILABLE WIFI NETWORKS");
        LinkedList<NetworkData> networks;
        try {

            String stringResponse = RestRequest.doGetRequest(
                    new URL(ENDPOINT + ":" + this.port + "/mgr/wifi/scan")
            );

            SysLog.show(TAG, "GET AVAILABLE WIFI NETWORKS RESPONSE: " + stringResponse);
            JSONObject response = new JSONObject(stringResponse);
            // The reply must hold a "wlan_list" array whose objects have "essid" and "rssi"; a
            // missing key throws JSONException, which becomes InternalException.
            JSONArray jsonNetworks = response.getJSONArray("wlan_list");
            networks = new LinkedList<NetworkData>();
            for (int i=0; i<jsonNetworks.length(); i++) {
                JSONObject jsonNetwork = jsonNetworks.getJSONObject(i);
                NetworkData network = new NetworkData();
                network.essid = jsonNetwork.getString("essid");
                // The number is read as a double and narrowed to float.
                network.rssi = (float)jsonNetwork.getDouble("rssi");
                // push inserts at the head, so the list is in reverse array order: entries A, B, C
                // come out as C, B, A.
                networks.push(network);
            }
        } catch (IOException e) {
            SysLog.show(TAG, "CONNECTION LOST");
            throw new ConnectionLostException();
        } catch (WrongResultCodeException e) {
            throw e;
        } catch (Exception e) {
            SysLog.show(TAG, "EXCEPTION: " + e);
            throw new InternalException();
        }
        return networks;
    }

    /**
     * Unlike the other reads, this one neither pauses first nor retries.
     */
    public NetworkConfigData getCurrentWifi() throws WrongResultCodeException, InternalException, ConnectionLostException {
        SysLog.show(TAG, "ON GET CURRENT WIFI");
        NetworkConfigData networkConfig;
        try {
            String stringResponse = RestRequest.doGetRequest(
                    new URL(ENDPOINT + ":" + this.port + "/mgr/wifi/network")
            );

            SysLog.show(TAG, "GET CURRENT WIFI RESPONSE: " + stringResponse);
            JSONObject response = new JSONObject(stringResponse);
            networkConfig = new NetworkConfigData();
            networkConfig.essid = response.getString("essid");
            networkConfig.state = response.getString("state");
            SysLog.show(TAG, "Returning current wifi");
        } catch (ConnectException e) {
            SysLog.show(TAG, "CONNECTION LOST");
            throw new ConnectionLostException();
        } catch (Exception e) {
            SysLog.show(TAG, "EXCEPTION: " + e);
            throw new InternalException();
        }
        return networkConfig;
    }

    public void setWifi(String essid, String pass) throws InternalException, ConnectionLostException {
        setWifiWithTries(essid, pass, 1);
    }

    /**
     * Counts 1 to 3 each send the POST; the call made with count 4 throws ConnectionLostException,
     * which then rises through every nested retry call.
     */
    private void setWifiWithTries(String essid, String pass, int triesCount) throws InternalException, ConnectionLostException {
        if (triesCount > MAX_SET_WIFI_TRIES) {
            SysLog.show(TAG, "Set wifi retry limit reached");
            throw new ConnectionLostException();
        }
        SysLog.show(TAG, "Setting wifi config: " + essid);
        SysLog.show(TAG, "ON SET WIFI");
        try {
            URL url = new URL(ENDPOINT + ":" + this.port + "/mgr/wifi/network");
            JSONObject requestBody = new JSONObject();
            requestBody.put("essid", essid);
            requestBody.put("pass", pass);
            RestRequest.doPostRequest(
                    url,
                    requestBody.toString().replace("\\/", "/")
            );
        } catch (WrongResultCodeException e) {
            SysLog.show(TAG, "Retrying due to wrong result code");
            setWifiWithTries(essid, pass, triesCount + 1);
        } catch (SocketTimeoutException e) {
            SysLog.show(TAG, "Retrying due to timeout exception");
            setWifiWithTries(essid, pass, triesCount + 1);
        } catch (IOException e) {
            SysLog.show(TAG, "EOF EXCEPTION. RETRYING");
            setWifiWithTries(essid, pass, triesCount + 1);
        } catch (Exception e) {
            SysLog.show(TAG, "EXCEPTION: " + e);
            throw new InternalException();
        }
    }

    public void startWifiStation() throws WrongResultCodeException, InternalException {
        startWifiStationWithTries(1);
    }

    /**
     * Affects every URL built afterwards, e.g. "8080" turns "/mgr/wifi/scan" into a request on
     * port 8080.
     */
    public void setPort(String port) {
        this.port = port;
    }

    /**
     * Counts 1 and 2 send the POST; on reaching 3 it returns without an exception, so at most two
     * requests are made and the caller cannot tell they failed.
     */
    private void startWifiStationWithTries(int triesCount) throws WrongResultCodeException, InternalException {
        if (triesCount >= MAX_WIFI_STATION_TRIES) {
            SysLog.show(TAG, "Start wifi station retry limit reached");
            return;
        }
        SysLog.show(TAG, "ON START WIFI STATION");
        try {
            URL url = new URL(ENDPOINT + ":" + this.port + "/mgr/wifi/start");
            JSONObject requestBody = new JSONObject();
            // The body is an empty JSON object, "{}".
            RestRequest.doPostRequest(
                    url,
                    requestBody.toString()
            );
        } catch (SocketException e) {
            sleep(GET_SMARTBOX_INFO_DELAY);
            SysLog.show(TAG, "Retrying due to socket exception");
            startWifiStationWithTries(triesCount + 1);
        } catch (Exception e) {
            SysLog.show(TAG, "EXCEPTION: " + e);
            throw new InternalException();
        }
    }
}
