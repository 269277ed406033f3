package com.duowan.system.setting;

import android.content.ContentResolver;
import android.content.Context;

/**
 * 自动同步管理
 * @file  AutoSync.java
 */
public class AutoSync {
	
	/**
	 * 判断自动同步是否开启 
	 * @return  true 开启 false 关闭
	 */
	public static boolean isOn(Context context){
		// Reads the single master sync switch shared by all accounts and providers; context is not
		// used.
		return ContentResolver.getMasterSyncAutomatically();
	}
	
	/**
	 * 设置自动同步状态 
	 * @return  始终返回 true
	 */
	public static boolean setState(Context context, boolean isauto){
		// The setter returns nothing, so true is reported whatever the outcome.
		ContentResolver.setMasterSyncAutomatically(isauto);
		return true;
	}
	
}
