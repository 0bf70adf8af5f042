package com.valvivo.provisioning.app.persistence;

import android.provider.BaseColumns;

public class ESPDBContract {
    // Table schema:
    // wifiCredentials (
    //   essid TEXT PRIMARY KEY NOT NULL,
    //   pass TEXT,
    //   date TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
    // )
    //

    // To prevent someone from accidentally instantiating the contract class,
    // make the constructor private.
    private ESPDBContract() {}

    //   essid :: WiFi network ssid (required to connect)
    //   pass :: password for WiFi network
    //   date :: last update of record
    public static class Entry implements BaseColumns {
        public static final String WIFI_CREDENTIALS_TABLE_NAME = "wifiCredentials";
        /**
         * essid is the primary key, so each network holds at most one stored password.
         */
        public static final String ESSID_COLUMN_NAME = "essid";
        public static final String PASS_COLUMN_NAME = "pass";
        /**
         * Changing any name here or the create statement requires raising DATABASE_VERSION in
         * ESPDBHelper.
         */
        public static final String DATE_COLUMN_NAME = "date";
    }

    // create and delete table (wifi credentials) queries
    public static final String CREATE_WIFI_CREDENTIALS_TABLE = "CREATE TABLE " + Entry.WIFI_CREDENTIALS_TABLE_NAME
            + " (" + Entry.ESSID_COLUMN_NAME + " TEXT PRIMARY KEY NOT NULL,"
            + Entry.PASS_COLUMN_NAME + " TEXT,"
            + Entry.DATE_COLUMN_NAME + " TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP)"
            ;

    /**
     * Used on both upgrade and downgrade. IF EXISTS keeps it from failing when the table is
     * absent.
     */
    public static final String DELETE_WIFI_CREDENTIALS_TABLE = "DROP TABLE IF EXISTS " + Entry.WIFI_CREDENTIALS_TABLE_NAME;
}
