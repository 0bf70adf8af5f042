/*
 * Keeps one writable SQLite database behind a synchronized singleton, with a users table keyed by
 * account and a homes table keyed by home id plus account. Callers write through ContentValues and
 * where clauses they build. Reads rebuild User and Home objects into LinkedHashMaps in rowid
 * order. Homes belong to a user only through the account column, so every home query and delete
 * here filters on it.
 */
package com.valvivo.geolocation.app.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valvivo.geolocation.app.lib.SysLog;
import com.valvivo.geolocation.app.model.Home;
import com.valvivo.geolocation.app.model.User;

import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * SQLite storage of the users (account and tokens) and of their homes, each home under its
 * account.
 */
public class DBManager {
	private static final String TAG = "DBManager";
	private static final String USERS_TABLE = "users";
	private static final String HOMES_TABLE = "homes";
	private static DBManager dbManager;
	private SQLiteDatabase database;

	/**
	 * Schema version 1; onUpgrade drops both tables and recreates them, so raising the version
	 * erases every stored user and home.
	 */
	private static class DBHelper extends SQLiteOpenHelper {
		private static final int DATABASE_VERSION = 1;
		private static final String DATABASE_NAME = "VALVIVO_GEOLOCATION_STORAGE.db";

		DBHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		public void onCreate(SQLiteDatabase db) {
			// The timestamp columns default to 0, so a user stored with only account and tokens
			// reads back with both timestamps 0.
			db.execSQL("CREATE TABLE " + USERS_TABLE + " (account TEXT PRIMARY KEY NOT NULL, token TEXT,"
					+ " refreshToken TEXT, lastHomeSyncTimestamp INTEGER NOT NULL DEFAULT 0,"
					+ " lastManualGeolocationTimestamp INTEGER NOT NULL DEFAULT 0)");
			// A new home counts as present (presence and geofencePresence 1) until updated; the
			// two-column key lets the same home id exist under several accounts.
			db.execSQL("CREATE TABLE " + HOMES_TABLE + " (id TEXT NOT NULL, account TEXT NOT NULL,"
					+ " longitude REAL, latitude REAL, radius REAL, presence INTEGER NOT NULL DEFAULT 1,"
					+ " geofencePresence INTEGER NOT NULL DEFAULT 1, PRIMARY KEY (id, account))");
		}

		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + USERS_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + HOMES_TABLE);
			onCreate(db);
		}
	}

	private DBManager(Context context) {
		// Opens, and on first run creates, the database on the calling thread when the singleton
		// is first requested.
		database = new DBHelper(context).getWritableDatabase();
	}

	/**
	 * synchronized so two threads asking at once cannot open two helpers.
	 */
	public static synchronized DBManager getInstance(Context context) {
		if (dbManager == null)
			dbManager = new DBManager(context);
		return dbManager;
	}

	/**
	 * A known account keeps its row and timestamps; only the given values (the tokens) replace
	 * the stored ones.
	 */
	public void insertUserData(ContentValues values) {
		String account = values.getAsString("account");
		int updated = database.update(USERS_TABLE, values, "account=?", new String[] { account });
		// update returns the number of matched rows; 0 means the account is new. Example: a first
		// config for ana inserts a row, and a later one with new tokens only overwrites the token
		// columns.
		if (updated == 0)
			database.insert(USERS_TABLE, null, values);
		SysLog.show(TAG, "USER DATA STORED FOR " + account);
	}

	public void updateUserData(ContentValues values, String where, String[] whereArgs) {
		database.update(USERS_TABLE, values, where, whereArgs);
	}

	public void insertHomeData(ContentValues values, String account) {
		// Copies the values so the caller's ContentValues is not changed. CONFLICT_REPLACE deletes
		// an existing (id, account) row and inserts a new one, so columns missing from values fall
		// back to their defaults, such as presence 1.
		ContentValues homeValues = new ContentValues(values);
		homeValues.put("account", account);
		database.insertWithOnConflict(HOMES_TABLE, null, homeValues, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void updateHomeData(ContentValues values, String where, String[] whereArgs) {
		int updated = database.update(HOMES_TABLE, values, where, whereArgs);
		SysLog.show(TAG, "HOMES UPDATED: " + updated);
	}

	public void removeHomeData(LinkedList<String> homeIds, String account) {
		// One delete per id; ids with no stored row delete nothing.
		for (String homeId : homeIds)
			database.delete(HOMES_TABLE, "id=? AND account=?", new String[] { homeId, account });
	}

	/**
	 * Users keyed by account, in the order they were stored; their homes are read by getHomes.
	 */
	public LinkedHashMap<String, User> getUsers() {
		LinkedHashMap<String, User> users = new LinkedHashMap<String, User>();
		// rowid order is insertion order; a home or user replaced by CONFLICT_REPLACE counts as
		// newly inserted.
		Cursor cursor = database.query(USERS_TABLE, null, null, null, null, null, "rowid");
		while (cursor.moveToNext()) {
			String account = cursor.getString(cursor.getColumnIndexOrThrow("account"));
			users.put(account, new User(account,
					cursor.getString(cursor.getColumnIndexOrThrow("token")),
					cursor.getString(cursor.getColumnIndexOrThrow("refreshToken")),
					cursor.getLong(cursor.getColumnIndexOrThrow("lastHomeSyncTimestamp")),
					cursor.getLong(cursor.getColumnIndexOrThrow("lastManualGeolocationTimestamp"))));
		}
		cursor.close();
		return users;
	}

	public LinkedHashMap<String, Home> getHomes(String account) {
		LinkedHashMap<String, Home> homes = new LinkedHashMap<String, Home>();
		Cursor cursor = database.query(HOMES_TABLE, null, "account=?", new String[] { account }, null, null, "rowid");
		while (cursor.moveToNext()) {
			String id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
			// radius is read as float, and the two presence flags become true for any non-zero
			// integer.
			homes.put(id, new Home(id,
					cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")),
					cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")),
					cursor.getFloat(cursor.getColumnIndexOrThrow("radius")),
					cursor.getInt(cursor.getColumnIndexOrThrow("presence")) != 0,
					cursor.getInt(cursor.getColumnIndexOrThrow("geofencePresence")) != 0));
		}
		cursor.close();
		return homes;
	}

	public LinkedList<String> getAccounts() {
		LinkedList<String> accounts = new LinkedList<String>();
		// Only the account column is selected, so it is column 0.
		Cursor cursor = database.query(USERS_TABLE, new String[] { "account" }, null, null, null, null, "rowid");
		while (cursor.moveToNext())
			accounts.add(cursor.getString(0));
		cursor.close();
		return accounts;
	}
}
