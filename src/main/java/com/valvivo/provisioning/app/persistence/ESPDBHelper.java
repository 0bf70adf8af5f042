package com.valvivo.provisioning.app.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ESPDBHelper extends SQLiteOpenHelper {
    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 2;
    public static final String DATABASE_NAME = "VALVIVO_ESP_TOUCH_STORAGE.db";

    public ESPDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(ESPDBContract.CREATE_WIFI_CREDENTIALS_TABLE);
    }
    /**
     * Every version change drops the table, so all stored credentials are lost.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { // remove old table and call onCreate. no alter script
        db.execSQL(ESPDBContract.DELETE_WIFI_CREDENTIALS_TABLE);
        onCreate(db);
    }
    /**
     * Without this override SQLiteOpenHelper throws on a downgrade. Here it takes the same
     * drop-and-recreate path instead.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }
}
