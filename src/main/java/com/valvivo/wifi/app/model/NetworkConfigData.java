/*
 * Mutable record of a network's essid, state and error; toJSON emits only essid and state.
 */
package com.valvivo.wifi.app.model;

import com.valvivo.wifi.app.lib.SysLog;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkConfigData {

    public String essid;
    public String state;
    public Err error;

    final static private String TAG = "NetworkConfigData";

    public JSONObject toJSON(){

        JSONObject object = new JSONObject();

        try {

            try {

                // With org.json, putting a null value removes the key, so a null essid or state
                // leaves that key out entirely.
                object.put("essid", essid);
                object.put("state", state);

            } catch (JSONException exception) {
                SysLog.show(TAG, "JSON Exception: " + exception);
            }

        } finally {

            // Returning from finally hands back the object even if an exception was thrown above.
            return object;
        }
    }
}
