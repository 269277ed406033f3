/*
 * Reads and writes the system haptic feedback setting through Settings.System, turning the stored
 * integer into a boolean: 0 is off and any other value is on.
 */
package com.duowan.system.setting;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

/**
 * 触感反馈设置 
 * @file  HapticFeedback.java
 */
public class HapticFeedback {
	
	/**
	 * 判断触感反馈设置是否开启 
	 * @return  true 开启 false 关闭
	 */
	public static boolean isOn(Context context){
		ContentResolver contentResolver = context.getContentResolver();
		// A missing setting falls back to 0, so it reads as off, while a stored 2 would read as
		// on.
		int val = Settings.System.getInt(contentResolver, Settings.System.HAPTIC_FEEDBACK_ENABLED, 0);
		if(val == 0){
			return false;
		}
		return true;
	}
	
	/**
	 * 设置触感反馈状态 
	 * @return  true 成功 false 失败
	 */
	public static boolean setState(Context context, boolean isOn){
		ContentResolver contentResolver = context.getContentResolver();
		// Stores 1 or 0 and returns the putInt result, which is false if the write fails.
		if(isOn){
			return Settings.System.putInt(contentResolver, Settings.System.HAPTIC_FEEDBACK_ENABLED, 1);
		}else{
			return Settings.System.putInt(contentResolver, Settings.System.HAPTIC_FEEDBACK_ENABLED, 0);
		}
	}

}
