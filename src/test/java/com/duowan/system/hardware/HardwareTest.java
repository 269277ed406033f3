/*
 * Checks DeviceScreen's size figures and StorageManager's results under Robolectric. The screen
 * test writes pixel counts and densities into the application's DisplayMetrics and expects the
 * inch figures to be derived from them. The storage test expects every query and setter to return
 * false here.
 */
package com.duowan.system.hardware;

import static org.junit.Assert.*;

import android.app.Application;
import android.util.DisplayMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HardwareTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void screenFiguresComeFromDisplayMetrics() {
		// The test writes into the DisplayMetrics object that the resources return, which is the
		// object DeviceScreen is expected to read.
		DisplayMetrics dm = app.getResources().getDisplayMetrics();
		dm.widthPixels = 1080;
		dm.heightPixels = 1920;
		dm.xdpi = 400;
		dm.ydpi = 320;
		assertEquals(1080, DeviceScreen.getWidthPixels(app));
		assertEquals(1920, DeviceScreen.getHeightPixels(app));
		// Width uses xdpi and height uses ydpi: 1080 / 400 = 2.7, 1920 / 320 = 6.0, and the area
		// is 2.7 × 6.0 = 16.2. The tolerance absorbs floating-point rounding.
		assertEquals(2.7, DeviceScreen.getWidthInchs(app), 1e-9);
		assertEquals(6.0, DeviceScreen.getHeightInchs(app), 1e-9);
		assertEquals(16.2, DeviceScreen.getAreaSquareInchs(app), 1e-9);
	}

	@Test
	public void storageCallsFailWithoutTheMountService() {
		// Both mounting and unmounting the SD card are expected to fail, as is every USB query and
		// setter.
		assertFalse(StorageManager.isUsbMassStorageEnabled(app));
		assertFalse(StorageManager.setUsbMassStorageEnabled(app, true));
		assertFalse(StorageManager.isUsbConnected(app));
		assertFalse(StorageManager.isSdcardMounted(app));
		assertFalse(StorageManager.setSdcardMountState(app, true));
		assertFalse(StorageManager.setSdcardMountState(app, false));
	}
}
