package com.duowan.system;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.duowan.system.broadcast.SwitchBroadcast;
import com.duowan.system.setting.AutoSync;
import com.duowan.system.setting.HapticFeedback;
import com.duowan.system.setting.ScreenRotate;
import com.duowan.system.stubs.ContentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's example, run under Robolectric with "mvn -q test -Dtest=Example": a
 * SwitchBroadcast watches auto-rotate, haptic feedback and auto-sync, the switches are changed
 * through the library's setters, and each broadcast that the app receives is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The platform's "content" service, which reports auto-sync changes, is a stand-in here.
		ContentService.install();

		IntentFilter filter = new IntentFilter();
		filter.addAction(SwitchBroadcast.DW_ACTION_AUTOROTATE_CHANGED);
		filter.addAction(SwitchBroadcast.DW_ACTION_HAPTIC_CHANGED);
		filter.addAction(SwitchBroadcast.DW_ACTION_AUTOSYNC_CHANGED);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int state = intent.getIntExtra(SwitchBroadcast.STATUS, SwitchBroadcast.UNKNOWN);
				System.out.println(intent.getAction() + ": " + (state == SwitchBroadcast.ON ? "on" : "off"));
			}
		}, filter);

		SwitchBroadcast switches = new SwitchBroadcast(app, SwitchBroadcast.FLAG_AUTO_ROTATE
				| SwitchBroadcast.FLAG_HAPTIC | SwitchBroadcast.FLAG_AUTOSYNC);
		ScreenRotate.setState(app, true);
		HapticFeedback.setState(app, true);
		AutoSync.setState(app, true);
		ContentService.reportSyncSettingsChanged();
		shadowOf(Looper.getMainLooper()).idle();

		ScreenRotate.setState(app, false);
		AutoSync.setState(app, false);
		ContentService.reportSyncSettingsChanged();
		shadowOf(Looper.getMainLooper()).idle();
		switches.freeResources();
	}
}
