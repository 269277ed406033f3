package com.duowan.system.appapk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;

import java.io.File;

/**
 * 获取应用app相关信息的工具类. <br/>
 */
public class AppInfo {


	/**
	 * 判断该应用是否已经安装在这个设备中
	 * 
	 * @param context
	 *            : 上下文对象
	 * @param packageName
	 *            : app的包名
	 * @return boolean 是否安装
	 */
	public static boolean isAppInstalled(Context context, String packageName) {
		// True only when getPackageInfo returns without throwing; an absent package prints a stack
		// trace and gives false.
		boolean retCode = false;
		try {
			PackageManager pm = context.getPackageManager();
			pm.getPackageInfo(packageName, 0);
			retCode = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retCode;
	}

	/**
	 * 获取app的签名信息
	 * 
	 * @param context
	 *            : 上下文对象
	 * @param packageName
	 *            : app的包名
	 * @return String app的签名信息
	 */
	public static String getAppSignature(Context context, String packageName) {
		String retCode = null;
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			if (info == null || info.signatures == null) {
				return retCode;
			}
			// An empty signatures array throws at index 0; the catch turns that into a null
			// result.
			retCode = info.signatures[0].toCharsString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retCode;
	}

	/**
	 * 获取app的安装版本号
	 * 
	 * @param context
	 *            : 上下文对象
	 * @param packageName
	 *            : app的包名
	 * @return int app的安装版本号
	 */
	public static int getAppVersionCode(Context context, String packageName) {
		// Stays -1 when the package is not installed.
		int retCode = -1;
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pinfo = pm.getPackageInfo(packageName, 0);
			retCode = pinfo.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retCode;
	}

	/**
	 * 获取app安装版本描述信息
	 * 
	 * @param context
	 *            : 上下文对象
	 * @param packageName
	 *            : app的包名
	 * @return String app安装版本号
	 */
	public static String getAppVersionName(Context context, String packageName) {
		// "" when the lookup fails, but null can come back if the installed package has no
		// versionName.
		String retCode = "";
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pinfo = pm.getPackageInfo(packageName, 0);
			retCode = pinfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retCode;
	}

	/**
	 * 获取应用app的名字描述
	 * 
	 * @param context
	 *            : 上下文对象
	 * @param packageName
	 *            : app的包名
	 * @return String 应用app的名字描述
	 */
	public static String getAppName(Context context, String packageName) {
		// "" when the package is not found.
		String retCode = "";
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);
			if (applicationInfo != null) {
				retCode = pm.getApplicationLabel(applicationInfo).toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retCode;
	}

	/**
	 * 获取applcaition安装包的大小
	 * 
	 * @param context
	 *            : 上下文对象
	 * @param packageName
	 *            : app的包名
	 * @return int applcaition安装包的大小
	 */
	public static int getAppFileSize(Context context, String packageName) {
		// Size in bytes of the public APK, or -1 on failure. The long length is cast to int, so
		// sizes above Integer.MAX_VALUE wrap.
		int retCode = -1;
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);
			File file = new File(applicationInfo.publicSourceDir);
			retCode = (int) file.length();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retCode;
	}

	/**
	 * 获取applcaition安装包的位置
	 * 
	 * @param context
	 *            : 上下文对象
	 * @param packageName
	 *            : app的包名
	 * @return String applcaition安装包的位置
	 */
	public static String getAppFileLocation(Context context, String packageName) {
		String retCode = null;
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);
			retCode = applicationInfo.publicSourceDir;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retCode;
	}

	/**
	 * 获取applcaition第一次安装的时间
	 * 
	 * @param context
	 *            : 上下文对象
	 * @param packageName
	 *            : app的包名
	 * @return long applcaition第一次安装的时间
	 */
	public static long getAppInstallTime(Context context, String packageName) {
		// firstInstallTime is read only above API 8; on 8 and below, and on failure, the result
		// stays -1.
		long retCode = -1;
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
			if (Build.VERSION.SDK_INT > 8) {
				retCode = packageInfo.firstInstallTime;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retCode;
	}

	/**
	 * 获取applcaition上次更新的时间
	 * 
	 * @param context
	 *            : 上下文对象
	 * @param packageName
	 *            : app的包名
	 * @return long applcaition上次更新的时间
	 */
	public static long getAppLastUpdateTime(Context context, String packageName) {
		// API 8 and below use the APK file's modification time instead of lastUpdateTime.
		if (Build.VERSION.SDK_INT <= 8) {
			return getAppLastUpdateTime8(context, packageName);
		}

		long retCode = -1;
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
			retCode = packageInfo.lastUpdateTime;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retCode;
	}

	/**
	 * 获取applcaition的LauncherIcon图标
	 * 
	 * @param context
	 *            : 上下文对象
	 * @param packageName
	 *            : app的包名
	 * @return Drawable applcaition的LauncherIcon图标
	 */
	public static Drawable getAppLauncherIcon(Context context, String packageName) {
		Drawable retCode = null;
		try {
			PackageManager pm = context.getPackageManager();
			retCode = pm.getApplicationIcon(packageName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retCode;
	}

	/**
	 * 获取applcaition全部的信息
	 * 
	 * @param context
	 *            : 上下文对象
	 * @param packageName
	 *            : app的包名
	 * @return PackageInfo applcaition全部的信息
	 */
	public static PackageInfo getFullPackageInfo(Context context, String packageName) {
		PackageInfo retCode = null;
		try {
			PackageManager pm = context.getPackageManager();
			// Flags are 0, so component arrays and signatures are not requested despite the method
			// name.
			retCode = pm.getPackageInfo(packageName, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retCode;
	}

	/**
	 * 获取applcaition全部的信息
	 * 
	 * @param context
	 *            : 上下文对象
	 * @param packageName
	 *            : app的包名
	 * @return ApplicationInfo applcaition全部的信息
	 */
	public static ApplicationInfo getFullApplicationInfo(Context context, String packageName) {
		ApplicationInfo retCode = null;
		try {
			PackageManager pm = context.getPackageManager();
			// Every flag that adds to an ApplicationInfo; -1 would also set MATCH_SYSTEM_ONLY.
			retCode = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA
					| PackageManager.GET_SHARED_LIBRARY_FILES | PackageManager.GET_UNINSTALLED_PACKAGES);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retCode;
	}

	///////////////////////////私有方法///////////////////////////////////
	/**
	 * <b>说明：</b> 获取applcaition上次更新的时间(SDK<=8)
	 * 
	 * @return long applcaition上次更新的时间
	 * @note :只能获取到最后一次安装时间
	 */
	private static long getAppLastUpdateTime8(Context context, String packageName) {
		// The APK file's modification time reflects only the last install, not the first.
		long retCode = -1;
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);
			File file = new File(applicationInfo.publicSourceDir);
			retCode = file.lastModified();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retCode;
	}

}
