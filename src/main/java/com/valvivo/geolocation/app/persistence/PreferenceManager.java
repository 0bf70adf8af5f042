/*
 * Wraps one private SharedPreferences file behind a lazily created singleton, with a getter and
 * setter per key. Setters use apply, so a value is visible to the next get in this process at once
 * and is written to disk in the background. Defaults when nothing is stored: null for host,
 * clientAuth and appID; false for the flags except locationStatus, which is true; and 0 for
 * lastExecution.
 */
package com.valvivo.geolocation.app.persistence;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings kept in SharedPreferences, so a later process (boot, sync) reads what an earlier one
 * stored.
 */
public class PreferenceManager {
	private static final String TAG = "PreferenceManager";
	private static final String PREFERENCES_NAME = "VALVIVO_GEOLOCATION_PREFERENCES";
	private static PreferenceManager preferenceManager;
	private SharedPreferences preferences;
	private Context context;

	private PreferenceManager(Context context) {
		this.context = context;
		preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public static PreferenceManager getInstance(Context context) {
		if (preferenceManager == null)
			preferenceManager = new PreferenceManager(context.getApplicationContext());
		return preferenceManager;
	}

	public void setPackageName(String packageName) {
		// apply does not report failure; a value lost before the background write finishes reads
		// back as the default in the next process.
		preferences.edit().putString("packageName", packageName).apply();
	}

	/**
	 * Until an activity stores one, the package of this context is used.
	 */
	public String getPackageName() {
		return preferences.getString("packageName", context.getPackageName());
	}

	public void setGeoTrackingFlag(boolean geoTrackingFlag) {
		preferences.edit().putBoolean("geoTrackingFlag", geoTrackingFlag).apply();
	}

	public boolean getGeoTrackingFlag() {
		// Tracking counts as off until a setter stores true.
		return preferences.getBoolean("geoTrackingFlag", false);
	}

	public void setManufacturerChecked(boolean manufacturerChecked) {
		preferences.edit().putBoolean("manufacturerChecked", manufacturerChecked).apply();
	}

	public boolean isManufacturerChecked() {
		return preferences.getBoolean("manufacturerChecked", false);
	}

	public void setHost(String host) {
		preferences.edit().putString("host", host).apply();
	}

	public String getHost() {
		// host, clientAuth and appID stay null until config stores them, so each reader must allow
		// null.
		return preferences.getString("host", null);
	}

	public void setClientAuth(String clientAuth) {
		preferences.edit().putString("clientAuth", clientAuth).apply();
	}

	public String getClientAuth() {
		return preferences.getString("clientAuth", null);
	}

	public void setAppID(String appID) {
		preferences.edit().putString("appID", appID).apply();
	}

	public String getAppID() {
		return preferences.getString("appID", null);
	}

	public void setLastExecution(long lastExecution) {
		preferences.edit().putLong("lastExecution", lastExecution).apply();
	}

	public long getLastExecution() {
		// 0 means no execution time has been stored yet.
		return preferences.getLong("lastExecution", 0);
	}

	/**
	 * Location counts as on until LocationSettingsBroadcastReceiver stores otherwise.
	 */
	public void setLocationStatus(boolean locationStatus) {
		preferences.edit().putBoolean("locationStatus", locationStatus).apply();
	}

	public boolean getLocationStatus() {
		return preferences.getBoolean("locationStatus", true);
	}

	public void setSyncError(boolean syncError) {
		preferences.edit().putBoolean("syncError", syncError).apply();
	}

	public boolean getSyncError() {
		// false until a sync records an error.
		return preferences.getBoolean("syncError", false);
	}
}
