/*
 * Reads and writes the airplane-mode flag in system settings and announces a change by broadcast.
 */
package com.duowan.system.network;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

public class AirplaneMode{
	public static boolean isInMode(Context context)
	{
		boolean ret = false;
		
		// A missing setting reads as 0; only exactly 1 counts as on.
		int mode = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
		if (mode == 1)
		{
			ret = true;
		}
		
		return ret;
	}
	
	public static boolean setMode(Context context, boolean isInAirplane)
	{	
		if (android.os.Build.VERSION.SDK_INT >= 17)
		{
			return false;
		}
		
		boolean ret = false;
		int mode = isInAirplane ? 1 : 0;
		
		ret = Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, mode);
		
        Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        intent.putExtra("state", isInAirplane);
        // The broadcast is sent even when the settings write failed; the returned value is
        // putInt's result.
        context.sendBroadcast(intent);
		
		return ret;
	}
	
}
