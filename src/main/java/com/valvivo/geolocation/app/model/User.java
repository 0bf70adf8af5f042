/*
 * Holds one account's tokens, sync timestamps and its homes keyed by home id in insertion order.
 * The per-home queries (conflict, presence, geofences, ids) walk the map values, so their results
 * follow the order homes were added. The homes map is kept by reference through the constructor,
 * getHomes and setHomes rather than copied, so whoever holds it shares it with this user.
 */
package com.valvivo.geolocation.app.model;

import com.google.android.gms.location.Geofence;
import com.valvivo.geolocation.app.lib.SysLog;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

public class User {
	private static final String TAG = "User";
	private String accountName;
	/**
	 * Keys are the homes' own ids, as addHome uses getId, so a second home with the same id
	 * replaces the first.
	 */
	private LinkedHashMap<String, Home> homes;
	private String token;
	private String refreshToken;
	private long lastHomeSyncTimestamp;
	private long lastManualGeolocation;

	public User(String accountName, String token, String refreshToken,
			long lastHomeSyncTimestamp, long lastManualGeolocation) {
		this(accountName, token, refreshToken, lastHomeSyncTimestamp,
				lastManualGeolocation, new LinkedHashMap<String, Home>());
	}

	public User(String accountName, String token, String refreshToken,
			long lastHomeSyncTimestamp, long lastManualGeolocation,
			LinkedHashMap<String, Home> homes) {
		this.accountName = accountName;
		this.homes = homes;
		this.token = token;
		this.refreshToken = refreshToken;
		this.lastHomeSyncTimestamp = lastHomeSyncTimestamp;
		this.lastManualGeolocation = lastManualGeolocation;
	}

	/**
	 * Returns true at the first home whose two presence flags disagree; with no homes the result
	 * is false.
	 */
	public boolean hasConflict() {
		boolean conflict = false;
		LinkedList<Home> homesList = new LinkedList<Home>(homes.values());

		// The !conflict check ends the scan as soon as one conflicting home is found.
		for (int i = 0; i < homesList.size() && !conflict; i++) {
			Home currentHome = homesList.get(i);
			conflict = currentHome.hasConflict();
		}

		return conflict;
	}

	/**
	 * Maps each home id to its stored presence flag, in the homes' insertion order.
	 */
	public LinkedHashMap<String, Boolean> getPresenceInfo() {
		LinkedHashMap<String, Boolean> presence = new LinkedHashMap<String, Boolean>();
		Iterator<Home> it = homes.values().iterator();
		Home home;
		while (it.hasNext()) {
			home = it.next();
			SysLog.show(TAG, "PRESENCE FOR HOME " + home.getId() + " = "
					+ home.getPresence());

			presence.put(home.getId(), home.getPresence());
		}

		return presence;
	}

	// Getters & Setters
	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getToken() {
		// An empty token is reported as "invalid"; a null token throws because length() is called
		// on it.
		return token.length() != 0 ? token : "invalid";
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setLastHomeSyncTimestamp(long lastHomeSyncTimestamp) {
		this.lastHomeSyncTimestamp = lastHomeSyncTimestamp;
	}

	public long getLastHomeSyncTimestamp() {
		return lastHomeSyncTimestamp;
	}

	public void setLastManualGeolocation(long lastManualGeolocation) {
		this.lastManualGeolocation = lastManualGeolocation;
	}

	public long getLastManualGeolocation() {
		return lastManualGeolocation;
	}

	/**
	 * Returns the live map, so changes made by the caller change this user's homes.
	 */
	public LinkedHashMap<String, Home> getHomes() {
		return homes;
	}

	public Home getHomeByID(String id) {
		return homes.get(id);
	}

	public void setHomes(LinkedHashMap<String, Home> homes) {
		this.homes = homes;
	}

	/**
	 * Re-adding an existing id replaces the Home but keeps its original position, as LinkedHashMap
	 * insertion order ignores reinsertion.
	 */
	public void addHome(Home home) {
		this.homes.put(home.getId(), home);
	}

	public void removeHome(Home home) {
		this.homes.remove(home.getId());
	}

	/**
	 * Collects each home's current geofence keyed by home id, in insertion order.
	 */
	public LinkedHashMap<String, Geofence> getGeofences() {
		LinkedHashMap<String, Geofence> geofences = new LinkedHashMap<String, Geofence>();
		Iterator<Home> it = homes.values().iterator();
		Home home;
		while(it.hasNext()) {
			home = it.next();
			geofences.put(home.getId(), home.getGeofence());
		}
		
		return geofences;
	}
	
	public LinkedList<String> getGeofenceIDs() {
		LinkedList<String> ids = new LinkedList<String>();
		Iterator<Home> it = homes.values().iterator();
		Home home;
		while(it.hasNext()) {
			home = it.next();
			ids.add(home.getId());
		}
		
		return ids;
	}

	public int getHomeCount() {
		return this.homes.size();
	}
}
