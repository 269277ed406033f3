/*
 * Queries and switches the Wi-Fi access point through WifiManager methods found by name at run
 * time. initMethods scans WifiManager's public methods once and caches four handles in static
 * fields shared by every call; isOn and setState run it first and then check the handle they need
 * for null. Turning the hotspot on reuses the current AP configuration and is refused while
 * ordinary Wi-Fi is on or switching on.
 */
package com.duowan.system.network;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

public class WifiHotSpot {
	/**
	 * Set after the first scan even if some methods were not found, so a later call never rescans.
	 */
	private static boolean mIsInited = false;
	private static Method isWifiApEnabled = null;
	private static Method setWifiApEnabled = null;
	private static Method getWifiApConfiguration = null;
	private static Method getWifiApState = null;
	
	private static final int WIFI_AP_STATE_FAILED = 4;
	// The failed state's code from API 14 on, where 11 means disabled.
	private static final int WIFI_AP_STATE_FAILED_API14 = 14;

	public static boolean isOn(Context context)
	{			
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE); 
		if (!initMethods(wifiManager))
		{
			return false;
		}
		
		if (isWifiApEnabled == null)
		{
			return false;
		}
		
		Boolean ret = false;
		try
		{
			ret = (Boolean)isWifiApEnabled.invoke(wifiManager);
			return ret;
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return false;
	}
	
	public static boolean setState(Context context, boolean isOn)
	{
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE); 
		if (!initMethods(wifiManager))
		{
			return false;
		}
		
		// The stored AP configuration is passed back unchanged, with the on/off flag, as
		// setWifiApEnabled's two arguments; without it nothing is switched.
		WifiConfiguration apConfiguration = getWifiConfiguration(wifiManager);
		if (apConfiguration == null)
		{
			return false;
		}
		Object []para = new Object[2];
		para[0] = apConfiguration;
		para[1] = isOn;

		if (isOn)
		{
			int state = Wifi.getState(context);
			if (state == WifiManager.WIFI_STATE_ENABLING || state == WifiManager.WIFI_STATE_ENABLED)
			{
				return false;
			}
			
			// Without getWifiApState the AP state cannot be checked, so turning on is refused.
			if (getWifiApState == null)
			{
				return false;
			}
			
			int wifiApState = getWifiApState(wifiManager);
			// In a failed AP state nothing is invoked, and the method falls through to return true.
			if (wifiApState == WIFI_AP_STATE_FAILED || wifiApState == WIFI_AP_STATE_FAILED_API14)
			{
			}else
			{
				try 
				{
					if (setWifiApEnabled != null)
					{
						setWifiApEnabled.invoke(wifiManager, para);
					}
					
				} catch(Exception e) {
					e.printStackTrace();
					return false;
				}
			}
			
		}else
		{
			// Turning off skips the Wi-Fi and AP state checks and invokes the setter directly.
			try 
			{
				if (setWifiApEnabled != null)
				{
					setWifiApEnabled.invoke(wifiManager, para);
				}
				
			} catch(Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		return true;
	}
	
	private static boolean initMethods(WifiManager wifiManager)
	{
		if (mIsInited)
		{
			return true;
		}
		
		if (wifiManager == null)
		{
			return false;
		}
		
		// getMethods includes inherited public methods; when a name is overloaded, the last one
		// listed is kept.
		Method[] methods = wifiManager.getClass().getMethods();
		if (methods == null)
		{
			return false;
		}
		for(Method method : methods){
			if(method.getName().equals("isWifiApEnabled")){
				isWifiApEnabled = method;
			}else if(method.getName().equals("setWifiApEnabled")){
				setWifiApEnabled = method;
			}else if(method.getName().equals("getWifiApConfiguration")){
				getWifiApConfiguration = method;
			}else if(method.getName().equals("getWifiApState")){
				getWifiApState = method;
			}
		}
		
		mIsInited = true;
		return true;
	}
	

	private static WifiConfiguration getWifiConfiguration(WifiManager wifiManager)
	{
		WifiConfiguration apConfiguration = null;
		
		try {
			if (getWifiApConfiguration != null)
			{
				apConfiguration = (WifiConfiguration) getWifiApConfiguration.invoke(wifiManager);
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return apConfiguration;
	}
	
	/**
	 * A missing handle and a failed invocation both read as WIFI_AP_STATE_FAILED, which makes
	 * setState skip the switch.
	 */
	private static int getWifiApState(WifiManager wifiManager)
	{
		try {
			if (getWifiApState == null)
			{
				return WIFI_AP_STATE_FAILED;
			}
			return (Integer) getWifiApState.invoke(wifiManager);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return WIFI_AP_STATE_FAILED;
	}
}
