/*
 * Opens the system installer for an APK file. If the file's path starts with the app's cache
 * directory, it first runs chmod on that directory and on each directory below it on the way to
 * the file. Directories get 755 and the file gets 644. It then sends an ACTION_VIEW intent with
 * the APK MIME type.
 */
package com.duowan.system.appapk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * 安装包操作相关工具类. <br/>
 */
public class ApkOperation {

	//////////////////////////公有方法///////////////////////////////////
	/**
	 * 安装APK安装包
	 * 
	 * @param context
	 *            :  上下文对象
	 * @param file
	 *            : 安装包文件对象
	 */
	public static void installAPK(Context context, File file) {
		String cachePath = context.getCacheDir().getPath();
		String filePath = file.getPath();
		// Example: with cache "/d/cache" and file "/d/cache/a/b.apk", the first search starts at
		// the end of the cache path and finds its '/', so "/d/cache" gets 755. The next search
		// finds "/d/cache/a", which also gets 755. Then no '/' is left, so the file gets 644.
		if (filePath.startsWith(cachePath)) {
			int firstIndex = 0;
			int endIndex = 0;
			String directory = null;

			// 安装包位于缓存目录时, 逐级放开目录及文件的访问权限
			while (true) {
				if (firstIndex == 0) {
					endIndex = cachePath.length();
				} else {
					endIndex = firstIndex + 1;
				}

				firstIndex = filePath.indexOf("/", endIndex);
				if (firstIndex == -1) {
					setPermissionToDirectory(filePath, "644");
					break;
				} else {
					directory = filePath.substring(0, firstIndex);
					setPermissionToDirectory(directory, "755");
				}
			}
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets the installer start even when context is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	//////////////////////////私有方法///////////////////////////////

	private static void setPermissionToDirectory(String path, String permission) {
		try {
			Runtime runtime = Runtime.getRuntime();
			String[] command = new String[] { "chmod", permission, path };
			Process process = runtime.exec(command);
			// Waits, so the installer starts only after the change; destroy closes the streams.
			process.waitFor();
			process.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
