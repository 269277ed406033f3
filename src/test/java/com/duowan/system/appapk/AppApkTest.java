/*
 * Checks the app and APK helpers under Robolectric. ApkInfo reads the package name, versions and
 * signature from an archive file. AppInfo reads details of a package that the test installs into
 * the shadowed PackageManager. ApkOperation and AppOperation are judged only by the intents they
 * start. Each test builds its own input, either a copy of the demo.apk resource, a text file or a
 * hand-made PackageInfo, and compares the helpers' answers with the expected values or fallbacks.
 * getNextStartedActivity hands back started activities in order, so each call consumes one.
 */
package com.duowan.system.appapk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppApkTest {

	/**
	 * Must match the package inside the demo.apk resource, because the archive test compares it
	 * with what ApkInfo parses from that file.
	 */
	private static final String DEMO = "com.duowan.demo";

	private final Application app = RuntimeEnvironment.getApplication();

	/** Copies the test APK (package com.duowan.demo, version 7, "1.7") to the given file. */
	private File copyDemoApk(File apk) throws Exception {
		// Creates missing parents such as cache/download; the result is ignored, so a folder that
		// already exists is fine.
		apk.getParentFile().mkdirs();
		// Files.copy without REPLACE_EXISTING throws if the target exists, so each test copies to
		// a given path only once.
		try (InputStream in = getClass().getResourceAsStream("/demo.apk")) {
			Files.copy(in, apk.toPath());
		}
		return apk;
	}

	/**
	 * Gives the mode as nine characters, for example "rw-r--r--"; this only works on a file system
	 * with POSIX attributes.
	 */
	private String permissions(File file) throws Exception {
		return PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath()));
	}

	private void setPermissions(File file, String permissions) throws Exception {
		Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString(permissions));
	}

	@Test
	public void apkArchiveDetailsAreRead() throws Exception {
		// ApkInfo takes a plain path string, so the copied file's path is passed instead of the
		// File.
		String path = copyDemoApk(new File(app.getFilesDir(), "demo.apk")).getPath();
		assertEquals(DEMO, ApkInfo.getApkPackageName(app, path));
		assertEquals(7, ApkInfo.getApkCodeVersion(app, path));
		assertEquals("1.7", ApkInfo.getApkVersionName(app, path));
		assertTrue(ApkInfo.isApkFormatLegal(app, path));
		// The framework's parser fails under Robolectric whenever signatures are asked for.
		assertNull(ApkInfo.getFullPackageInfo(app, path));
		// Builds the expected signature independently: the X.509 certificate in the archive's
		// META-INF/DEMO.RSA entry, wrapped in a Signature and turned into its character form, must
		// equal what getApkSignature returns from the path alone.
		try (ZipFile zip = new ZipFile(path)) {
			Certificate signer = CertificateFactory.getInstance("X.509")
					.generateCertificate(zip.getInputStream(zip.getEntry("META-INF/DEMO.RSA")));
			assertEquals(new Signature(signer.getEncoded()).toCharsString(), ApkInfo.getApkSignature(path));
		}
	}

	@Test
	public void fileThatIsNoApkGivesTheFallbacks() throws Exception {
		// The name ends in .apk but the content is plain text, so the name alone must not make it
		// count as an archive.
		File text = new File(app.getFilesDir(), "text.apk");
		Files.write(text.toPath(), "no archive".getBytes("UTF-8"));
		String path = text.getPath();
		// Fallbacks differ by method: null for the package name, version name and signature, -1
		// for the version code and false for the format check.
		assertNull(ApkInfo.getApkPackageName(app, path));
		assertEquals(-1, ApkInfo.getApkCodeVersion(app, path));
		assertNull(ApkInfo.getApkVersionName(app, path));
		assertFalse(ApkInfo.isApkFormatLegal(app, path));
		assertNull(ApkInfo.getApkSignature(path));
	}

	@Test
	public void installOpensCachedApkToTheInstaller() throws Exception {
		// A copy outside the cache directory is still handed to the installer by file URI, and its
		// mode is checked at the end to be left alone.
		File outside = copyDemoApk(new File(app.getFilesDir(), "demo.apk"));
		setPermissions(outside, "rw-------");
		ApkOperation.installAPK(app, outside);
		assertEquals(Uri.fromFile(outside), shadowOf(app).getNextStartedActivity().getData());

		File cache = app.getCacheDir();
		File folder = new File(cache, "download");
		File apk = copyDemoApk(new File(folder, "demo.apk"));
		// The cache directory, the download folder and the file are all made owner-only, so the
		// later checks show what installAPK opened up.
		setPermissions(cache, "rwx------");
		setPermissions(folder, "rwx------");
		setPermissions(apk, "rw-------");
		ApkOperation.installAPK(app, apk);
		// The installer intent is ACTION_VIEW on a file URI with the package-archive MIME type,
		// and it carries FLAG_ACTIVITY_NEW_TASK because it is started from an application context
		// rather than an activity.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(apk), intent.getData());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// After installing from the cache, the file is readable by all and every directory from
		// the cache down is readable and searchable by all, while the file outside the cache keeps
		// rw-------.
		assertEquals("rw-r--r--", permissions(apk));
		assertEquals("rwxr-xr-x", permissions(folder));
		assertEquals("rwxr-xr-x", permissions(cache));
		assertEquals("rw-------", permissions(outside));
	}

	@Test
	public void installedAppDetailsAreRead() throws Exception {
		File apk = copyDemoApk(new File(app.getFilesDir(), "demo.apk"));
		// A hand-built PackageInfo whose publicSourceDir points at a real file, so the size and
		// location results can be checked against that file.
		PackageInfo info = new PackageInfo();
		info.packageName = DEMO;
		info.versionCode = 7;
		info.versionName = "1.7";
		info.firstInstallTime = 1000L;
		info.lastUpdateTime = 2000L;
		info.signatures = new Signature[] { new Signature("0a0b") };
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = DEMO;
		info.applicationInfo.nonLocalizedLabel = "Demo";
		info.applicationInfo.publicSourceDir = apk.getPath();
		shadowOf(app.getPackageManager()).installPackage(info);
		// The icon is set separately on the shadow, and assertSame below requires that very object
		// back, not a copy.
		Drawable icon = new ColorDrawable(0xff00aa00);
		shadowOf(app.getPackageManager()).setApplicationIcon(DEMO, icon);

		assertTrue(AppInfo.isAppInstalled(app, DEMO));
		// The expected signature is the same text the Signature was built from.
		assertEquals("0a0b", AppInfo.getAppSignature(app, DEMO));
		assertEquals(7, AppInfo.getAppVersionCode(app, DEMO));
		assertEquals("1.7", AppInfo.getAppVersionName(app, DEMO));
		assertEquals("Demo", AppInfo.getAppName(app, DEMO));
		assertEquals(apk.length(), AppInfo.getAppFileSize(app, DEMO));
		assertEquals(apk.getPath(), AppInfo.getAppFileLocation(app, DEMO));
		assertEquals(1000L, AppInfo.getAppInstallTime(app, DEMO));
		assertEquals(2000L, AppInfo.getAppLastUpdateTime(app, DEMO));
		assertSame(icon, AppInfo.getAppLauncherIcon(app, DEMO));
		assertEquals(DEMO, AppInfo.getFullPackageInfo(app, DEMO).packageName);
		assertEquals(DEMO, AppInfo.getFullApplicationInfo(app, DEMO).packageName);
	}

	@Test
	public void unknownAppGivesTheFallbacks() {
		// This package is never installed. The fallbacks are null for the signature, location,
		// icon and both info objects, -1 for the version code, size and both times, and an empty
		// string for the version name and the app name.
		String name = "com.duowan.absent";
		assertFalse(AppInfo.isAppInstalled(app, name));
		assertNull(AppInfo.getAppSignature(app, name));
		assertEquals(-1, AppInfo.getAppVersionCode(app, name));
		assertEquals("", AppInfo.getAppVersionName(app, name));
		assertEquals("", AppInfo.getAppName(app, name));
		assertEquals(-1, AppInfo.getAppFileSize(app, name));
		assertNull(AppInfo.getAppFileLocation(app, name));
		assertEquals(-1, AppInfo.getAppInstallTime(app, name));
		assertEquals(-1, AppInfo.getAppLastUpdateTime(app, name));
		assertNull(AppInfo.getAppLauncherIcon(app, name));
		assertNull(AppInfo.getFullPackageInfo(app, name));
		assertNull(AppInfo.getFullApplicationInfo(app, name));
	}

	@Test
	public void uninstallAsksToDeleteThePackage() {
		// Uninstall is expected as ACTION_DELETE on a "package:" URI naming the package.
		AppOperation.uninstallApp(app, DEMO);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, intent.getAction());
		assertEquals(Uri.parse("package:" + DEMO), intent.getData());
	}

	@Test
	public void runStartsTheLauncherActivity() {
		// The launcher entry is registered only for MAIN plus LAUNCHER limited to DEMO, so runApp
		// finds it for DEMO. For the absent package nothing resolves and no activity is started.
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = DEMO;
		launcher.activityInfo.name = DEMO + ".Main";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(DEMO), launcher);
		AppOperation.runApp(app, DEMO);
		assertEquals(new ComponentName(DEMO, DEMO + ".Main"), shadowOf(app).getNextStartedActivity().getComponent());
		AppOperation.runApp(app, "com.duowan.absent");
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
