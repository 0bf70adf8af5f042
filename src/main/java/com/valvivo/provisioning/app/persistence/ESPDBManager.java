package com.valvivo.provisioning.app.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valvivo.provisioning.app.lib.ESPLog;

import java.util.LinkedHashMap;

public class ESPDBManager {
    private static final String TAG = "ESPDBManager";
    private static ESPDBManager manager;
    private ESPDBHelper helper;
    private SQLiteDatabase database;

    /**
     * The writable database is opened once here and stays open for the lifetime of the singleton.
     */
    private ESPDBManager(Context context){// prevent instantiation
        this.helper = new ESPDBHelper(context);
        this.database = this.helper.getWritableDatabase();
    }

    /**
     * Only the context from the first call is used. Contexts passed later are ignored.
     */
    public static ESPDBManager getInstance(Context context) {
        if (ESPDBManager.manager == null) {
            ESPDBManager.manager = new ESPDBManager(context);
        }
        return ESPDBManager.manager;
    }

    public void storeWifiCredentials(ContentValues values) {
        // REPLACE deletes the existing row with the same essid and inserts a new one, so the
        // password is overwritten. A date left out of values is set to the current time again. The
        // result is the row id, or -1 on failure.
        long result = this.database.insertWithOnConflict(
                ESPDBContract.Entry.WIFI_CREDENTIALS_TABLE_NAME,
                null,// nullcolumnhack
                values,
                SQLiteDatabase.CONFLICT_REPLACE);
        ESPLog.show(ESPDBManager.TAG, "DB INSERT WIFI CREDENTIALS RESULT: " + result);
    }

    public void removeAll() {
        // A null where clause deletes every row. The return value is the number of rows deleted.
        int deletedRows = this.database.delete(ESPDBContract.Entry.WIFI_CREDENTIALS_TABLE_NAME, null, null);
        ESPLog.show(ESPDBManager.TAG, "DB WIFI CREDENTIALS CLEAR DONE: " + deletedRows);
    }

    public Cursor queryWifiCredentials(String[] columns, String whereClause, String[] whereArgs, String orderBy) {
        Cursor results = this.database.query(
                ESPDBContract.Entry.WIFI_CREDENTIALS_TABLE_NAME,   // The table to query
                columns,             // The array of columns to return (pass null to get all)
                whereClause,              // The columns for the WHERE clause
                whereArgs,  // The values for the WHERE clause
                null,               // don't group the rows
                null,               // don't filter by row groups
                orderBy               // The sort order
        );
        return results;
    }

    /**
     * Maps essid to password with the oldest date first. An error gives back an empty or partial
     * map, never an exception.
     */
    public LinkedHashMap<String, String> getStoredWifiCredentials() {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        try {
            // Define a projection that specifies which columns from the database
            // you will actually use after this query.
            String[] projection = {
                    ESPDBContract.Entry.ESSID_COLUMN_NAME,
                    ESPDBContract.Entry.PASS_COLUMN_NAME
            };
            // sort by date
            String sortOrder =
                    ESPDBContract.Entry.DATE_COLUMN_NAME; //asc
            Cursor cursor = queryWifiCredentials(projection, null, null, sortOrder);
            // The cursor starts before the first row, so an empty table simply skips the loop.
            while (cursor.moveToNext()) {
                String essid = cursor.getString(cursor.getColumnIndexOrThrow(ESPDBContract.Entry.ESSID_COLUMN_NAME));
                String pass = cursor.getString(cursor.getColumnIndexOrThrow(ESPDBContract.Entry.PASS_COLUMN_NAME));
                result.put(essid, pass);
            }
            cursor.close();
        } catch (Exception e) {
            ESPLog.show(ESPDBManager.TAG, "EXCEPTION: " + e);
        } finally {
            // The map is returned even when reading fails part-way, holding only the rows read so
            // far.
            return result;
        }
    }
}
