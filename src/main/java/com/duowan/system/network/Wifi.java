/*
 * Wraps WifiManager and ConnectivityManager for Wi-Fi radio state, connection status, signal level
 * and link speed, plus switching the radio. Lookup failures are printed and mapped to false, 0 or
 * an unknown state rather than thrown.
 */
package com.duowan.system.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class Wifi {
	public static final int UNKNOWN = -1;
	public static final int MAX_WIFI_RSSI = 5;

	public static int getState(Context context) {
		int ret = UNKNOWN;

		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) {
			// Returns the framework's WIFI_STATE_UNKNOWN, not this class's UNKNOWN, when no
			// manager is available.
			return WifiManager.WIFI_STATE_UNKNOWN;
		}

		ret = wifiManager.getWifiState();

		return ret;
	}

	public static boolean isWifiConnected(Context context) {
		try {
			ConnectivityManager cmgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cmgr == null) {
				return false;
			}

			NetworkInfo networkInfo = cmgr.getActiveNetworkInfo();
			if (networkInfo == null) {
				return false;
			}

			if (!networkInfo.isConnected()) {
				return false;
			}

			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public static int getWifiSignalLevel(Context context) {
		WifiManager wm;
		WifiInfo wifiInfo;

		try {
			wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			wifiInfo = wm.getConnectionInfo();
			if (wifiInfo == null) {
				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}

		// calculateSignalLevel maps the RSSI to a level from 0 to MAX_WIFI_RSSI - 1, that is 0 to
		// 4; 0 is also returned when no connection info is available, so the two cases look the
		// same.
		return WifiManager.calculateSignalLevel(wifiInfo.getRssi(),
				MAX_WIFI_RSSI);
	}

	public static int getWifiLinkSpeed(Context context) {
		WifiManager wm;
		WifiInfo wifiInfo;
		int speed = UNKNOWN;

		try {
			wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			wifiInfo = wm.getConnectionInfo();
			if (wifiInfo == null) {
				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}

		// Link speed in Mbps from WifiInfo; failures above return 0 rather than UNKNOWN.
		speed = wifiInfo.getLinkSpeed();

		return speed;
	}

	public static boolean setState(Context context, int state) {
		boolean ret = false;

		// Only the settled states ENABLED and DISABLED are accepted; the result is
		// setWifiEnabled's, or false on SecurityException.
		if (state != WifiManager.WIFI_STATE_ENABLED
				&& state != WifiManager.WIFI_STATE_DISABLED) {
			return false;
		}

		boolean enabled = state == WifiManager.WIFI_STATE_ENABLED;

		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		try {
			ret = wifiManager.setWifiEnabled(enabled);
		} catch (java.lang.SecurityException e) {
			e.printStackTrace();
		}

		return ret;
	}
}
