/*
 * Coordinates the device setup flow as a singleton that builds the helper managers, tracks one
 * pending operation and forwards helper results to the wifiPlugin. waitForDeviceConnection stores
 * the device id and starts the settings manager; settingsReady then calls start, which turns on
 * connection reporting after 5 s and arms a 90 s timeout that reports NOT_CONNECTED. getDeviceInfo
 * and the two-argument setWifiNetwork record pendingOperation, so executePendingOperation can
 * rerun the request and deviceInfoReady can drop results that no longer match. Failed device info
 * and every config result reset the chosen values and the network manager. All state is static and
 * is valid only once getInstance has run.
 */
package com.valvivo.wifi.app;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import androidx.core.content.ContextCompat;

import com.valvivo.wifi.app.api.Api;
import com.valvivo.wifi.app.lib.ErrMsg;
import com.valvivo.wifi.app.lib.SettingsManager;
import com.valvivo.wifi.app.lib.SysLog;
import com.valvivo.wifi.app.model.DeviceData;
import com.valvivo.wifi.app.model.Err;
import com.valvivo.wifi.app.wifi.WifiNetworkManager;

import java.util.Timer;
import java.util.TimerTask;

public class MainManager {

    private static final String TAG = "MainManager";

    private static final int START_DELAY = 5000;
    private static final int CONNECT_TIMEOUT_DELAY = 90000;

    private static MainManager mainManager = null;
    private static SettingsManager settingsManager = null;
    private static DeviceInfoManager deviceInfoManager = null;
    private static DeviceConfigManager deviceConfigManager = null;
    private static WifiNetworkManager wifiNetworkManager = null;

    private static Api api = null;

    private enum DeviceOperation {
        init,
        getDeviceInfo,
        setDeviceNetwork,
        none
    };

    /**
     * Null until the constructor calls init; cancel and executePendingOperation switch on it, and
     * switching on a null enum throws NullPointerException, so getInstance must run first.
     */
    private static DeviceOperation pendingOperation = null;

    private static Activity activity;
    private static Context context;

    private static String devid;
    /**
     * Kept so the no-argument setWifiNetwork can resend the last chosen network; init clears both.
     */
    private static String chosenEssid, chosenPass;

    private static wifiPlugin plugin;

    /**
     * Held so a later start or a device connection result can cancel the pending 90 s timeout.
     */
    private static Timer connectTimeout;

    /**
     * Helpers are created before init runs; DeviceConfigManager's constructor asks for the same
     * DeviceInfoManager singleton already built here.
     */
    private MainManager(Activity act, Context con, wifiPlugin p) {
        activity = act;
        context = con;
        settingsManager = SettingsManager.getInstance(this, act);
        deviceInfoManager = DeviceInfoManager.getInstance(this);
        deviceConfigManager = DeviceConfigManager.getInstance(this);
        wifiNetworkManager = WifiNetworkManager.getInstance(con);
        api = Api.getInstance();
        plugin = p;

        init();
    }

    public wifiPlugin getPlugin() {
        return plugin;
    }

    public void setNetworkPrefix(String prefix) {
        wifiNetworkManager.setNetworkPrefix(prefix);
    }

    public void setAPIPort(String port) {
        deviceInfoManager.setAPIPort(port);
    }

    public static void settingsReady() throws IllegalStateException {
        SysLog.show(TAG, "On settings ready");
        start();
    }

    /**
     * Called both on a real connection result and by the timeout task; turning reporting off and
     * cancelling the timer keeps later events from reaching the plugin again.
     */
    public static void deviceConnectionReady(Err e) {
        wifiNetworkManager.setReportDeviceConnection(false);
        if (connectTimeout != null) connectTimeout.cancel();

        plugin.connectionDone(e);
    }

    /**
     * Results arriving after a cancel or reset find pendingOperation no longer getDeviceInfo and
     * are dropped.
     */
    public static void deviceInfoReady(DeviceData data) {
        if (pendingOperation != DeviceOperation.getDeviceInfo) {
            SysLog.show(TAG, "Ignoring non corresponding Callback");
            return;
        }

        // When getError().notNull() is true, reset returns the flow to init and clears the chosen
        // values; otherwise the operation is marked done.
        if (data.getError().notNull()) {
            reset();
        } else {
            pendingOperation = DeviceOperation.none;
        }

        plugin.gotDeviceInfo(data);
    }

    /**
     * Unlike deviceInfoReady, this does not check pendingOperation, so it clears any operation
     * that was pending when the list arrives.
     */
    public static void deviceNetworksReady(DeviceData data) {
        pendingOperation = DeviceOperation.none;
        plugin.gotNetworks(data);
    }

    /**
     * Runs reset on success and failure alike; none must be set after reset, because reset leaves
     * pendingOperation at init.
     */
    public static void deviceConfigReady(Err e) {
        reset();
        pendingOperation = DeviceOperation.none;
        plugin.configDone(e);
    }

    /**
     * Both timers start together: connection reporting begins after START_DELAY (5000 ms), and the
     * timeout fires after CONNECT_TIMEOUT_DELAY (90000 ms) unless deviceConnectionReady cancels it
     * first.
     */
    private static void start() throws IllegalStateException {
        wifiNetworkManager.init();

        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                SysLog.show(TAG, "Checking current smartphone network");
                wifiNetworkManager.setReportDeviceConnection(true);
            }
        }, START_DELAY);

        // Cancels a timeout left by an earlier start so only one can report NOT_CONNECTED.
        if (connectTimeout != null) connectTimeout.cancel();
        connectTimeout = new Timer();
        connectTimeout.schedule(new TimerTask() {
            @Override
            public void run() {
                SysLog.show(TAG, "On device connect timeout. Reporting error");
                deviceConnectionReady(new Err(true, ErrMsg.NOT_CONNECTED));
            }
        }, CONNECT_TIMEOUT_DELAY);
    }

    public static MainManager getInstance(Activity act, Context con, wifiPlugin p) {
        if(mainManager == null) {
            mainManager = new MainManager(act, con, p);
        }
        return mainManager;
    }

    /**
     * Registers wifiNetworkManager on the application context for scan results, Wi-Fi state and
     * network state changes.
     */
    public void registerReceiver() {
        SysLog.show(TAG, "Registering receiver");
        final IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        ContextCompat.registerReceiver(
            activity.getApplicationContext(), 
            wifiNetworkManager, 
            filter, 
            ContextCompat.RECEIVER_EXPORTED
        );
    }

    public void unregisterReceiver() {
        SysLog.show(TAG, "Unregistering receiver");
        try {
            // registerReceiver registers on the application context, so it is unregistered there.
            activity.getApplicationContext().unregisterReceiver(wifiNetworkManager);
        } catch(IllegalArgumentException e) {
            // Android throws IllegalArgumentException when the receiver is not registered, so this
            // path is only logged.
            SysLog.show(TAG, "Receiver not yet registered");
        }
    }

    /**
     * Clears the device and chosen network values, so the no-argument setWifiNetwork returns early
     * until a network is chosen again.
     */
    public static void init() {
        SysLog.show(TAG, "ON INIT");

        devid = null;
        chosenEssid = null;
        chosenPass = null;
        // next() treats init as nothing to rerun.
        pendingOperation = DeviceOperation.init;
    }

    /**
     * Clears the flow state through init and resets the network manager.
     */
    public static void reset() {
        SysLog.show(TAG, "ON RESET");

        init();
        wifiNetworkManager.reset();
    }

    public static void executePendingOperation() {
        printPendingOperation();
        next();
    }

    private static void printPendingOperation() {
        switch (pendingOperation) {
            case init:
                SysLog.show(TAG, "Pending: 'init'");
                break;
            case getDeviceInfo:
                SysLog.show(TAG, "Pending: 'getDeviceInfo'");
                break;
            case setDeviceNetwork:
                SysLog.show(TAG, "Pending: 'setDeviceNetwork'");
                break;
            case none:
                SysLog.show(TAG, "Pending: 'none'");
                break;
        }
    }

    /**
     * init and none are no-ops; setDeviceNetwork resends the stored network, which the no-argument
     * setWifiNetwork skips if reset has cleared it.
     */
    private static void next() {
        SysLog.show(TAG, "Executing next operation");

        switch (pendingOperation) {
            case init:
                break;
            case getDeviceInfo:
                getDeviceInfo();
                break;
            case setDeviceNetwork:
                setWifiNetwork();
                break;
            case none:
                break;
        }
    }

    /**
     * Interrupts the helpers' threads but leaves pendingOperation as it is; cancel decides the
     * resulting state.
     */
    public static void cancelPendingOperation() {
        DeviceInfoManager.cancel();
        DeviceConfigManager.cancel();
    }

    public void waitForDeviceConnection(String devid) throws IllegalStateException {
        pendingOperation = DeviceOperation.init;
        MainManager.devid = devid;
        settingsManager.start();
    }

    public static void setWifiNetwork() {
        // Both values are needed; either being null, for example after a reset, makes this a
        // logged no-op.
        if(chosenEssid == null || chosenPass == null) {
            SysLog.show(TAG, "Null chosen essid or password");
            return;
        }

        deviceConfigManager.setWifiNetwork();
    }

    public static void setWifiNetwork(String essid, String password) {
        pendingOperation = DeviceOperation.setDeviceNetwork;
        chosenEssid = essid;
        chosenPass = password;
        // The pair is stored both here and in DeviceConfigManager, so either no-argument path can
        // replay it.
        deviceConfigManager.setWifiNetwork(essid, password);
    }

    public static void getDeviceInfo() {
        // Marking the operation as pending
        pendingOperation = DeviceOperation.getDeviceInfo;

        deviceInfoManager.getDeviceInfo();
    }

    public static void getNetworkList() {
        deviceInfoManager.getNetworkList();
    }

    /**
     * Cancelling device info returns the whole flow to init, while cancelling a network config
     * only clears the pending operation and keeps the chosen network and device connection.
     */
    public static void cancel() {
        switch(pendingOperation) {
            case getDeviceInfo:
                SysLog.show(TAG, "Returning to initial state");
                cancelPendingOperation();
                reset();
                break;
            case setDeviceNetwork:
                SysLog.show(TAG, "Cancelling network config. Keeping device connection");
                cancelPendingOperation();
                pendingOperation = DeviceOperation.none;
                break;
            default:
                SysLog.show(TAG, "Cancel not necessary");
                break;

        }
    }

}
