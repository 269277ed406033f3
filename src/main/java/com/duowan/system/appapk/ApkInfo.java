/*
 * Reads facts about an APK archive on disk without installing it. The signature comes from one of
 * two sources. The first is the platform's PackageParser, reached by reflection with the method
 * shapes of each API level. The second is the certificates on the archive's JAR entries. Both give
 * the first signer as a hex string from Signature.toCharsString. Each other public method makes
 * one getPackageArchiveInfo call and maps a null result or a caught exception to a fixed value:
 * null, -1 or false. All methods are static and keep no state between calls, so they can be called
 * in any order.
 */
package com.duowan.system.appapk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.HashSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * 安装包相关操作的工具类. <br/>
 */
public class ApkInfo {

	/**
	 * 获取安装包的签名信息
	 * 
	 * @param fullPath
	 *            : apk包完整路径
	 * @return : 安装包的签名字符串
	 */
	public static String getApkSignature(String fullPath) {
		// Picks a reflective path by API level, because each path calls the hidden parser's
		// generatePackageInfo with a different parameter list. Level 8 uses three parameters, 9 to
		// 15 use five, 16 uses six and the level-17 path uses seven. Levels 17 to 20 take the
		// level-17 path. Level 21 dropped those members, so every other value, including those
		// below 8, reads the archive's JAR signature instead. The result is null whenever the
		// chosen path fails.
		String retCode = null;
		// SDK_INT is read on the running device, so one build takes a different path on each
		// platform level.
		switch (Build.VERSION.SDK_INT) {
		case 8:
			retCode = getApkSignatureLevel8(fullPath);
			break;
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
			retCode = getApkSignatureLevel9(fullPath);
			break;
		case 16:
			retCode = getApkSignatureLevel16(fullPath);
			break;
		case 17:
		case 18:
		case 19:
		case 20:
			retCode = getApkSignatureLevel17(fullPath);
			break;
		default:
			retCode = getApkSignatureLevel21(fullPath);
			break;
		}
		return retCode;
	}

	/**
	 * 获取apk包的包名信息
	 * 
	 * @param context
	 *            : 上下文对象
	 * @param fullPath
	 *            : apk包完整路径
	 * @return : apk包的包名信息
	 */
	public static String getApkPackageName(Context context, String fullPath) {
		PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo = null;
		// Any exception is printed and leaves packageInfo null, so an unreadable file and an
		// archive the parser rejects give the same null.
		try {
			packageInfo = pm.getPackageArchiveInfo(fullPath, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (packageInfo == null) {
			return null;
		}
		return packageInfo.packageName;
	}

	/**
	 * 获取apk包的版本号信息
	 * 
	 * @param context
	 *            : 上下文对象
	 * @param fullPath
	 *            : apk包完整路径
	 * @return : apk包的版本号信息
	 */
	public static int getApkCodeVersion(Context context, String fullPath) {
		PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = pm.getPackageArchiveInfo(fullPath, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// -1 marks failure here; it is the only value this method returns without reading a parsed
		// archive.
		if (packageInfo == null) {
			return -1;
		}
		return packageInfo.versionCode;
	}

	/**
	 * 获取apk包的版本描述信息
	 * 
	 * @param context
	 *            : 上下文对象
	 * @param fullPath
	 *            : apk包完整路径
	 * @return : apk包的版本描述信息
	 */
	public static String getApkVersionName(Context context, String fullPath) {
		PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = pm.getPackageArchiveInfo(fullPath, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (packageInfo == null) {
			return null;
		}
		// versionName may be null for an archive whose manifest sets none, so a null return does
		// not by itself mean the parse failed.
		return packageInfo.versionName;
	}

	/**
	 * 获取apk包的全部信息
	 * 
	 * @param context
	 *            : 上下文对象
	 * @param fullPath
	 *            : apk包完整路径
	 * @return : apk包信息PackageInfo
	 */
	public static PackageInfo getFullPackageInfo(Context context, String fullPath) {
		PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			// The nine flags ask one parse for activities, configurations, gids, instrumentation,
			// permissions, providers, receivers, services and signatures; a failure comes back as
			// a null PackageInfo rather than as a fixed field value.
			int flags = PackageManager.GET_ACTIVITIES | PackageManager.GET_CONFIGURATIONS | PackageManager.GET_GIDS | 
					PackageManager.GET_INSTRUMENTATION | PackageManager.GET_PERMISSIONS | PackageManager.GET_PROVIDERS | 
					PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES | PackageManager.GET_SIGNATURES;
			
			packageInfo = pm.getPackageArchiveInfo(fullPath, flags);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return packageInfo;
	}

	/**
	 * 检测这个apk包文件是否是合法的
	 * 
	 * @param context
	 *            : 上下文对象
	 * @param fullPath
	 *            : apk包完整路径
	 * @return : 该apk包是否合法
	 */
	public static boolean isApkFormatLegal(Context context, String fullPath) {
		PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = pm.getPackageArchiveInfo(fullPath, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Legal here means only that getPackageArchiveInfo with flags 0 returned a result; this
		// method checks nothing further about the archive.
		if (packageInfo == null) {
			return false;
		}

		return true;
	}

	// ////////////////////////私有方法///////////////////////////////

	private static String getApkSignatureLevel8(String fullPath) {
		// These names are resolved at run time; a platform without the class, or without a member
		// with exactly the listed parameter types, makes the lookup throw, which ends in the null
		// return below.
		final String PACKAGEPARSER_CLASS_NAME = "android.content.pm.PackageParser";
		final String PARSEPACKAGE_METHOD_NAME = "parsePackage";
		final String SUBCLASS_PACKAGE_CLASS_NAME = "Package";
		final String COLLECTCERTIFICATES_METHOD_NAME = "collectCertificates";
		final String GENERATEPACKAGEINFO_METHOD_NAME = "generatePackageInfo";

		try {
			Class<?> parserClass = Class.forName(PACKAGEPARSER_CLASS_NAME);
			// The parser is built from the archive path, and every reflective call below goes to
			// that one instance.
			Constructor<?> constructor = parserClass.getConstructor(new Class[] { String.class });
			// 分析这个apk包, 获取Package类
			Method parseMethod = parserClass.getMethod(PARSEPACKAGE_METHOD_NAME, new Class[] { File.class, String.class, DisplayMetrics.class, int.class });
			// 获取签名信息的方法
			Class<?>[] innerClass = parserClass.getClasses();
			Class<?> packageClass = null;
			// getClasses lists only public member classes, and the match uses the binary name with
			// '$', so Package is found only as the public nested class PackageParser$Package.
			for (int i = 0; i < innerClass.length; i++) {
				if (innerClass[i].getName().equals(PACKAGEPARSER_CLASS_NAME + "$" + SUBCLASS_PACKAGE_CLASS_NAME)) {
					packageClass = innerClass[i];
					break;
				}
			}
			// The Package class found by the loop is a parameter type in this lookup and the next,
			// so both depend on the loop having matched it.
			Method collectCertificates = parserClass.getMethod(COLLECTCERTIFICATES_METHOD_NAME, new Class[] { packageClass, int.class });
			// 获取信息的方法
			Method generatePackageInfoMethod = parserClass.getMethod(GENERATEPACKAGEINFO_METHOD_NAME, new Class[] { packageClass,
					int[].class, int.class });
			// 这里开始执行获取
			Object packageParser = constructor.newInstance(fullPath);
			// A new DisplayMetrics has zeroed fields; setToDefaults gives it the platform defaults
			// before parsePackage receives it.
			DisplayMetrics metrics = new DisplayMetrics();
			metrics.setToDefaults();
			// The same path serves as the archive file and as the path string, and 0 passes no
			// parse flags.
			Object pkg = parseMethod.invoke(packageParser, new Object[] { new File(fullPath), fullPath, metrics, Integer.valueOf(0) });
			// A null Package means the parse failed, so no later step is tried.
			if (pkg == null) {
				return null;
			}
			// Fills the parsed Package with its certificates before generatePackageInfo reads it;
			// the return value is not used.
			collectCertificates.invoke(packageParser, pkg, Integer.valueOf(0));
			// GET_SIGNATURES selects the signatures; null fills the int[] parameter.
			PackageInfo info = (PackageInfo) generatePackageInfoMethod.invoke(packageParser, pkg, null, Integer.valueOf(PackageManager.GET_SIGNATURES));
			// A missing or empty signature array gives null; otherwise only the first entry is
			// returned, so with several signers the rest are dropped.
			if ((info == null) || (info.signatures == null) || (info.signatures.length <= 0)) {
				return null;
			}
			// toCharsString writes two hex characters per byte, so a 700-byte signature becomes a
			// 1,400-character string.
			return info.signatures[0].toCharsString();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			// Exceptions thrown inside parsePackage, collectCertificates or generatePackageInfo
			// arrive wrapped in InvocationTargetException, so they too end at the null return.
			e.printStackTrace();
		}
		// Caught exceptions are only printed; the caller sees nothing but null.
		return null;
	}

	/**
	 * Follows the same steps as getApkSignatureLevel8; only the generatePackageInfo lookup and
	 * call differ, with two long parameters added after the flags.
	 */
	private static String getApkSignatureLevel9(String fullPath) {
		final String PACKAGEPARSER_CLASS_NAME = "android.content.pm.PackageParser";
		final String PARSEPACKAGE_METHOD_NAME = "parsePackage";
		final String SUBCLASS_PACKAGE_CLASS_NAME = "Package";
		final String COLLECTCERTIFICATES_METHOD_NAME = "collectCertificates";
		final String GENERATEPACKAGEINFO_METHOD_NAME = "generatePackageInfo";

		try {
			Class<?> parserClass = Class.forName(PACKAGEPARSER_CLASS_NAME);
			Constructor<?> constructor = parserClass.getConstructor(new Class[] { String.class });
			// 分析这个apk包, 获取Package类
			Method parseMethod = parserClass.getMethod(PARSEPACKAGE_METHOD_NAME, new Class[] { File.class, String.class, DisplayMetrics.class, int.class });
			// 获取签名信息的方法
			Class<?>[] innerClass = parserClass.getClasses();
			Class<?> packageClass = null;
			for (int i = 0; i < innerClass.length; i++) {
				if (innerClass[i].getName().equals(PACKAGEPARSER_CLASS_NAME + "$" + SUBCLASS_PACKAGE_CLASS_NAME)) {
					packageClass = innerClass[i];
					break;
				}
			}
			Method collectCertificates = parserClass.getMethod(COLLECTCERTIFICATES_METHOD_NAME, new Class[] { packageClass, int.class });
			// 获取信息的方法
			Method generatePackageInfoMethod = parserClass.getMethod(GENERATEPACKAGEINFO_METHOD_NAME, new Class[] { packageClass, int[].class, int.class, long.class, long.class });
			// 这里开始执行获取
			Object packageParser = constructor.newInstance(fullPath);
			DisplayMetrics metrics = new DisplayMetrics();
			metrics.setToDefaults();
			Object pkg = parseMethod.invoke(packageParser, new Object[] { new File(fullPath), fullPath, metrics, Integer.valueOf(0) });
			if (pkg == null) {
				return null;
			}
			collectCertificates.invoke(packageParser, pkg, Integer.valueOf(0));
			// GET_SIGNATURES again selects the signatures, and both long arguments are passed as 0.
			PackageInfo info = (PackageInfo) generatePackageInfoMethod.invoke(packageParser, pkg, null, Integer.valueOf(PackageManager.GET_SIGNATURES),
					Long.valueOf(0), Long.valueOf(0));
			if ((info == null) || (info.signatures == null) || (info.signatures.length <= 0)) {
				return null;
			}
			return info.signatures[0].toCharsString();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same steps again, with a HashSet parameter after the two longs in the generatePackageInfo
	 * lookup and call.
	 */
	private static String getApkSignatureLevel16(String fullPath) {
		final String PACKAGEPARSER_CLASS_NAME = "android.content.pm.PackageParser";
		final String PARSEPACKAGE_METHOD_NAME = "parsePackage";
		final String SUBCLASS_PACKAGE_CLASS_NAME = "Package";
		final String COLLECTCERTIFICATES_METHOD_NAME = "collectCertificates";
		final String GENERATEPACKAGEINFO_METHOD_NAME = "generatePackageInfo";

		try {
			Class<?> parserClass = Class.forName(PACKAGEPARSER_CLASS_NAME);
			Constructor<?> constructorParser = parserClass.getConstructor(new Class[] { String.class });
			// 分析这个apk包, 获取Package类
			Method parseMethod = parserClass.getMethod(PARSEPACKAGE_METHOD_NAME, new Class[] { File.class, String.class, DisplayMetrics.class, int.class });
			// 获取签名信息的方法
			Class<?>[] innerClass = parserClass.getClasses();
			Class<?> packageClass = null;
			for (int i = 0; i < innerClass.length; i++) {
				if (innerClass[i].getName().equals(PACKAGEPARSER_CLASS_NAME + "$" + SUBCLASS_PACKAGE_CLASS_NAME)) {
					packageClass = innerClass[i];
					break;
				}
			}
			Method collectCertificates = parserClass.getMethod(COLLECTCERTIFICATES_METHOD_NAME, new Class[] { packageClass, int.class });
			// 获取信息的方法
			Method generatePackageInfoMethod = parserClass.getMethod(GENERATEPACKAGEINFO_METHOD_NAME, new Class[] { packageClass, int[].class, int.class, long.class, long.class, HashSet.class });
			// 这里开始执行获取
			Object packageParser = constructorParser.newInstance(fullPath);
			DisplayMetrics metrics = new DisplayMetrics();
			metrics.setToDefaults();
			Object pkg = parseMethod.invoke(packageParser, new Object[] { new File(fullPath), fullPath, metrics, Integer.valueOf(0) });
			if (pkg == null) {
				return null;
			}
			collectCertificates.invoke(packageParser, pkg, Integer.valueOf(0));
			// A new, empty set fills the HashSet parameter; nothing in this method reads it after
			// the call.
			HashSet<String> grantedPermissions = new HashSet<String>();
			PackageInfo info = (PackageInfo) generatePackageInfoMethod.invoke(packageParser, pkg, null, Integer.valueOf(PackageManager.GET_SIGNATURES),
					Long.valueOf(0), Long.valueOf(0), grantedPermissions);
			if ((info == null) || (info.signatures == null) || (info.signatures.length <= 0)) {
				return null;
			}
			return info.signatures[0].toCharsString();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Adds one more parameter to generatePackageInfo: an instance of
	 * android.content.pm.PackageUserState, loaded by name like the parser.
	 */
	private static String getApkSignatureLevel17(String fullPath) {
		final String PACKAGEPARSER_CLASS_NAME = "android.content.pm.PackageParser";
		final String PACKAGEUSERSTATE_CLASS_NAME = "android.content.pm.PackageUserState";
		final String PARSEPACKAGE_METHOD_NAME = "parsePackage";
		final String SUBCLASS_PACKAGE_CLASS_NAME = "Package";
		final String COLLECTCERTIFICATES_METHOD_NAME = "collectCertificates";
		final String GENERATEPACKAGEINFO_METHOD_NAME = "generatePackageInfo";

		try {
			Class<?> parserClass = Class.forName(PACKAGEPARSER_CLASS_NAME);
			// Loaded before any parsing, so a platform without this class fails with
			// ClassNotFoundException and returns null without touching the archive.
			Class<?> clsUserState = Class.forName(PACKAGEUSERSTATE_CLASS_NAME);
			Constructor<?> constructorParser = parserClass.getConstructor(new Class[] { String.class });
			// getConstructor finds only public constructors, so this path needs a public
			// no-argument constructor on the user state class.
			Constructor<?> constructorUserState = clsUserState.getConstructor(new Class[] {});
			// 分析这个apk包, 获取Package类
			Method parseMethod = parserClass.getMethod(PARSEPACKAGE_METHOD_NAME, new Class[] { File.class, String.class, DisplayMetrics.class, int.class });
			// 获取签名信息的方法
			Class<?>[] innerClass = parserClass.getClasses();
			Class<?> packageClass = null;
			for (int i = 0; i < innerClass.length; i++) {
				if (innerClass[i].getName().equals(PACKAGEPARSER_CLASS_NAME + "$" + SUBCLASS_PACKAGE_CLASS_NAME)) {
					packageClass = innerClass[i];
					break;
				}
			}
			Method collectCertificates = parserClass.getMethod(COLLECTCERTIFICATES_METHOD_NAME, new Class[] { packageClass, int.class });
			// 获取信息的方法
			Method generatePackageInfoMethod = parserClass.getMethod(GENERATEPACKAGEINFO_METHOD_NAME, new Class[] { packageClass,
					int[].class, int.class, long.class, long.class, HashSet.class, clsUserState });
			// 这里开始执行获取
			Object packageParser = constructorParser.newInstance(fullPath);
			DisplayMetrics metrics = new DisplayMetrics();
			metrics.setToDefaults();
			Object pkg = parseMethod.invoke(packageParser, new Object[] { new File(fullPath), fullPath, metrics, Integer.valueOf(0) });
			if (pkg == null) {
				return null;
			}
			collectCertificates.invoke(packageParser, pkg, Integer.valueOf(0));
			HashSet<String> grantedPermissions = new HashSet<String>();
			// A fresh default user state is passed; it is built after the parse succeeds, so a
			// failed parse never creates one.
			Object userState = constructorUserState.newInstance();
			PackageInfo info = (PackageInfo) generatePackageInfoMethod.invoke(packageParser, pkg, null, Integer.valueOf(PackageManager.GET_SIGNATURES),
					Long.valueOf(0), Long.valueOf(0), grantedPermissions, userState);
			if ((info == null) || (info.signatures == null) || (info.signatures.length <= 0)) {
				return null;
			}
			return info.signatures[0].toCharsString();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads the certificates of AndroidManifest.xml from the archive's JAR signature, the one the
	 * older parser collected. An archive signed with the APK signature scheme alone gives null.
	 */
	private static String getApkSignatureLevel21(String fullPath) {
		// Declared outside the try so the finally block can close the archive on every exit,
		// including the early null returns.
		JarFile jarFile = null;
		try {
			// A JarFile opened by path verifies signed entries while they are read.
			jarFile = new JarFile(fullPath);
			// An archive with no AndroidManifest.xml entry has nothing to read certificates from,
			// so the result is null.
			JarEntry entry = jarFile.getJarEntry("AndroidManifest.xml");
			if (entry == null) {
				return null;
			}
			// The certificates are known only once the entry has been read to its end.
			InputStream input = jarFile.getInputStream(entry);
			// The buffer size changes only how many reads are made: a 20,000-byte entry takes at
			// least three reads of up to 8192 bytes before read returns -1.
			byte[] buffer = new byte[8192];
			// The loop body is empty because the bytes are discarded; only reaching the end of the
			// entry matters.
			while (input.read(buffer) != -1) {
			}
			input.close();
			// Null here means the entry carries no signature that JarFile verified.
			Certificate[] certificates = entry.getCertificates();
			if ((certificates == null) || (certificates.length <= 0)) {
				return null;
			}
			// The DER encoding of the first certificate becomes a Signature, so the result takes
			// the same hex form that the reflective paths produce with toCharsString.
			return new Signature(certificates[0].getEncoded()).toCharsString();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			// A SecurityException comes from JarFile verification when the entry's bytes do not
			// match the digests in the archive's signature files.
			e.printStackTrace();
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
		} finally {
			// Runs after the early returns too; closing the JarFile also closes any stream still
			// open on it, such as input when a read threw.
			if (jarFile != null) {
				try {
					jarFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

}
