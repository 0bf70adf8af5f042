package com.valvivo.wifi.app.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;

import com.valvivo.wifi.app.MainManager;
import com.valvivo.wifi.app.lib.SysLog;

import java.util.LinkedList;

public class WifiNetworkManager extends BroadcastReceiver {

	private static final String TAG = "WifiNetworkManager";

	private WifiManager wifi;

	private static WifiNetworkManager wifiNetworkManager = null;

	private LinkedList<String> wifiNetworkList;

	/** Report the state of the device connection */
	private boolean reportDeviceConnection;

	private String networkPrefix = "Smartbox";

	/** Set when on the wrong wifi network */
	private boolean wrongState;

	/** String constant for no current connection */
	private final static String NO_CONNECTION = "0x";

	private WifiNetworkManager(final Context context) {
		this.wifi = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		this.init();
	}

	/**
	 * Lazily created singleton without synchronization, so it should only be called from one
	 * thread; later calls ignore the context argument.
	 */
	public static WifiNetworkManager getInstance(Context context) {
		if (wifiNetworkManager == null) {
			wifiNetworkManager = new WifiNetworkManager(context);
		}
		return wifiNetworkManager;
	}

	public void init() {
		this.reportDeviceConnection = false;
		// Starts as true and is never changed in this class.
		this.wrongState = true;
		this.wifiNetworkList = new LinkedList<>();
	}

	public void reset() {
		this.init();
	}

	public void setNetworkPrefix(String str) {
		this.networkPrefix = str;
	}

	/**
	 * Set the status of reporting the successful device connection over wifi.
	 * If set then a rising edge will also occur if the check is done after the
	 * connection has been made.
	 * 
	 * @param status true to report the device connection
	 */
	public void setReportDeviceConnection(boolean status) {
		this.reportDeviceConnection = status;
		// Checking immediately means a caller that enables reporting after the connection already
		// exists still gets the ready notification.
		if (this.reportDeviceConnection && this.connectedToDevice()) {
			MainManager.deviceConnectionReady(null);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		SysLog.show(TAG, "Received data");
		String action = intent.getAction();
		SysLog.show(TAG, "Intent action: " + action);
		// Both the radio on/off change and a network connection change lead to the same device
		// check.
		if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)
				|| WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
			SysLog.show(TAG, "ON WIFI CHANGED");
			this.handleWifiChange();
		}
	}

	/**
	 * Check if not only on the correct network but also that there is an
	 * acknowledged connection
	 * 
	 * @return Return true if connected to network. False otherwise
	 */
	public boolean connectedToDevice() {
		return this.onDeviceNetwork() && this.isConnected();
	}

	/**
	 * Return the current Network SSID as a string of the connected wifi
	 * 
	 * @return SSID
	 */
	private String getCurrentWifiNetwork() {
		if (!wifi.isWifiEnabled())
			return NO_CONNECTION;
		String str = wifi.getConnectionInfo().getSSID();
		// The SSID comes back wrapped in double quotes when it decodes as text, so they are
		// stripped before comparing with the prefix.
		str = str.replace("\"", "");
		return str;
	}

	/**
	 * Return if there is a connection established.
	 * 
	 * @return true if connected
	 */
	private boolean isConnected() {
		if (!wifi.isWifiEnabled())
			return false;
		SupplicantState suppState = wifi.getConnectionInfo()
				.getSupplicantState();
		// Only a finished supplicant handshake counts as connected; associating or authenticating
		// states return false.
		return suppState == SupplicantState.COMPLETED;
	}

	/**
	 * Return if currently on the device network. This does not imply that the
	 * wifi is connected, only that the network is attempting a connection
	 * 
	 * @return true if the SSID has the form prefix_suffix with the network prefix
	 */
	private boolean onDeviceNetwork() {
		// Quotes are already removed by getCurrentWifiNetwork, so this second replace changes
		// nothing for its result; with wifi off the "0x" value has no underscore and fails the
		// length check.
		String ssid = this.getCurrentWifiNetwork().replace("\"", "");
		SysLog.show(TAG, "Currently on network: " + ssid);

		// Splitting on "_" accepts only SSIDs with exactly one underscore, e.g. "Smartbox_A1"
		// gives two parts, while "Smartbox_A_1" gives three and is rejected.
		String[] parts = ssid.split("_");

		if (parts.length != 2) {
			SysLog.show(TAG, "Got wrong length: " + parts.length);
			return false;
		}

		if (!parts[0].equals(networkPrefix)) {
			SysLog.show(TAG, "Got wrong first parameter: " + parts[0]);
			return false;
		}
		return true;
	}

	private void handleWifiChange() {
		if (this.reportDeviceConnection && this.connectedToDevice()) {
			MainManager.deviceConnectionReady(null);
		}
	}

}
