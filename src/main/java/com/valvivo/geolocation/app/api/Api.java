/*
 * Talks to the tracking server over REST through a singleton that reads the host and client auth
 * from PreferenceManager, builds URLs under that host and leaves HTTP to RestRequest. It refreshes
 * tokens, posts per-group presence, lists home IDs, fetches a home's position and radius, and
 * reports failures. Most calls re-read the host first and return null or nothing when none is
 * stored. URL, IO and JSON errors are mostly logged and swallowed, while UnauthorizedException is
 * declared and left to the caller.
 */
package com.valvivo.geolocation.app.api;

import android.content.Context;

import com.valvivo.geolocation.app.lib.RestRequest;
import com.valvivo.geolocation.app.lib.SysLog;
import com.valvivo.geolocation.app.lib.UnauthorizedException;
import com.valvivo.geolocation.app.model.GeoData;
import com.valvivo.geolocation.app.persistence.PreferenceManager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Api {
	private static final String TAG = "Api"; 
	private static Api api;
	private PreferenceManager preferenceManager;
	/**
	 * Sent as "life" in every presence post.
	 */
	private int lifeTime = 60;	
	private String X_REFERER;
	private String ENDPOINT;
	private String CLIENT_AUTH;

	/**
	 * ENDPOINT and CLIENT_AUTH are read again on each call, since config() may store them after
	 * construction; X_REFERER keeps its value from construction.
	 */
	private Api(Context context){
		preferenceManager = PreferenceManager.getInstance(context);
		ENDPOINT = preferenceManager.getHost();
		CLIENT_AUTH = preferenceManager.getClientAuth();
		String fullHost = preferenceManager.getHost();
		if (fullHost==null || fullHost=="")
			X_REFERER = "";
		else {
			String [] hostData = fullHost.split("/");
			// A host without "//" splits into fewer than three parts, so no referer is sent.
			if (hostData.length<3)
				X_REFERER = "";
			else {
				X_REFERER = "";
				for (int i = 0; i<3;i++){	
					X_REFERER+=hostData[i];	
					if (i<2)
						X_REFERER+="/";
				}
			}
		}				
	}
	/**
	 * The context of the first call decides which preferences are read; later contexts are
	 * ignored.
	 */
	public static Api getInstance(Context context){
		if (api == null)
			api = new Api(context);
		return api;
	}
	/**
	 * Returns the "access_token" field of the server reply, or an empty string after any failure,
	 * including a missing host or field, so callers must treat "" as no token.
	 */
	public String getNewToken(String refresh_token) {
		String access_token = "";
	    URL url;
	    ENDPOINT = preferenceManager.getHost();
	    CLIENT_AUTH = preferenceManager.getClientAuth();
	    try {
	        url = new URL(ENDPOINT + "/client/token");

	        String jsonString = RestRequest.doRefreshTokenRequest(url, refresh_token, X_REFERER, CLIENT_AUTH);
	        
	        JSONObject jsonObject = new JSONObject(jsonString);
	        access_token = jsonObject.getString("access_token");
	        SysLog.show(TAG,"GOT_TOKEN");
	    } catch (Exception e) {
	    	SysLog.show(TAG, "EXCEPTION: "+e);
	    }
	    return access_token;
	}		
	/**
	 * Keys are group IDs and values are presence states, with one POST per entry. The try wraps
	 * the whole loop, so an IO or JSON failure on one group skips every group after it.
	 */
	public void setUserPresence(String token, LinkedHashMap<String, Boolean> groupPresence, String appID) throws UnauthorizedException{
		ENDPOINT = preferenceManager.getHost();
		if (ENDPOINT == null) return;
		
		if (appID == null)
			SysLog.show(TAG, "NULL APP_ID");
		else
			SysLog.show(TAG, "USING APP_ID "+appID);
		
		try {
			for (Map.Entry<String, Boolean> entry : groupPresence.entrySet())
			{
				SysLog.show(TAG, "PRESENCE FOR "+entry.getKey() + " = " + entry.getValue());
				SysLog.show(TAG, "URL: "+ENDPOINT + "/api/v2/groups/" +entry.getKey() + "/user_presence");
				URL url = new URL(ENDPOINT + "/api/v2/groups/" +entry.getKey() + "/user_presence");
				SysLog.show(TAG, "USING URL: "+ENDPOINT + "/api/v2/groups/" +entry.getKey() + "/user_presence");
				JSONObject data = new JSONObject();
				data.put("presence", entry.getValue());
				data.put("life", lifeTime);				
				
				// app_id is left out of the body when it is null or empty.
				if (appID != null && appID.length()>0){
					data.put("app_id", appID);							
				}
				RestRequest.doPostRequest(url, token, data.toString());  
			}
		} catch (MalformedURLException e) {
			SysLog.show(TAG, "MALFORMED URL");
		} catch (IOException e) {
			SysLog.show(TAG, "IO EXCEPTION");
		} catch (JSONException e) {
			SysLog.show(TAG, "JSON EXCEPTION");
		} 
	}
	/**
	 * Returns null when no host is stored. push() adds at the front, so the IDs come back
	 * reversed: server order A, B, C gives C, B, A. A JSON error returns the IDs gathered so far,
	 * and IOException propagates.
	 */
	public LinkedList<String> getHomeList(String token) throws IOException, UnauthorizedException{
		SysLog.show(TAG, "ON_GET_HOME_LIST");
		ENDPOINT = preferenceManager.getHost();
		if (ENDPOINT == null){
			SysLog.show(TAG, "NULL");
			return null;
		}
		
		LinkedList<String> homes = new LinkedList<String>(); 
		try{
			URL url = new URL(ENDPOINT + "/api/v2/grouped_devs");
			String homeListStr = RestRequest.doGetRequest(url, token);
			SysLog.show(TAG, "GOT HOME LIST STR:"+homeListStr);
			JSONArray homeListObjects = new JSONArray(homeListStr); 
			for (int i = 0; i<homeListObjects.length();i++){
				JSONObject homeObject = (JSONObject) homeListObjects.get(i);
				homes.push(homeObject.getString("id"));
			}				
		} catch(JSONException e) {
		} catch (MalformedURLException e) {
			SysLog.show(TAG, "MALFORMED URL");
		}	
		return homes;
	}
	/**
	 * Radius is set only when "outdoor_range" is present; otherwise GeoData keeps its default.
	 * valid is cleared only on a JSON error, such as a missing "position".
	 */
	public GeoData getGeoData(String token, String homeID) throws IOException, UnauthorizedException{
		ENDPOINT = preferenceManager.getHost();
		if (ENDPOINT == null)
			return null;

		GeoData geoData = new GeoData(); 
		try {
			URL url = new URL(ENDPOINT + "/api/v2/groups/" + homeID + "/geo_data");
			String homeDataStr = RestRequest.doGetRequest(url, token);
			SysLog.show(TAG, "GEO_DATA_STR: "+homeDataStr);
			JSONObject homeData = new JSONObject(homeDataStr);
			if (homeData.has("outdoor_range"))
				geoData.radius = (float) homeData.getDouble("outdoor_range");
			JSONObject position = homeData.getJSONObject("position");
			geoData.longitude = position.getDouble("longitude");
			geoData.latitude = position.getDouble("latitude");
		} catch (MalformedURLException e) {
			SysLog.show(TAG, "MALFORMED URL");
		} catch (JSONException e) {
			geoData.valid = false;
			SysLog.show(TAG, "JSON EXCEPTION: "+e);
		} 			
		return geoData;
	}
	/**
	 * The body carries app_id only when it is non-empty; otherwise an empty JSON object is posted.
	 */
	public void reportFailure(String token, String appID) throws UnauthorizedException {
		ENDPOINT = preferenceManager.getHost();
		if (ENDPOINT == null) return;
		SysLog.show(TAG, "Reporting failure");
		try {
			SysLog.show(TAG, "URL: "+ENDPOINT + "/api/v2/geolocation/failure_report");
			URL url = new URL(ENDPOINT + "/api/v2/geolocation/failure_report");
			JSONObject data = new JSONObject();
			if (appID.length()>0){
				data.put("app_id", appID);							
			}
			RestRequest.doPostRequest(url, token, data.toString());  				
		} catch (MalformedURLException e) {
			SysLog.show(TAG, "MALFORMED URL");
		} catch (IOException e) {
			SysLog.show(TAG, "IO EXCEPTION");
		} catch (JSONException e) {
			SysLog.show(TAG, "JSON EXCEPTION");
		} 
	}
}
