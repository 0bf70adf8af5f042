/*
 * Coordinates home-based geolocation tracking through one shared instance that holds the API
 * client, user store, preferences, geolocation manager and notification manager. The constructor
 * ends by calling init(), and init() calls start() only when the stored tracking flag is set.
 * start() refuses while no homes are registered. When a sync error is stored it shows an alert and
 * sends a background failure report, then starts the geolocation manager. Homes arrive either as a
 * JSON array (setHomes) or as HomeData objects (updateHomeInfo), and are handed on keyed by their
 * ID. The account name used by start() and setHomes() is whatever config() last stored, and it
 * stays null until config() runs.
 */
package com.valvivo.geolocation.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.valvivo.geolocation.app.api.Api;
import com.valvivo.geolocation.app.geolocation.GeolocationManager;
import com.valvivo.geolocation.app.lib.LocalizationManager;
import com.valvivo.geolocation.app.lib.SysLog;
import com.valvivo.geolocation.app.model.Home;
import com.valvivo.geolocation.app.model.HomeData;
import com.valvivo.geolocation.app.model.User;
import com.valvivo.geolocation.app.model.UserManager;
import com.valvivo.geolocation.app.notification.NotificationManager;
import com.valvivo.geolocation.app.persistence.PreferenceManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainManager {
	private static final String TAG = "MainManager"; 

	private static final long SYNC_ERR_DELAY = 1000 * 60 * 60 * 2;

	/**
	 * Created by the first getInstance call of either kind; every later call returns this same
	 * object.
	 */
	private static MainManager mainManager;
	/**
	 * These managers are static but are assigned in the constructor, so they are set exactly once,
	 * when the single instance is built.
	 */
	private static Api api;
	private static UserManager userManager;
	private static GeolocationManager geolocationManager;
	private static LocalizationManager localizationManager;
	private static PreferenceManager preferenceManager;

	private NotificationManager notificationManager;
	
	private Activity activity;
	private Context context;		
	/**
	 * Static so that config() and later start() or setHomes() calls share it.
	 */
	private static String accountName;	
	private AlertDialog geolocationRationaleDialog;
	private BroadcastReceiver homeLocationReceiver;

	/**
	 * activity is null when the instance is built through getInstance(Context), and in that case
	 * no package name is stored in preferences.
	 */
	private MainManager(Activity activity, Context context) {
		// The reference to the Main Activity
		this.activity = activity;
		this.context = context;

		// Instantiate the secondary managers
		api = Api.getInstance(context);
		geolocationManager = GeolocationManager.getInstance(this.activity, this.context);
		
		preferenceManager = PreferenceManager.getInstance(context);
		if (this.activity != null){			
			String packageName = this.activity.getApplicationContext().getPackageName();			
			preferenceManager.setPackageName(packageName);			
		}

		userManager = UserManager.getInstance(context);
		localizationManager = LocalizationManager.getInstance(context);
		notificationManager = NotificationManager.getInstance(context);

		// Runs last because start() may follow, and it needs the geolocation, preference and
		// notification managers assigned above.
		init();
	}
	
	/**
	 * The first call builds the instance from the activity's application context. Later calls with
	 * a non-null activity swap it into this instance and into the geolocation manager, so the most
	 * recent activity is used.
	 */
	public static MainManager getInstance(Activity activity) {
		if (mainManager == null)
			mainManager = new MainManager(activity, activity.getApplicationContext());
		else
			if (activity != null)
				mainManager.setActivity(activity); 	
		
		return mainManager;
	}
	
	/**
	 * An existing instance is returned unchanged, keeping whatever activity it already holds.
	 */
	public static MainManager getInstance(Context context) {
		if (mainManager == null)
			mainManager = new MainManager(null, context);
		return mainManager;
	}
	
	private void setActivity(Activity activity){
		this.activity = activity;
		geolocationManager.setActivity(this.activity);	
	}

	/**
	 * Only persists the flag; it neither starts nor stops tracking, which callers do with init()
	 * or stop().
	 */
	public void setGeoTrackingFlag(boolean geoTrackingFlag){
		preferenceManager.setGeoTrackingFlag(geoTrackingFlag);
	}		
	
	/**
	 * Public so callers such as resume handlers can re-run the flag check at any time.
	 */
	public void init() {
		SysLog.show(TAG, "ON INIT");
		if (preferenceManager.getGeoTrackingFlag())
			start();
		else
			SysLog.show(TAG, "GEO_LOCATION DEACTIVATED");
	}

	public void start(){
		// If there are no Homes, refuse to start
		if (geolocationManager.getHomeCount() == 0){
			SysLog.show(TAG, "GOT NO HOMES. REFUSING TO START");
			return;
		}
		SysLog.show(TAG, "ON START");

		// The stored sync error is not cleared here, so each start() repeats the alert and report
		// while it stays set. Tracking still starts afterwards.
		if (onSyncError()){
			SysLog.show(TAG, "SHOWING SYNC ALERT");
			notificationManager.showSyncAlert();
			// Runs on an AsyncTask so the network call stays off the calling thread.
			new reportFailureTask().execute();
		}

		// Marked as checked right after the first check, so this block runs at most once per
		// stored preferences.
		if (!preferenceManager.isManufacturerChecked()){
			String manufacturer = Build.MANUFACTURER;
			SysLog.show(TAG, "Got manufacturer: "+manufacturer);
			checkManufacturer(manufacturer);
			preferenceManager.setManufacturerChecked(true);
		}

		geolocationManager.start(accountName);
	}

	public void stop(){
		geolocationManager.stop();
	}
	public void setHomes(JSONArray args){ 
		SysLog.show(TAG, "onSetHomes");
		// A LinkedHashMap keeps array order. A repeated ID replaces the earlier Home's value but
		// keeps its position: IDs A, B, A give two homes in order A, B, holding the second A.
		LinkedHashMap<String, Home> homes = new LinkedHashMap<String, Home>();
		for (int i = 0; i<args.length();i++){
			try {
				JSONObject homeData = args.getJSONObject(i);
				String homeID = homeData.getString("ID");
				double longitude = homeData.getDouble("LONGITUDE");
				double latitude = homeData.getDouble("LATITUDE");
				float radius = (float) homeData.getDouble("RADIUS");
				Home home = new Home(homeID, longitude, latitude, radius, true, true);
				homes.put(homeID, home);
			} catch (JSONException e) {
				SysLog.show(TAG, "JSON Exception");
			}
		}
		
		geolocationManager.setHomes(accountName, homes, true);
	}
	public void config(String host, String accountName, String access_token, String refresh_token, String client_auth, String appID){
		SysLog.show(TAG, "HOST ON CONFIG "+host);
		SysLog.show(TAG, "USER ON CONFIG "+accountName);
		MainManager.accountName = accountName;
		userManager.setUserData(accountName, access_token, refresh_token);
		preferenceManager.setHost(host);
		preferenceManager.setClientAuth(client_auth);
		preferenceManager.setAppID(appID);
	}
	/**
	 * Uses the accountName argument rather than the static one. A null list returns with nothing
	 * changed, while an empty list hands on an empty map.
	 */
	public void updateHomeInfo(String accountName, ArrayList<HomeData> updatedHomes) { 
		SysLog.show(TAG, "onGotHomesInfo");
		if (updatedHomes==null){
			SysLog.show(TAG, "RETURN");
			return;
		}
		LinkedHashMap<String, Home> homes = new LinkedHashMap<String, Home>();

		for (int i = 0; i < updatedHomes.size(); i++){
			SysLog.show(TAG, "ON_LOOP");
			HomeData homeData = updatedHomes.get(i);
			Home home = new Home(homeData, true, true);

			SysLog.show(TAG, "UPDATED_ID: " + home.getId());
			SysLog.show(TAG, "LONGITUDE: " + home.getLongitude());
			SysLog.show(TAG, "LATITUDE: " + home.getLatitude());
			SysLog.show(TAG, "RADIUS: " + home.getRadius());

			homes.put(home.getId(), home);
		}
		geolocationManager.setHomes(accountName, homes, false);
		// Through init(), so tracking that the user switched off stays off.
		init();
	}
	private boolean onSyncError(){ 
		return preferenceManager.getSyncError();
	}

	private void checkManufacturer(String manufacturer){			
	}

	/**
	 * Reports only for the first user from userManager; with no users nothing is sent. Any
	 * exception from the API is logged and swallowed, and the returned 1L is not read.
	 */
	private class reportFailureTask extends AsyncTask<Object , Void, Long> {
		@Override
		protected Long doInBackground(Object... params) {
			// Obtain a user
			LinkedList<User> users = userManager.getUsers();
			if (users.size() > 0){
				User user = users.get(0);
				SysLog.show(TAG, "REPORTING FAILURE FOR USER "+user.getAccountName());
				// Obtain a valid token
				String token = user.getToken();
				String appID = preferenceManager.getAppID();
				// Report the failure
				try {
					api.reportFailure(token, appID);	
				} catch (Exception e) {
					SysLog.show(TAG, "COULD NOT REPORT GEOLOCATION ERROR");
				}
			}			
			return 1L;
		}			
	}
}
