/*
 * Starts the device Wi-Fi configuration request on a background thread and reports the outcome to
 * MainManager.deviceConfigReady as an Err, either a default Err or one built with true and an
 * ErrMsg. Its collaborators and thread map are static fields assigned in the singleton's
 * constructor, so getInstance must run before cancel. The last ESSID and password passed in are
 * kept, so the no-argument setWifiNetwork repeats the previous request.
 */
package com.valvivo.wifi.app;

import com.valvivo.wifi.app.api.Api;
import com.valvivo.wifi.app.lib.ConnectionLostException;
import com.valvivo.wifi.app.lib.ErrMsg;
import com.valvivo.wifi.app.lib.InternalException;
import com.valvivo.wifi.app.lib.SysLog;
import com.valvivo.wifi.app.model.Err;

import java.util.LinkedHashMap;
import java.util.LinkedList;

public class DeviceConfigManager {

    private static final String TAG = "DeviceConfigManager";

    private static final int START_WIFI_STATION_DELAY = 5000;
    private static final int SET_WIFI_DELAY = 500;

    private static DeviceConfigManager deviceConfigManager;

    /**
     * Threads keyed by operation name; putting an existing key replaces the entry, so only the
     * newest thread per key can be interrupted.
     */
    private static LinkedHashMap<String, Thread> threads;

    private static boolean wifiConnectionTried = false;

    private String chosenEssid;
    private String chosenPass;

    private static DeviceInfoManager deviceInfoManager;

    private static Api api;

    private DeviceConfigManager(MainManager manager) {
        deviceInfoManager = DeviceInfoManager.getInstance(manager);
        api = Api.getInstance();
        threads = new LinkedHashMap<>();
    }

    public static DeviceConfigManager getInstance(MainManager manager) {
        if (deviceConfigManager == null) {
            deviceConfigManager = new DeviceConfigManager(manager);
        }
        return deviceConfigManager;
    }

    public static void cancel() {
        stopThreads();
    }

    /**
     * Replays the pair stored by the last two-argument call, or passes nulls if there was none.
     */
    public void setWifiNetwork() {
        setWifiNetwork(chosenEssid, chosenPass);
    }

    public void setWifiNetwork(String essid, String password) {
        setWifiNetworkWithTries(essid, password, 1);
    }

    private static final int MAX_CONFIG_TRIES = 5;

    private void setWifiNetworkWithTries(String essidData, String passwordData, final int tries) {
        // Stored before the thread starts, so a replay uses these values even if this attempt
        // fails.
        this.chosenEssid = essidData;
        this.chosenPass = passwordData;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    wifiConnectionTried = false;
                    api.setWifi(essidData, passwordData);
                    MainManager.deviceConfigReady(new Err());

                } catch (ConnectionLostException e) {
                    SysLog.show(TAG, "CONNECTION LOST ON SET");
                    MainManager.deviceConfigReady(new Err(true, ErrMsg.NOT_CONNECTED));
                } catch (InternalException e) {
                    SysLog.show(TAG, "Got internal exception on set wifi network");
                    MainManager.deviceConfigReady(new Err(true, ErrMsg.INTERNAL_ERR));
                }
            }
        });

        // A fixed key means a second call replaces the first thread in the map before cancel can
        // reach it.
        threads.put("SET_WIFI", thread);
        threads.get("SET_WIFI").start();

    }

    /**
     * Interrupting only sets each thread's interrupt flag; the run body here never tests that flag
     * itself.
     */
    private static void stopThreads() {
        LinkedList<Thread> pendentiThreads = new LinkedList<>(threads.values());

        int i;
        Thread t;
        for (i = 0; i < threads.size(); i++) {
            t = pendentiThreads.get(i);
            if (t != null) {
                t.interrupt();
            }
        }
    }

    /**
     * An interrupt ends the wait early and is only logged, so the caller carries on as if the
     * delay had passed.
     */
    private static void sleep(long delay) {
        try {
            Thread.sleep(delay);
        } catch(InterruptedException e) {
            SysLog.show(TAG, "Exception " + e);
        }
    }

}
