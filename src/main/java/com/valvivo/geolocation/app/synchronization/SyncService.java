/*
 * Hosts the sync adapter for the Android sync framework. One adapter is built on the first service
 * creation and shared by every later instance, and binding hands the framework that adapter's
 * binder.
 */
package com.valvivo.geolocation.app.synchronization;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.valvivo.geolocation.app.lib.SysLog;

/**
 * Entry point for synchronization tasks
 */
public class SyncService extends Service {

    private static final String TAG = "TestService";
	/**
	 * Static, so it outlives single service instances, and built under lock so that concurrent
	 * onCreate calls create only one.
	 */
	private static SyncAdapter syncAdapter;
    private static final Object lock = new Object();
    /**
     * Instantiate the synchronization adapter
     */
    @Override
    public void onCreate() {
        SysLog.show(TAG, "ON SYNC SERVICE CREATE");
        synchronized (lock) {
            if (syncAdapter == null) {
                SysLog.show(TAG, "CREATING NEW SYNC ADAPTER");
                syncAdapter = new SyncAdapter(getApplicationContext(), true);
            } else {
                return;
            }
        }
    }

    /**
     * Return an object that allows the system to invoke the sync adapter
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Depends on onCreate having created the adapter before binding.
        return syncAdapter.getSyncAdapterBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_STICKY;
    }

}
