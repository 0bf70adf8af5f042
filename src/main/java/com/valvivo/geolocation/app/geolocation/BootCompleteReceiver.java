/*
 * On each received broadcast, writes presence true through DBManager.updateHomeData, stores the
 * current time as the last execution, and starts SynchronizationManager with a null account list.
 * Every manager comes from its getInstance with the receiving context, so the instance fields only
 * hold those singletons for the duration of the call.
 */
package com.valvivo.geolocation.app.geolocation;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.valvivo.geolocation.app.lib.SysLog;
import com.valvivo.geolocation.app.persistence.DBManager;
import com.valvivo.geolocation.app.persistence.PreferenceManager;
import com.valvivo.geolocation.app.synchronization.SynchronizationManager;

public class BootCompleteReceiver extends WakefulBroadcastReceiver {
    private static final String TAG = "BootReceiver";
    /**
     * Static, so it keeps the package name of whichever context delivered the most recent
     * broadcast.
     */
    private static String contentAuthority;
    private DBManager dbManager;
    private PreferenceManager preferenceManager;
    private SynchronizationManager synchronizationManager;

    public BootCompleteReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        contentAuthority = context.getPackageName();
        SysLog.show(TAG, "STARTING APP FROM BACKGROUND");
        dbManager = DBManager.getInstance(context);
        ContentValues contentValues = new ContentValues();
        contentValues.put("presence", true);
        // Null selection and arguments leave the choice of rows to updateHomeData.
        dbManager.updateHomeData(contentValues, null, null);
        preferenceManager = PreferenceManager.getInstance(context);
        // Epoch milliseconds, recorded before synchronization starts.
        long now = System.currentTimeMillis();
        preferenceManager.setLastExecution(now);
        synchronizationManager = SynchronizationManager.getInstance(context);
        synchronizationManager.start(null);
    }
}
