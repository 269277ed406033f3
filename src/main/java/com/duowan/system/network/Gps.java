package com.duowan.system.network;

import android.content.Context;
import android.location.LocationManager;

public class Gps {
	/**
	 * True when the GPS location provider is switched on.
	 */
	public static boolean isSwitchOpened(Context context)
	{
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
}
