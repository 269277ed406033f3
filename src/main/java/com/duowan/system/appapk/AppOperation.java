package com.duowan.system.appapk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * 应用App相关操作的工具类. <br/>
 */
public class AppOperation {


	//////////////////////////公有方法///////////////////////////////////
	/**
	 * 卸载apk包的程序
	 * 
	 * @param context
	 *            : 上下文对象
	 * @param packageName
	 *            : app的包名
	 */
	public static void uninstallApp(Context context, String packageName) {
		// The "package:" URI names the app to remove; ACTION_DELETE asks the system to uninstall
		// it.
		Uri uri = Uri.parse("package:" + packageName);
		Intent intent = new Intent(Intent.ACTION_DELETE, uri);
		context.startActivity(intent);
	}

	/**
	 * 运行应用的程序
	 * 
	 * @param context
	 *            : 上下文对象
	 * @param packageName
	 *            : app的包名
	 */
	public static void runApp(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		// Null when the package is not installed or has no launcher entry; nothing is started then.
		Intent appIntent = pm.getLaunchIntentForPackage(packageName);
		if (appIntent == null) {
			return;
		}
		context.startActivity(appIntent);
	}

}
