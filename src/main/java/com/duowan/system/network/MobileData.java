/*
 * Reports and toggles cellular data: isOn reads the "mobile_data" secure setting, isConnected
 * inspects the active network, and setState calls ConnectivityManager's setMobileDataEnabled by
 * reflection. isOn and setState return false without acting on API level 8 or lower.
 */
package com.duowan.system.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import java.lang.reflect.Method;

public class MobileData {
	private static final int ON = 1;
	private static final int OFF = 0;

	private static final String MOBILE_DATA = "mobile_data";
	
	public static boolean isOn(Context context) {
		if (android.os.Build.VERSION.SDK_INT <= 8) {
			return false;
		}

		// An absent setting defaults to OFF; only the value ON (1) returns true.
		int state = Settings.Secure.getInt(context.getContentResolver(), MOBILE_DATA, 0);
		if (state == ON) {
			return true;
		}

		return false;
	}

	public static boolean isConnected(Context context) {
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

			// True only for a connected active network of TYPE_MOBILE, so a connected Wi-Fi
			// network gives false.
			if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
				return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public static boolean setState(Context context, boolean isOn) {
		if (android.os.Build.VERSION.SDK_INT <= 8) {
			return false;
		}

		ConnectivityManager cmgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return setStateInternal(cmgr, isOn);
	}

	private static boolean setStateInternal(ConnectivityManager cmgr, Boolean on) {
		// The primitive boolean class is needed for getMethod to match the boolean parameter; the
		// Boolean argument is unboxed by invoke.
		final Class<Boolean> booleanClass = boolean.class;

		try {
			Method method;
			method = ConnectivityManager.class.getMethod("setMobileDataEnabled",
					booleanClass);
			if (method != null) {
				Object []paraList = new Object[1];
				paraList[0] = on;
				
				boolean isAccessible = method.isAccessible();
				// The accessible flag is forced for the call and then restored to its earlier
				// value.
				method.setAccessible(true);
				method.invoke(cmgr, paraList);
				method.setAccessible(isAccessible);
			}
			
			// True means the call did not throw, not that the data state changed.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}


		return false;
	}

}
