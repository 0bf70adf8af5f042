/*
 * Bridges Cordova JavaScript actions to MainManager. initialize() fetches the shared manager from
 * the Cordova activity. execute() runs each of config, setHomes, start and stop on Cordova's
 * thread pool and answers through the CallbackContext. onResume() re-runs init(), so the stored
 * tracking flag decides whether tracking resumes.
 */
package com.valvivo.geolocation.app;

import com.valvivo.geolocation.app.lib.SysLog;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class geoTrackerPlugin extends CordovaPlugin {
	private final static String TAG = "GeoTrackerPlugin";
	private static MainManager mainManager;

    @Override
    public void initialize (CordovaInterface cordova, CordovaWebView webView){
      super.initialize(cordova, webView);
      mainManager = MainManager.getInstance(cordova.getActivity());
    }

	@Override
	public boolean execute (final String action, final JSONArray args, final CallbackContext callbackContext){
		// Runs off the calling thread. Any exception, including a missing argument at index 0, is
		// answered with "Unknown error".
		cordova.getThreadPool().execute(new Runnable() {
	    	public void run() {
		    	try {
		    		if (mainManager==null) return;
		    		
					SysLog.show(TAG, "Action: "+action);
					
					if (action.equals("config"))
						config(args.getJSONObject(0),callbackContext);		
					else if (action.equals("setHomes"))
						setHomes(args.getJSONArray(0),callbackContext);
					else if (action.equals("start"))
						start(callbackContext);
					else if (action.equals("stop"))
						stop(callbackContext);
				} catch (Exception e) {
					 callbackContext.error("Unknown error");
				}
	    	}
        });
        // true is returned for every action name, so an unrecognised action is treated as handled
        // and gets no callback reply.
        return true;
	}
	
	/**
	 * All six keys are required. A missing key throws before mainManager.config() runs, so nothing
	 * is stored and the caller gets "JSON Exception".
	 */
	private static void config(JSONObject message, CallbackContext callbackContext){
		SysLog.show(TAG, "ON CONFIG");
		try {
			if (message!=null){
				String host = message.getString("host");
				String account_name = message.getString("account_name");
				String access_token = message.getString("token");
				String refresh_token = message.getString("refresh_token");
				String client_auth = message.getString("client_auth");
				String app_id = message.getString("app_id");
				mainManager.config(host, account_name, access_token, refresh_token, client_auth, app_id);
				callbackContext.success();
			} 
			else{
				SysLog.show(TAG, "NULL MESSAGE");
				callbackContext.error("Expected one non-empty object.");
			}
		} catch (JSONException e) {
			SysLog.show(TAG, "ON CONFIG EXCEPTION: "+e);
			callbackContext.error("JSON Exception");
		}	    			
	}
	/**
	 * Switches the stored tracking flag on before handing over the homes, so a later start action
	 * or resume begins tracking.
	 */
	private static void setHomes(JSONArray homes, CallbackContext callbackContext){
		SysLog.show(TAG, "ON SET HOMES");
		if (homes!=null){
			mainManager.setGeoTrackingFlag(true);
			mainManager.setHomes(homes);
			SysLog.show(TAG, "SETTING HOMES"+homes);
			callbackContext.success();
		} else {
			SysLog.show(TAG, "ERROR");
			callbackContext.error("Expected one non-empty object.");
		}
	}
	/**
	 * Goes through init(), so after a stop action the flag is off and nothing starts, yet success
	 * is still reported.
	 */
	private static void start(CallbackContext callbackContext){
		SysLog.show(TAG, "ON START");
		mainManager.init();
		callbackContext.success();
	}
	/**
	 * The flag is cleared first so that the init() run by a later resume does not restart
	 * tracking.
	 */
	private static void stop(CallbackContext callbackContext){
		SysLog.show(TAG, "ON STOP");
		mainManager.setGeoTrackingFlag(false);
		mainManager.stop();   
        callbackContext.success();
	}
    /*
     * Called when the activity resumes; re-initializes tracking
     **/
    @Override
    public void onResume(boolean multitasking) {
		mainManager.init();
    }
}
