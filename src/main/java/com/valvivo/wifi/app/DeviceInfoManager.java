/*
 * Fetches the device's info, its visible Wi-Fi networks and its current Wi-Fi setup through Api,
 * delivering the first two in a DeviceData to MainManager callbacks from background threads. The
 * private getters retry recursively on a wrong result code, counting attempts in the shared static
 * tries field, which each success resets to 0. Each failure becomes an Err with NOT_CONNECTED or
 * INTERNAL_ERR set on the DeviceData. A connection loss while fetching device info may start a
 * fresh attempt, bounded by CONNECTION_INFO_RETRY_LIMIT. getInstance must run before the static
 * methods, since its constructor assigns api and the thread map.
 */
package com.valvivo.wifi.app;

import com.valvivo.wifi.app.api.Api;
import com.valvivo.wifi.app.lib.ConnectionLostException;
import com.valvivo.wifi.app.lib.ErrMsg;
import com.valvivo.wifi.app.lib.InternalException;
import com.valvivo.wifi.app.lib.NotConnectedException;
import com.valvivo.wifi.app.lib.SysLog;
import com.valvivo.wifi.app.lib.WrongResultCodeException;
import com.valvivo.wifi.app.model.DeviceData;
import com.valvivo.wifi.app.model.Err;
import com.valvivo.wifi.app.model.NetworkConfigData;
import com.valvivo.wifi.app.model.NetworkData;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class DeviceInfoManager {

    private static final String TAG = "DeviceInfoManager";

    private static DeviceInfoManager deviceInfoManager = null;

    private static LinkedHashMap<String, Thread> threads;

    private static Api api;

    /**
     * Bounds the wrong-result-code retries: starting from tries 0, a request that keeps failing is
     * sent 11 times (tries 0 through 10) before InternalException is thrown.
     */
    private static final int RETRY_LIMIT = 10;
    private static final int CONNECTION_INFO_RETRY_LIMIT = 1;

    /**
     * One counter shared by getDeviceData, getAvailableWifiNetworks and getDeviceWifi; a success
     * in any of them resets it to 0.
     */
    private static int tries;

    private DeviceInfoManager(MainManager manager) {
        api = Api.getInstance();
        threads = new LinkedHashMap<>();
    }

    public static DeviceInfoManager getInstance(MainManager manager) {
        if (deviceInfoManager == null) {
            deviceInfoManager = new DeviceInfoManager(manager);
        }
        return deviceInfoManager;
    }

    public static void cancel() {
        stopThreads();
    }

    public void setAPIPort(String port) {
        api.setPort(port);
    }

    public static void getDeviceInfo() {
        getDeviceInfoWithTries(1);
    }

    /**
     * The tries parameter shadows the static field and counts connection-loss attempts;
     * getDeviceInfo passes 1, so with CONNECTION_INFO_RETRY_LIMIT at 1 the first connection loss
     * already reports NOT_CONNECTED and the recursive call is not reached.
     */
    private static void getDeviceInfoWithTries(int tries) {
        // One DeviceData is shared by every outcome below, so exactly one ready callback carries
        // either the info or an error.
        final DeviceData data = new DeviceData();
        SysLog.show(TAG, "Getting device info");

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The request runs on the Timer's own thread with zero delay; the stored thread
                // ends right after scheduling, so interrupting it later does not reach the
                // request.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                        JSONObject devInfo = getDeviceData();

                        SysLog.show(TAG, "After get dev info");
                        // A null or key-less reply is reported as INTERNAL_ERR rather than passed
                        // on as valid info.
                        if (devInfo == null || devInfo.length() == 0) {
                            SysLog.show(TAG, "NULL OR EMPTY DEVICE INFO");
                            data.setError(new Err(true, ErrMsg.INTERNAL_ERR));
                            MainManager.deviceInfoReady(data);
                            return;
                        }

                        data.setDevInfo(devInfo);
                        MainManager.deviceInfoReady(data);

                        } catch(ConnectionLostException e) {
                            SysLog.show(TAG, "CONNECTION LOST");
                            SysLog.show(TAG, "Retrying get device info");

                            if (tries >= CONNECTION_INFO_RETRY_LIMIT) {
                                SysLog.show(TAG, "Not connected to the right network");
                                data.setError(new Err(true, ErrMsg.NOT_CONNECTED));
                                MainManager.deviceInfoReady(data);
                            } else {
                                // Starts a whole new thread and DeviceData, replacing the GET_INFO
                                // entry in the thread map.
                                getDeviceInfoWithTries(tries + 1);
                            }
                        } catch(NotConnectedException e) {
                            SysLog.show(TAG, "Not connected to the right network");
                            data.setError(new Err(true, ErrMsg.NOT_CONNECTED));
                            MainManager.deviceInfoReady(data);
                        } catch(InternalException e) {
                            SysLog.show(TAG, "Got internal exception");
                            data.setError(new Err(true, ErrMsg.INTERNAL_ERR));
                            MainManager.deviceInfoReady(data);
                        }
                    }
                }, 0);
            }
        });

        // A fixed key, so a repeated request replaces the previous thread's entry.
        threads.put("GET_INFO", thread);
        threads.get("GET_INFO").start();
    }

    /**
     * Unlike device info, any connection loss here is reported at once as NOT_CONNECTED, with no
     * fresh attempt.
     */
    public void getNetworkList() {
        final DeviceData data = new DeviceData();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    LinkedList<NetworkData> networkList = getAvailableWifiNetworks();
                    data.setNetworkList(networkList);
                    MainManager.deviceNetworksReady(data);

                } catch(ConnectionLostException e) {
                    SysLog.show(TAG, "CONNECTION LOST");
                    data.setError(new Err(true, ErrMsg.NOT_CONNECTED));
                    MainManager.deviceNetworksReady(data);
                } catch(NotConnectedException e) {
                    data.setError(new Err(true, ErrMsg.NOT_CONNECTED));
                    MainManager.deviceNetworksReady(data);
                } catch (InternalException e) {
                    data.setError(new Err(true, ErrMsg.INTERNAL_ERR));
                    MainManager.deviceNetworksReady(data);
                }
            }
        });

        threads.put("GET_NETWORK_LIST", thread);
        threads.get("GET_NETWORK_LIST").start();

    }

    /**
     * Runs on the caller's thread and lets the three exceptions through, so the caller must handle
     * them instead of a MainManager callback.
     */
    public NetworkConfigData getCurrentDeviceWifi() throws NotConnectedException,
            InternalException, ConnectionLostException {
        return getDeviceWifi();
    }

    /**
     * Only WrongResultCodeException is retried; the other declared exceptions pass straight to the
     * caller's catch blocks.
     */
    private static JSONObject getDeviceData() throws NotConnectedException, InternalException,
            ConnectionLostException {
        try {
            JSONObject devInfo = api.getDeviceInfo();
            tries = 0;
            return devInfo;
        } catch(WrongResultCodeException e) {
            if (tries >= RETRY_LIMIT) {
                SysLog.show(TAG, "Internal exception on get device info due to wrong result code");
                throw new InternalException();
            }

            SysLog.show(TAG, "Retrying due to unexpected result code");
            tries++;
            return getDeviceData();
        }
    }

    private static LinkedList<NetworkData> getAvailableWifiNetworks() throws NotConnectedException,
            InternalException, ConnectionLostException {
        try {
            LinkedList<NetworkData> list = api.getAvailableWifiNetworks();
            tries = 0;
            return list;
        } catch(WrongResultCodeException e) {
            if (tries >= RETRY_LIMIT) {
                SysLog.show(TAG, "Internal exception on get available wifi networks due to wrong result code");
                throw new InternalException();
            }

            tries++;
            return getAvailableWifiNetworks();
        }
    }

    /**
     * Also retries on InternalException from the Api, sharing the same tries budget with wrong
     * result codes, and throws a new InternalException once tries reaches RETRY_LIMIT.
     */
    private static NetworkConfigData getDeviceWifi() throws NotConnectedException,
            InternalException, ConnectionLostException {
        try {
            NetworkConfigData ncd = api.getCurrentWifi();
            SysLog.show(TAG, "Got current wifi from api");
            tries = 0;
            return ncd;
        } catch (InternalException e) {
            if(tries >= RETRY_LIMIT) {
                SysLog.show(TAG, "Internal exception on get device wifi");
                throw new InternalException();
            }

            tries++;
            return getDeviceWifi();
        } catch (WrongResultCodeException e) {
            if (tries >= RETRY_LIMIT) {
                SysLog.show(TAG, "Internal exception on get device wifi due to wrong result code");
                throw new InternalException();
            }

            tries++;
            return getDeviceWifi();
        }
    }

    /**
     * Copies the map values into a list so they can be read by index while each stored thread is
     * interrupted.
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

}
