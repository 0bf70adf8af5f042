/*
 * Holds what is known about one device: an error marker, a JSON info object, a list of networks
 * and the current network's config. The constructor gives every field an empty, non-null value, so
 * getters return null only after a setter is passed null. Setters store the given references as
 * they are, so later changes by the caller show up here. getJSONNetworkList turns the list into a
 * JSON array of essid/rssi objects.
 */
package com.valvivo.wifi.app.model;

import com.valvivo.wifi.app.lib.SysLog;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceData {

    private Err error;
    private JSONObject devInfo;
    private LinkedList<NetworkData> networkList;
    private NetworkConfigData currentNetwork;

    final static private String TAG = "DeviceData";

    public DeviceData(){

        error = new Err();
        devInfo = new JSONObject();
        networkList = new LinkedList<>();
        currentNetwork = new NetworkConfigData();
    }

    public void setError(Err err){

        error = err;
    }

    public Err getError(){

        return error;
    }

    public void setDevInfo(JSONObject info){

        devInfo = info;
    }

    public JSONObject getDevInfo(){

        return devInfo;
    }

    public void setNetworkList(LinkedList<NetworkData> list){

        networkList = list;
    }

    public LinkedList<NetworkData> getNetworkList(){

        return networkList;
    }

    public void setCurrentNetwork(NetworkConfigData net){

        currentNetwork = net;
    }

    public NetworkConfigData getCurrentNetwork(){

        return currentNetwork;
    }

    public JSONArray getJSONNetworkList(){

        JSONArray networks = new JSONArray();
        JSONObject network;

        try {

            try {

                // get(i) walks the linked list from one end on each call, so the loop's cost grows
                // quadratically with list size.
                for (int i = 0; i < networkList.size(); i++) {

                    network = new JSONObject();
                    network.put("essid", networkList.get(i).essid);
                    // The float rssi widens to double, for example -42.5f becomes -42.5; a NaN or
                    // infinite value raises JSONException.
                    network.put("rssi", networkList.get(i).rssi);

                    networks.put(network);
                }

            } catch (JSONException exception) {

                // The loop stops at the first failure, but the objects already added stay; for
                // example, if the third network fails, the array holds two.
                SysLog.show(TAG, "JSON Exception: " + exception);
            }

        } finally {

            // Returning from finally always yields the array, and it also discards any unchecked
            // exception thrown above.
            return networks;
        }
    }
}
