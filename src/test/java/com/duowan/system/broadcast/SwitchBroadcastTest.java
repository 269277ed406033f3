/*
 * Checks SwitchBroadcast, which re-sends changes of system switches as the app's own broadcasts
 * whose actions start with "com.duowan.system.DW_" and which carry the new state in an extra. Each
 * test creates a SwitchBroadcast with flags that pick the watched switches. It then changes a
 * switch through Settings, a shadowed manager, a system broadcast or the library's setters, and
 * collects the results with sent(). The tests expect exactly one broadcast per real change, none
 * for a repeated value, none for unwatched switches and none after freeResources.
 */
package com.duowan.system.broadcast;

import static com.duowan.system.broadcast.SwitchBroadcast.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import com.duowan.system.setting.AutoSync;
import com.duowan.system.setting.HapticFeedback;
import com.duowan.system.setting.ScreenRotate;
import com.duowan.system.stubs.ContentService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SwitchBroadcastTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** The app's own broadcasts sent since the last call. */
	private List<Intent> sent() {
		// Runs the queued main-looper work first, so that settings observers and receivers have
		// already reacted before anything is collected.
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> own = new ArrayList<Intent>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			// The shadow also records the system broadcasts the test sends itself, so only actions
			// with the library's prefix are kept.
			if (intent.getAction().startsWith("com.duowan.system.DW_")) {
				own.add(intent);
			}
		}
		// Clearing makes each call report only what happened since the previous call, so every
		// assertion checks a single step.
		shadowOf(app).clearBroadcastIntents();
		return own;
	}

	private void assertSent(String action, int status) {
		assertSent(action, STATUS, status);
	}

	/**
	 * Requires exactly one own broadcast, and lists them in the failure message. The default
	 * UNKNOWN - 1 makes a missing extra fail even when UNKNOWN is the expected value.
	 */
	private void assertSent(String action, String extra, int value) {
		List<Intent> own = sent();
		assertEquals(own.toString(), 1, own.size());
		assertEquals(action, own.get(0).getAction());
		assertEquals(value, own.get(0).getIntExtra(extra, UNKNOWN - 1));
	}

	private void send(String action, String extra, int value) {
		app.sendBroadcast(new Intent(action).putExtra(extra, value));
	}

	@Test
	public void settingsChangesAreRebroadcastOncePerChange() {
		// The flags are bits combined with |, and each one selects one watched switch.
		SwitchBroadcast switches = new SwitchBroadcast(app, FLAG_GPS | FLAG_MOBILEDATA | FLAG_BRIGHTNESS
				| FLAG_SCREEN_TIMEOUT | FLAG_HAPTIC | FLAG_AUTO_ROTATE);
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Switching GPS off must give OFF, and switching it back on must give ON.
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		assertSent(DW_ACTION_GPS_CHANGED, OFF);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		assertSent(DW_ACTION_GPS_CHANGED, ON);

		Settings.Secure.putInt(app.getContentResolver(), "mobile_data", 1);
		assertSent(DW_ACTION_MOBILEDATA_CHANGED, ON);
		// Writing the same "mobile_data" value again must not send another broadcast.
		Settings.Secure.putInt(app.getContentResolver(), "mobile_data", 1);
		assertTrue(sent().isEmpty());

		// Brightness sends its level, 120 here, in the BRIGHTNESS extra. A change of brightness
		// mode reuses the same action with AUTO_BRIGHTNESS set to ON.
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 120);
		assertSent(DW_ACTION_SCREEN_BRIGHTNESS_CHANGED, BRIGHTNESS, 120);
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		assertSent(DW_ACTION_SCREEN_BRIGHTNESS_CHANGED, AUTO_BRIGHTNESS, ON);

		// The timeout goes out in the TIMEOUT extra as the value written (30000). Writing 30000
		// again sends nothing.
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
		assertSent(DW_ACTION_SCREEN_TIMEOUT_CHANGED, TIMEOUT, 30000);
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
		assertTrue(sent().isEmpty());

		HapticFeedback.setState(app, true);
		assertSent(DW_ACTION_HAPTIC_CHANGED, ON);
		HapticFeedback.setState(app, false);
		assertSent(DW_ACTION_HAPTIC_CHANGED, OFF);

		ScreenRotate.setState(app, true);
		assertSent(DW_ACTION_AUTOROTATE_CHANGED, ON);
		// A second true for auto-rotate is not a change, so nothing is expected.
		ScreenRotate.setState(app, true);
		assertTrue(sent().isEmpty());
		switches.freeResources();
	}

	@Test
	public void systemBroadcastsAreRebroadcastOncePerChange() {
		SwitchBroadcast switches = new SwitchBroadcast(app, FLAG_WIFI | FLAG_BLUETOOTH | FLAG_WIFI_HOTSPOT
				| FLAG_SCREEN | FLAG_AIRPLANE);
		// Throws away anything produced while the receivers were registered, so the first check
		// sees only the Wi-Fi change.
		sent();
		// For Wi-Fi the raw WifiManager state (ENABLING) is forwarded, not ON or OFF, and the same
		// state sent twice is re-sent only once.
		send(WifiManager.WIFI_STATE_CHANGED_ACTION, WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLING);
		assertSent(DW_ACTION_WIFI_CHANGED, WifiManager.WIFI_STATE_ENABLING);
		send(WifiManager.WIFI_STATE_CHANGED_ACTION, WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLING);
		assertTrue(sent().isEmpty());

		send(BluetoothAdapter.ACTION_STATE_CHANGED, BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON);
		// Bluetooth also forwards the raw adapter state, here STATE_ON.
		assertSent(DW_ACTION_BLUETOOTH_CHANGED, BluetoothAdapter.STATE_ON);

		// Unlike Wi-Fi and Bluetooth, the hotspot state is reduced to ON or OFF, and the value 13
		// sent here is expected as OFF.
		send("android.net.wifi.WIFI_AP_STATE_CHANGED", "wifi_state", 13);
		assertSent(DW_ACTION_WIFI_HOTSPOT_CHANGED, OFF);

		// The screen state comes from the action alone, with no extra. A second SCREEN_ON is not a
		// change.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertSent(DW_ACTION_SCREEN_CHANGED, OFF);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertSent(DW_ACTION_SCREEN_CHANGED, ON);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertTrue(sent().isEmpty());

		// The airplane state is read from the boolean "state" extra.
		app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
		assertSent(DW_ACTION_AIRPLANE_CHANGED, ON);
		switches.freeResources();
	}

	@Test
	public void autoSyncChangesAreRebroadcast() throws Exception {
		// install() empties the listener list, so it has to come before the SwitchBroadcast;
		// otherwise the auto-sync listener registered by the constructor would be dropped.
		ContentService.install();
		SwitchBroadcast switches = new SwitchBroadcast(app, FLAG_AUTOSYNC);
		AutoSync.setState(app, true);
		// setState alone is not reported. Only reportSyncSettingsChanged calls the listeners, and
		// a second report with the setting unchanged sends nothing.
		ContentService.reportSyncSettingsChanged();
		assertSent(DW_ACTION_AUTOSYNC_CHANGED, ON);
		ContentService.reportSyncSettingsChanged();
		assertTrue(sent().isEmpty());
		AutoSync.setState(app, false);
		ContentService.reportSyncSettingsChanged();
		assertSent(DW_ACTION_AUTOSYNC_CHANGED, OFF);
		switches.freeResources();
	}

	@Test
	public void flagsSelectTheWatchedSwitches() {
		// With only FLAG_AIRPLANE set, the haptic and rotate changes made next must produce
		// nothing.
		SwitchBroadcast airplane = new SwitchBroadcast(app, FLAG_AIRPLANE);
		HapticFeedback.setState(app, true);
		ScreenRotate.setState(app, true);
		assertTrue(sent().isEmpty());
		app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
		assertSent(DW_ACTION_AIRPLANE_CHANGED, ON);
		// The first instance is freed before the second is made, so the airplane broadcast below
		// could only be caught by the haptic-only instance, which must ignore it.
		airplane.freeResources();

		SwitchBroadcast haptic = new SwitchBroadcast(app, FLAG_HAPTIC);
		app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", false));
		assertTrue(sent().isEmpty());
		// Haptic feedback was left on above, so setting it off is a change and gives OFF.
		HapticFeedback.setState(app, false);
		assertSent(DW_ACTION_HAPTIC_CHANGED, OFF);
		haptic.freeResources();
	}

	@Test
	public void freeResourcesStopsEveryRebroadcast() throws Exception {
		// The content service is registered so that the FLAG_ALL instance can add its sync
		// listener and freeResources can remove it again.
		ContentService.install();
		new SwitchBroadcast(app, FLAG_ALL).freeResources();
		// Clears any broadcasts produced while the instance was created and freed.
		sent();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Settings.Secure.putInt(app.getContentResolver(), "mobile_data", 1);
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 80);
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
		HapticFeedback.setState(app, true);
		ScreenRotate.setState(app, true);
		AutoSync.setState(app, true);
		ContentService.reportSyncSettingsChanged();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
		assertTrue(sent().isEmpty());
	}
}
