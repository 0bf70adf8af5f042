/*
 * Process-wide cache of users and their homes loaded from DBManager, with methods that write to
 * the database and then mark the cache stale. Writes set pendingUpdate, and updateInfo reloads
 * every user and their homes only while that flag is set, then starts a synchronization if
 * updatePresenceInfo set pendingSync. refreshData and getUpdatedUser reload unconditionally.
 * setHomes reconciles a fresh set of homes against the cached ones, updating, adding and removing
 * them and asking GeolocationManager to handle moved locations.
 */
package com.valvivo.geolocation.app.model;

import android.content.ContentValues;
import android.content.Context;

import com.google.android.gms.location.Geofence;
import com.valvivo.geolocation.app.geolocation.GeolocationManager;
import com.valvivo.geolocation.app.lib.SysLog;
import com.valvivo.geolocation.app.persistence.DBManager;
import com.valvivo.geolocation.app.synchronization.SynchronizationManager;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

public class UserManager {
	private static final String TAG = "UserManager";
	/**
	 * Single shared instance, created lazily by getInstance.
	 */
	private static UserManager userManager;
	private DBManager dbManager;
	/**
	 * True when the database may differ from the cached users; it starts true so the constructor's
	 * updateInfo call performs the first load.
	 */
	private boolean pendingUpdate;
	/**
	 * Set only by updatePresenceInfo; consumed by updateInfo.
	 */
	private boolean pendingSync;
	private SynchronizationManager synchronizationManager;
	private LinkedHashMap<String, User> users;

	private UserManager(Context context) {
		users = new LinkedHashMap<String, User>();
		// Both managers must be assigned before updateInfo runs, since it uses them.
		dbManager = DBManager.getInstance(context);
		synchronizationManager = SynchronizationManager.getInstance(context);
		pendingUpdate = true;
		pendingSync = false;
		updateInfo();
	}

	/**
	 * The context is used only on the first call; later calls return the existing instance and
	 * ignore their argument.
	 */
	public static UserManager getInstance(Context context) {
		if (userManager == null)
			userManager = new UserManager(context);

		return userManager;
	}

	/**
	 * Reloads from the database first; an unknown account yields an empty map rather than null.
	 */
	public LinkedHashMap<String, Boolean> getPresenceInfo(String accountName) {
		refreshData();
		User user = users.get(accountName);
		if(user == null) {
			SysLog.show(TAG, "NULL USER FOR ACCOUNT " + accountName);
			return new LinkedHashMap<String, Boolean>();
		}
		
		SysLog.show(TAG, "GETTING PRESENCE FOR ACCOUNT " + accountName);
		return user.getPresenceInfo();
	}

	public void updatePresenceInfo(ContentValues values, String where,
			String[] selectionArgs) {
		// The synchronization is not started here; it starts on the next updateInfo call.
		dbManager.updateHomeData(values, where, selectionArgs);
		pendingUpdate = true;
		pendingSync = true;
	}

	public void setLastHomeSyncTimestamp(String accountName, long timestamp) {
		ContentValues values = new ContentValues();
		values.put("lastHomeSyncTimestamp", timestamp);

		String where = "account=?";
		// The database row is written first, then the cached user is patched if loaded, and the
		// stale flag still forces a full reload later.
		dbManager.updateUserData(values, where, new String[] { accountName });

		User user = users.get(accountName);
		if (user != null)
			user.setLastHomeSyncTimestamp(timestamp);

		pendingUpdate = true;
	}

	public void setLastManualGeolocationTimestamp(String accountName,
			long timestamp) {
		ContentValues values = new ContentValues();
		values.put("lastManualGeolocationTimestamp", timestamp);

		String where = "account=?";
		dbManager.updateUserData(values, where, new String[] { accountName });

		User user = users.get(accountName);
		if (user != null)
			user.setLastManualGeolocation(timestamp);

		pendingUpdate = true;
	}

	public void updateToken(String account, String newToken) {
		ContentValues values = new ContentValues();
		values.put("token", newToken);

		String where = "account=?";
		dbManager.updateUserData(values, where, new String[] { account });

		User user = users.get(account);
		if (user != null)
			user.setToken(newToken);

		pendingUpdate = true;
	}

	public void updateInfo() {
		if (pendingUpdate) {
			SysLog.show(TAG, "Updating users");
			// Replaces the whole users map, so User objects returned earlier by getUser no longer
			// reflect later changes.
			users = dbManager.getUsers();

			LinkedList<User> usersList = new LinkedList<User>(users.values());
			SysLog.show(TAG, "GOT USERS " + usersList.size());

			LinkedHashMap<String, Home> homes;
			User user;
			for (int i = 0; i < usersList.size(); i++) {
				user = usersList.get(i);

				homes = dbManager.getHomes(user.getAccountName());
				SysLog.show(TAG,
						"Homes for " + user.getAccountName() + " = "
								+ homes.size());
				user.setHomes(homes);
			}

			pendingUpdate = false;
		}

		// Runs independently of pendingUpdate, so a pending sync starts even when no reload was
		// needed.
		if (pendingSync) {
			synchronizationManager.start(null);
			pendingSync = false;
		}
	}

	public User getUser(String account) {
		return users.get(account);
	}

	/**
	 * Same reload as updateInfo but unconditional, and it leaves pendingUpdate untouched.
	 */
	public void refreshData() {
		users = dbManager.getUsers();

		LinkedList<User> usersList = new LinkedList<User>(users.values());
		SysLog.show(TAG, "GOT USERS " + usersList.size());

		LinkedHashMap<String, Home> homes;
		User user;
		for (int i = 0; i < usersList.size(); i++) {
			user = usersList.get(i);

			homes = dbManager.getHomes(user.getAccountName());
			SysLog.show(TAG, "Homes for " + user.getAccountName() + " = "
					+ homes.size());
			user.setHomes(homes);
		}
	}

	public User getUpdatedUser(String account) {
		refreshData();
		return getUser(account);
	}

	public LinkedList<User> getUsers() {
		// The list is new, but the User objects in it are the cached ones.
		return new LinkedList<User>(users.values());
	}

	public void setUserData(String accountName, String token,
			String refreshToken) {
		ContentValues values = new ContentValues();
		values.put("account", accountName);
		values.put("token", token);
		values.put("refreshToken", refreshToken);

		// Reloads right after inserting so the new user can be found by getUser.
		dbManager.insertUserData(values);
		pendingUpdate = true;
		updateInfo();
	}

	/**
	 * Reconciles newHomes with the cached homes of the account and returns the ids removed. For
	 * cached {A, B} and newHomes {B, C}: A is queued for removal, B is updated only if its
	 * location differs, and C is stored only when addIfNotInDB is true. newHomes is modified by
	 * this call.
	 */
	public LinkedList<String> setHomes(String accountName,
			LinkedHashMap<String, Home> newHomes, boolean addIfNotInDB,
			GeolocationManager geolocationManager) {
		SysLog.show(TAG, "Setting homes for account " + accountName);
		LinkedList<String> homesToRemove = new LinkedList<String>();
		User user = users.get(accountName);
		if (user == null) {
			SysLog.show(TAG, "Null user on setHomes");
			return homesToRemove;
		}

		LinkedHashMap<String, Home> homes = user.getHomes();
		LinkedList<Home> homesList = new LinkedList<Home>(homes.values());
		Home currentHome, newHome;
		for (int j = 0; j < homesList.size(); j++) {
			currentHome = homesList.get(j);
			newHome = newHomes.get(currentHome.getId());

			// Matched ids are removed from newHomes, so after the loop it holds only homes not
			// already cached.
			newHomes.remove(currentHome.getId());
			if (newHome == null)
				homesToRemove.push(currentHome.getId());
			else {
				if (!currentHome.sameLocationInfoAs(newHome)) {
					SysLog.show(TAG, "HOME LOCATION UPDATED");
					// The database is written through updateHome, which also sets presence true;
					// the cached Home is only replaced by the reload in updateInfo.
					updateHome(accountName, newHome);
					pendingUpdate = true;
					geolocationManager.updateHomeLocation(newHome);
					geolocationManager.doManualGeolocation(accountName);
				}
			}
		}

		if (addIfNotInDB) {
			SysLog.show(TAG, "Adding new data");
			LinkedList<Home> addHomes = new LinkedList<Home>(newHomes.values());

			for (int i = 0; i < addHomes.size(); i++)
				storeHome(accountName, addHomes.get(i));
		}

		// Removal happens after new homes are stored; an empty list leaves the database untouched.
		removeHomes(homesToRemove, accountName);

		// Reloads the cache because storing, updating or removing homes has set pendingUpdate.
		updateInfo();
		return homesToRemove;
	}

	public void removeHomes(LinkedList<String> homesToRemove, String accountName) {
		// With nothing to remove, pendingUpdate is left as it was.
		if(homesToRemove.size() == 0)
			return;
		
		SysLog.show(TAG, "REMOVING HOMES: " + homesToRemove.size()
				+ " FOR USER " + accountName);
		dbManager.removeHomeData(homesToRemove, accountName);
		pendingUpdate = true;
	}

	public void storeHome(String account, Home home) {
		SysLog.show(TAG, "STORING HOME " + home.getId());

		User user = users.get(account);
		if (user != null) {
			// The cached user gets the home before the database insert; a later reload takes the
			// stored row instead.
			user.addHome(home);
			SysLog.show(TAG, "Presence info size after insert: "
					+ user.getPresenceInfo().values().size());
		}

		ContentValues values = new ContentValues();
		values.put("id", home.getId());
		values.put("longitude", home.getLongitude());
		values.put("latitude", home.getLatitude());
		values.put("radius", home.getRadius());
		// Both presence flags are stored as "1" regardless of the Home object's own flags.
		values.put("presence", "1");
		values.put("geofencePresence", "1");

		dbManager.insertHomeData(values, account);

		pendingUpdate = true;
	}

	/**
	 * Writes the new center and radius and sets presence true; geofencePresence is left unchanged.
	 */
	public void updateHome(String account, Home home) {
		ContentValues values = new ContentValues();
		values.put("longitude", home.getLongitude());
		values.put("latitude", home.getLatitude());
		values.put("radius", home.getRadius());
		values.put("presence", true);

		// Rows are matched by home id alone, not by account.
		String where = "id=?";
		dbManager.updateHomeData(values, where, new String[] { home.getId() });

		pendingUpdate = true;
	}

	/**
	 * Returns 0 when either the account or the home is not cached.
	 */
	public float getRadiusFor(String account, String homeID) {
		User user = users.get(account);
		if (user == null)
			return 0;

		Home home = user.getHomeByID(homeID);
		if (home == null)
			return 0;

		return home.getRadius();
	}

	/**
	 * Sums the home counts of every cached user.
	 */
	public int getHomeCount() {
		int count = 0;
		User user;
		Iterator<User> it = users.values().iterator();
		while (it.hasNext()) {
			user = it.next();
			count += user.getHomeCount();
		}

		return count;
	}

	public LinkedHashMap<String, Geofence> getGeofences() {
		LinkedHashMap<String, Geofence> geofences = new LinkedHashMap<String, Geofence>();
		LinkedList<User> usersList = new LinkedList<User>(users.values());
		User user;
		for(int i = 0; i < usersList.size(); i++) {
			user = usersList.get(i);
			if(user != null)
				geofences.putAll(user.getGeofences());
		}
		
		return geofences;
	}
	
	public LinkedList<String> getGeofenceIDs() {
		LinkedHashMap<String,Geofence> geofences = new LinkedHashMap<String,Geofence>();
		LinkedList<User> usersList = new LinkedList<User>(users.values());
		User user;
		for(int i = 0; i < usersList.size(); i++) {
			user = usersList.get(i);
			geofences.putAll(user.getGeofences());
		}
		
		// Going through a map collapses duplicate home ids across users into one entry.
		return new LinkedList<String>(geofences.keySet());
	}
}
