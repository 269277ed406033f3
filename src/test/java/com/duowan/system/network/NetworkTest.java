/*
 * Checks the network switch helpers against Robolectric's shadowed system services. Airplane mode
 * is checked through Settings and an SDK level, Bluetooth and Wi-Fi through their on/off setters,
 * and mobile data through the "mobile_data" secure setting. It also covers the connection type
 * taken from the active network, Wi-Fi signal and link speed, and the conditions for turning on
 * the hotspot. State is put in place through the shadows or Settings and then read back through
 * the library.
 */
package com.duowan.system.network;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Replaces the active network with a connected one of the given type. Both
	 * MobileData.isConnected and Wifi.isWifiConnected are expected to judge by that type.
	 */
	private void setActiveNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private WifiManager wifiManager() {
		return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	}

	@Test
	public void airplaneModeIsReadAndOnlyWrittenBeforeApi17() {
		// At the default SDK level, setMode must refuse: it returns false, leaves the setting at 1
		// and sends no broadcast.
		Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
		assertTrue(AirplaneMode.isInMode(app));
		assertFalse(AirplaneMode.setMode(app, false));
		assertTrue(AirplaneMode.isInMode(app));
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

		// SDK_INT is overwritten by reflection to 16 and restored in finally, so later tests see
		// the real level even if the assertion fails.
		int sdk = Build.VERSION.SDK_INT;
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 16);
		try {
			assertTrue(AirplaneMode.setMode(app, false));
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		assertFalse(AirplaneMode.isInMode(app));
		// At level 16 the write succeeds, and the first recorded broadcast is
		// ACTION_AIRPLANE_MODE_CHANGED with "state" false.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(Intent.ACTION_AIRPLANE_MODE_CHANGED, sent.get(0).getAction());
		assertFalse(sent.get(0).getBooleanExtra("state", true));
	}

	@Test
	public void bluetoothIsSwitchedOnAndOffOnly() {
		// Only STATE_ON and STATE_OFF are accepted. STATE_TURNING_ON returns false and leaves the
		// adapter off.
		assertTrue(BlueTooth.setState(app, BluetoothAdapter.STATE_ON));
		assertEquals(BluetoothAdapter.STATE_ON, BlueTooth.getState(app));
		assertTrue(BlueTooth.setState(app, BluetoothAdapter.STATE_OFF));
		assertEquals(BluetoothAdapter.STATE_OFF, BlueTooth.getState(app));
		assertFalse(BlueTooth.setState(app, BluetoothAdapter.STATE_TURNING_ON));
		assertEquals(BluetoothAdapter.STATE_OFF, BlueTooth.getState(app));
	}

	@Test
	public void mobileDataStateAndConnection() {
		// The "mobile_data" secure setting drives isOn: 1 means on and 0 means off.
		Settings.Secure.putInt(app.getContentResolver(), "mobile_data", 1);
		assertTrue(MobileData.isOn(app));
		Settings.Secure.putInt(app.getContentResolver(), "mobile_data", 0);
		assertFalse(MobileData.isOn(app));

		// With a mobile network active, only the mobile check is true, and switching mobile data
		// on through setState is refused here.
		setActiveNetwork(ConnectivityManager.TYPE_MOBILE);
		assertTrue(MobileData.isConnected(app));
		assertFalse(Wifi.isWifiConnected(app));
		assertFalse(MobileData.setState(app, true));
	}

	@Test
	public void wifiStateConnectionAndSignal() {
		// As with Bluetooth, only ENABLED and DISABLED are accepted, and ENABLING leaves the state
		// unchanged.
		assertTrue(Wifi.setState(app, WifiManager.WIFI_STATE_ENABLED));
		assertEquals(WifiManager.WIFI_STATE_ENABLED, Wifi.getState(app));
		assertTrue(Wifi.setState(app, WifiManager.WIFI_STATE_DISABLED));
		assertEquals(WifiManager.WIFI_STATE_DISABLED, Wifi.getState(app));
		assertFalse(Wifi.setState(app, WifiManager.WIFI_STATE_ENABLING));
		assertEquals(WifiManager.WIFI_STATE_DISABLED, Wifi.getState(app));

		setActiveNetwork(ConnectivityManager.TYPE_WIFI);
		assertTrue(Wifi.isWifiConnected(app));
		assertFalse(MobileData.isConnected(app));

		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setRssi(-70);
		shadowOf(info).setLinkSpeed(54);
		shadowOf(wifiManager()).setConnectionInfo(info);
		// The expected level is computed with the library's own MAX_WIFI_RSSI, so the check
		// follows that constant.
		assertEquals(WifiManager.calculateSignalLevel(-70, Wifi.MAX_WIFI_RSSI), Wifi.getWifiSignalLevel(app));
		assertEquals(54, Wifi.getWifiLinkSpeed(app));
	}

	@Test
	public void hotspotEnablingIsRefusedWithoutConfigurationOrWhileWifiIsOn() {
		// With no hotspot configuration, the hotspot is off and turning it on is refused.
		assertFalse(WifiHotSpot.isOn(app));
		assertFalse(WifiHotSpot.setState(app, true));

		// Even with a configuration, enabling is refused while Wi-Fi is on, and succeeds only
		// after Wi-Fi is turned off.
		wifiManager().setWifiApConfiguration(new WifiConfiguration());
		Wifi.setState(app, WifiManager.WIFI_STATE_ENABLED);
		assertFalse(WifiHotSpot.setState(app, true));
		assertFalse(WifiHotSpot.isOn(app));
		Wifi.setState(app, WifiManager.WIFI_STATE_DISABLED);
		assertTrue(WifiHotSpot.setState(app, true));
	}
}
