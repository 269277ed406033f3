/*
 * Checks that the AutoSync, HapticFeedback and ScreenRotate setters return true and that each isOn
 * reads back the state just set. Raw values are also written straight into Settings: a value of 2
 * counts as on for haptic feedback but as off for auto-rotate.
 */
package com.duowan.system.setting;

import static org.junit.Assert.*;

import android.app.Application;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void autoSyncIsSetAndReadBack() {
		assertTrue(AutoSync.setState(app, true));
		assertTrue(AutoSync.isOn(app));
		assertTrue(AutoSync.setState(app, false));
		assertFalse(AutoSync.isOn(app));
	}

	@Test
	public void hapticFeedbackIsSetAndReadBack() {
		assertTrue(HapticFeedback.setState(app, true));
		assertTrue(HapticFeedback.isOn(app));
		assertTrue(HapticFeedback.setState(app, false));
		assertFalse(HapticFeedback.isOn(app));
		// A raw value of 2, neither 0 nor 1, must still count as on for haptic feedback.
		Settings.System.putInt(app.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 2);
		assertTrue(HapticFeedback.isOn(app));
	}

	@Test
	public void screenRotateIsSetAndReadBack() {
		// Auto-rotate is expected to start off.
		assertFalse(ScreenRotate.isOn(app));
		assertTrue(ScreenRotate.setState(app, true));
		assertTrue(ScreenRotate.isOn(app));
		assertTrue(ScreenRotate.setState(app, false));
		assertFalse(ScreenRotate.isOn(app));
		// For auto-rotate, a raw value of 2 must count as off.
		Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 2);
		assertFalse(ScreenRotate.isOn(app));
	}
}
