/*
 * Reads and switches the default Bluetooth adapter's power state, returning UNKNOWN or false when
 * the device has no adapter.
 */
package com.duowan.system.network;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;

public class BlueTooth{
	public static final int UNKNOWN = -1;
	
	public static int getState(Context context)
	{
		int ret = UNKNOWN;

		// Gives the calling thread a Looper before the adapter is fetched; the check matters
		// because Looper.prepare throws if the thread already has one.
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null)
		{
			return ret;
		}
	
		ret = bluetoothAdapter.getState();
				
		return ret;
	}
	
	public static boolean setState(Context context, int state)
	{
		boolean ret = false;
		
		// Only STATE_OFF and STATE_ON are accepted; transitional states such as STATE_TURNING_ON
		// are refused with false.
		if (state != BluetoothAdapter.STATE_OFF && state != BluetoothAdapter.STATE_ON)
		{
			return ret;
		}
		
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null)
		{
			return ret;
		}
		
		try{
			if (state == BluetoothAdapter.STATE_ON)
			{
				// The result is whether enable or disable was started; a SecurityException leaves
				// it false.
				ret = bluetoothAdapter.enable();
			}else if (state == BluetoothAdapter.STATE_OFF)
			{
				ret = bluetoothAdapter.disable();
			}	
		}catch(java.lang.SecurityException e)
		{
			e.printStackTrace();
		}
		
		return ret;
	}
}
