package com.duowan.system.setting;

import android.content.Context;
import android.provider.Settings;

/**
 * 屏幕亮度与超时设置
 * @file  ScreenInfo.java
 */
public class ScreenInfo {
	
	/**
	 * 判断是否自动调节亮度
	 * @return  true 自动 false 手动
	 */
	public static boolean isAutoBrightness(Context context){
		int mode = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		return mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
	}
	
	/**
	 * 获取屏幕亮度
	 * @return  亮度值, 读取失败时为 -1
	 */
	public static int getBrightness(Context context){
		return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
	}
	
	/**
	 * 获取屏幕超时时间
	 * @return  毫秒数, 读取失败时为 -1
	 */
	public static int getLightTimeout(Context context){
		return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
	}

}
