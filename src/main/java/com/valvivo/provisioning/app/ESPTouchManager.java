/*
 * Passes a Wi-Fi SSID and password to devices through the EspTouch library from one shared
 * manager. sendWifiConfig interrupts any earlier run, turns its strings plus the BSSID of the
 * phone's current connection into byte arrays and starts a new background task with them. The task
 * builds the library's EsptouchTask on its worker thread, blocks until results come back, then
 * only logs whether the first result succeeded. cancelWifiConfig interrupts the latest task, and
 * the stored activity is handed to each new task.
 */
package com.valvivo.provisioning.app;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.espressif.iot.esptouch.IEsptouchTask;
import com.espressif.iot.esptouch.util.ByteUtil;
import com.espressif.iot.esptouch.util.TouchNetUtil;
import com.valvivo.provisioning.app.lib.ESPLog;

import java.lang.ref.WeakReference;
import java.util.List;

public class ESPTouchManager {

    private static final String TAG = "ESPTouchManager";
    private static ESPTouchManager espTouchManager;
    /**
     * The most recently started task; replaced on each send and used by cancel.
     */
    private EsptouchAsyncTask espTouchTask;
    private Activity activity;
    private Context context;

    private ESPTouchManager(Activity activity, Context context) {

        this.activity = activity;
        this.context = context;

    }

    /**
     * The first call needs a non-null activity; a later non-null one replaces the stored activity.
     */
    public static ESPTouchManager getInstance(Activity activity) {

        if (espTouchManager == null) {
            espTouchManager = new ESPTouchManager(activity, activity.getApplicationContext());

        } else {
            if (activity != null) {
                espTouchManager.setActivity(activity);

            }

        }

        return espTouchManager;
    }
    
    public static ESPTouchManager getInstance(Context context) {

        if (espTouchManager == null) {
            espTouchManager = new ESPTouchManager(null, context);

        }

        return espTouchManager;
    }

    public void sendWifiConfig(String ssid, String password) throws Exception {

        if (espTouchTask != null) {
            // stop the old task
            espTouchTask.cancelEsptouch();
        }

        // A fresh task is built every time because an AsyncTask instance can be executed only
        // once. It keeps the activity only through a weak reference.
        espTouchTask = new EsptouchAsyncTask(activity);

        byte[] ssidBytes = ByteUtil.getBytesByString(ssid);
        // The router's hardware address, from the network the phone is on.
        byte[] apBssid = TouchNetUtil.parseBssid2bytes(((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getBSSID());
        byte[] apPassword = ByteUtil.getBytesByString(password);
        // The count travels as text: "0" is one byte long, so doInBackground parses it to 0,
        // whereas an empty array would become -1.
        byte[] deviceCount = "0".getBytes();
        // A first byte of 0 turns package broadcast off, since only the value 1 turns it on.
        byte[] broadcast = {0};

        // The order here must match the indices doInBackground reads: SSID, BSSID, password,
        // count, broadcast flag.
        this.espTouchTask.execute(ssidBytes, apBssid, apPassword, deviceCount, broadcast);

    }

    public void cancelWifiConfig() throws Exception {

        if (espTouchTask != null) {
            espTouchTask.cancelEsptouch();
        }
    }

    private static class EsptouchAsyncTask extends AsyncTask<byte[], Void, List<IEsptouchResult>> {

        /**
         * Held only while the library task is set up; cancelEsptouch reads mEsptouchTask without
         * it.
         */
        private final Object mLock = new Object();
        private WeakReference<Activity> mActivity;
        private IEsptouchTask mEsptouchTask;

        EsptouchAsyncTask(Activity activity) {
            mActivity = new WeakReference<>(activity);
        }

        /**
         * Before doInBackground has built the library task this does nothing, so a cancel sent
         * that early does not stop the run.
         */
        void cancelEsptouch() {
            if (mEsptouchTask != null) {
                mEsptouchTask.interrupt();
            }
        }

        @Override
        protected List<IEsptouchResult> doInBackground(byte[]... params) {
            Activity activity = mActivity.get();
            int taskResultCount;
            synchronized (mLock) {
                byte[] apSsid = params[0];
                byte[] apBssid = params[1];
                byte[] apPassword = params[2];
                byte[] deviceCountData = params[3];
                byte[] broadcastData = params[4];
                taskResultCount = deviceCountData.length == 0 ? -1 : Integer.parseInt(new String(deviceCountData));
                Context context = activity.getApplicationContext();
                mEsptouchTask = new EsptouchTask(apSsid, apBssid, apPassword, context);
                mEsptouchTask.setPackageBroadcast(broadcastData[0] == 1);
            }

            // Blocks the worker thread until the library returns its results or is interrupted.
            return mEsptouchTask.executeForResults(taskResultCount);
        }

        @Override
        protected void onPostExecute(List<IEsptouchResult> result) {

            if (result == null) {
                return;
            }

            IEsptouchResult firstResult = result.get(0);
            // check whether the task is cancelled
            
            if (firstResult.isCancelled() == false) {
                // check whether the result is success or not
                if (firstResult.isSuc() == true) {
                    ESPLog.show(TAG, "ON ESP TOUCH SUCCESS");

                } else {
                    ESPLog.show(TAG, "ON ESP TOUCH ERROR");

                }
            }

        }
    }

    /**
     * A task already running keeps the activity it was created with.
     */
    private void setActivity(Activity activity) {
        this.activity = activity;
    }

}
