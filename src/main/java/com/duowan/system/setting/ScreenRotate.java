/*
 * Reads and writes the system accelerometer rotation setting as a boolean stored as 1 or 0.
 */
package com.duowan.system.setting;

import android.content.Context;
import android.provider.Settings;

/**
 * 屏幕旋转 
 * @file  ScreenRotate.java
 */
public class ScreenRotate {
	
	/**
	 * 判断屏幕旋转是否开启 
	 * @return  true 开启 false 关闭
	 */
	public static boolean isOn(Context context){
		int state = 0;
		try {
			// This getInt overload has no default, so a missing setting throws and the method
			// reports off.
			state = Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// Only exactly 1 counts as on, so a stored 2 reads as off.
		if(state == 1){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * 设置屏幕旋转状态 
	 * @return  true 成功 false 失败
	 */
	public static boolean setState(Context context, boolean mode){
		int state = 0;
		if(mode){
			state = 1;
    	}else{
    		state = 0;
        }
		return Settings.System
				.putInt(context.getContentResolver(),
						Settings.System.ACCELEROMETER_ROTATION, state);
	}

}
