/*
 * A sync-framework content provider whose only real operation is update. Update passes the values
 * and selection to the shared UserManager to store presence info, then asks it to refresh its
 * info. Insert, query, delete and getType do nothing and return null or 0.
 */
package com.valvivo.geolocation.app.synchronization;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.valvivo.geolocation.app.model.UserManager;

import java.util.LinkedHashMap;

/**
 * Content provider used by the synchronization process. Only updates are supported; they store the presence info.
 */
public class Provider extends ContentProvider{

    /**
     * Assigned in onCreate, so update depends on onCreate having run first.
     */
    private static UserManager userManager;
    private static final String TAG = "Provider";
    private static LinkedHashMap<String, Boolean> globalState;

    static{
        globalState = new LinkedHashMap<String, Boolean>();
    }

    @Override
    public boolean onCreate() {
        userManager = UserManager.getInstance(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        userManager.updatePresenceInfo(values, selection, selectionArgs);
        userManager.updateInfo();
        // Returns the number of keys in values, not a count of affected rows: two presence entries
        // give 2.
        return values.size();
    }

}
