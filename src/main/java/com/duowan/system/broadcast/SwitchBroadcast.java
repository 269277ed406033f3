/*
 * Watches a chosen set of device switches and settings and re-broadcasts each change as its own
 * app-level intent. The constructor checks the bit flags one by one. For each switch it either
 * registers a settings observer or a sync listener, or adds a system action to one shared
 * IntentFilter, and then it registers a single receiver for that filter. Every callback rereads or
 * extracts the current value and compares it with the last value held in that switch's field. It
 * broadcasts only when the value differs, so repeated notifications with the same value are
 * dropped. freeResources undoes every registration made here.
 */
package com.duowan.system.broadcast;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncStatusObserver;
import android.database.ContentObserver;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;

import com.duowan.system.network.Gps;
import com.duowan.system.network.MobileData;
import com.duowan.system.network.WifiHotSpot;
import com.duowan.system.setting.AutoSync;
import com.duowan.system.setting.ScreenInfo;
import com.duowan.system.setting.ScreenRotate;

/**
 * Instances must be built on a thread that has a Looper. Each settings init method creates a
 * Handler with the no-argument constructor, which binds to the calling thread's Looper and throws
 * if there is none. The settings observers' onChange calls then run on that thread.
 */
public class SwitchBroadcast {

    /**
     * All bits are set in two's complement, so every flag test in the constructor passes and every
     * switch is watched. The other flags are single distinct bits meant to be OR-ed together, for
     * example FLAG_GPS | FLAG_WIFI gives 3 and watches both.
     */
    public static final int FLAG_ALL = -1;

    public static final int FLAG_GPS = 1;

    public static final int FLAG_WIFI = 2;

    public static final int FLAG_MOBILEDATA = 4;

    public static final int FLAG_BLUETOOTH = 8;
    
    public static final int FLAG_WIFI_HOTSPOT = 16;

    public static final int FLAG_SCREEN = 32;

    public static final int FLAG_BRIGHTNESS = 64;

    public static final int FLAG_SCREEN_TIMEOUT = 128;

    public static final int FLAG_HAPTIC = 512; //触感反馈

    public static final int FLAG_AIRPLANE = 1024; //飞行模式

    public static final int FLAG_AUTOSYNC = 2048; //自动同步

    public static final int FLAG_AUTO_ROTATE = 4096; //屏幕自动旋转

    // Status
    public static final int ON = 1;

    /**
     * ON and OFF are the values put under STATUS by the on/off-style switches. Wifi and bluetooth
     * put their raw system state there instead.
     */
    public static final int OFF = 0;

    public static final int UNKNOWN = -1; //未知

    /**
     * Key of the int extra on every DW_ACTION broadcast except brightness and timeout. Brightness
     * uses BRIGHTNESS and AUTO_BRIGHTNESS, and timeout uses TIMEOUT.
     */
    public static final String STATUS = "com.duowan.system.STATUS";

    public static final String BRIGHTNESS = "com.duowan.system.BRIGHTNESS";

    public static final String AUTO_BRIGHTNESS = "com.duowan.system.AUTO_BRIGHTNESS";

    public static final String TIMEOUT = "com.duowan.system.TIMEOUT";

    // Action定义
    public static final String DW_ACTION_GPS_CHANGED = "com.duowan.system.DW_ACTION_GPS_CHANGED";

    public static final String DW_ACTION_WIFI_CHANGED = "com.duowan.system.DW_ACTION_WIFI_CHANGED";

    public static final String DW_ACTION_MOBILEDATA_CHANGED = "com.duowan.system.DW_ACTION_MOBILEDATA_CHANGED";

    public static final String DW_ACTION_BLUETOOTH_CHANGED = "com.duowan.system.DW_ACTION_BLUETOOTH_CHANGED";
    
    public static final String DW_ACTION_WIFI_HOTSPOT_CHANGED = "com.duowan.system.DW_ACTION_WIFI_HOTSPOT_CHANGED";

    public static final String DW_ACTION_SCREEN_CHANGED = "com.duowan.system.DW_ACTION_SCREEN_CHANGED";

    public static final String DW_ACTION_SCREEN_BRIGHTNESS_CHANGED = "com.duowan.system.DW_ACTION_SCREEN_BRIGHTNESS_CHANGED";

    public static final String DW_ACTION_SCREEN_TIMEOUT_CHANGED = "com.duowan.system.DW_ACTION_SCREEN_TIMEOUT_CHANGED";

    public static final String DW_ACTION_HAPTIC_CHANGED = "com.duowan.system.DW_ACTION_HAPTIC_CHANGED";

    public static final String DW_ACTION_AIRPLANE_CHANGED = "com.duowan.system.DW_ACTION_AIRPLANE_CHANGED";

    public static final String DW_ACTION_AUTOSYNC_CHANGED = "com.duowan.system.DW_ACTION_AUTOSYNC_CHANGED";

    public static final String DW_ACTION_AUTOROTATE_CHANGED = "com.duowan.system.DW_ACTION_AUTOROTATE_CHANGED";
    
    /**
     * Action of the system hotspot broadcast, given as a literal. The receiver does not read this
     * intent's extras; it asks WifiHotSpot.isOn for the state instead.
     */
    private static final String ACTION_WIFI_AP_CHANGED = "android.net.wifi.WIFI_AP_STATE_CHANGED";

    private Context mContext;

    /**
     * Read only in the constructor to choose which switches to set up.
     */
    private int mFlag;

    /**
     * The state fields start at UNKNOWN, which matches neither ON nor OFF. The first
     * notification for a switch therefore always broadcasts. The current state is not read at
     * registration, so nothing is sent until the first notification arrives.
     */
    private int mGpsState = UNKNOWN;

    private int mWifiState = UNKNOWN;

    private int mMobileDataState = UNKNOWN;

    private int mBlueToothState = UNKNOWN;

    private int mWifiHotspotState = UNKNOWN;

    private int mScreenState = UNKNOWN;

    private int mScreenBrightness = UNKNOWN;

    private int mScreenAutoBrightness = UNKNOWN;

    private int mScreenTimeout = UNKNOWN;

    private int mHapticState = UNKNOWN;

    private int mAirplaneState = UNKNOWN;

    private int mAutoSyncState = UNKNOWN;

    private int mAutoRotateState = UNKNOWN;

    /**
     * Each resolver field is set only when its switch was initialised, and freeResources relies on
     * that null check to know which observers to unregister. All of them come from the same
     * context.
     */
    private ContentResolver mGpsContentResolver;

    private ContentResolver mMobileDataContentResolver;

    private ContentResolver mScreenBrightnessResolver;

    private ContentResolver mScreenTimeoutResolver;

    private ContentResolver mHapticResolver;
    
    private ContentResolver mAutoRotateResolver;

    /**
     * Handle returned by addStatusChangeListener; it is the only way to remove that listener
     * later.
     */
    private Object mAutoSyncObject;

    private GPSObserver mGpsObserver;

    private MobileDataObserver mMobileObserver;

    private ScreenBrightnessObserver mScreenBrightnessObserver;

    private ScreenTimeoutObserver mScreenTimeoutObserver;

    private HapticObserver mHapticObserver;

    private AutoSyncObserver mAutoSyncObserver;

    private AutoRotateObserver mAutoRotateObserver;

    private Receiver mReceiver;

    private IntentFilter mFilter;

    /**
     * 根据配置注入观察者，flag设定确认观察的内容。 注销时需要调用freeResources，否则会造成资源泄露
     */
    public SwitchBroadcast(Context context, int flag) {
        mContext = context;
        mFlag = flag;
        // One filter collects all broadcast-based switches. It is registered once at the end, so
        // every addAction must happen before that registration.
        mFilter = new IntentFilter();
        mReceiver = new Receiver();

        if ((mFlag & FLAG_GPS) != 0) {
            initGps();
        }

        if ((mFlag & FLAG_WIFI) != 0) {
            mFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        }

        if ((mFlag & FLAG_MOBILEDATA) != 0) {
            initMobileData();
        }

        if ((mFlag & FLAG_BLUETOOTH) != 0) {
            mFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        }

        if ((mFlag & FLAG_WIFI_HOTSPOT) != 0) {
            mFilter.addAction(ACTION_WIFI_AP_CHANGED);
        }
        
        if ((mFlag & FLAG_SCREEN) != 0) {
            mFilter.addAction(Intent.ACTION_SCREEN_OFF);
            mFilter.addAction(Intent.ACTION_SCREEN_ON);
        }

        if ((mFlag & FLAG_BRIGHTNESS) != 0) {
            initScreenBrightness();
        }

        if ((mFlag & FLAG_SCREEN_TIMEOUT) != 0) {
            initScreenTimeOut();
        }

        if ((mFlag & FLAG_HAPTIC) != 0) {
            initHaptic();
        }

        if ((mFlag & FLAG_AIRPLANE) != 0) {
            mFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        }

        if ((mFlag & FLAG_AUTOSYNC) != 0) {
            initAutoSync();
        }

        if ((mFlag & FLAG_AUTO_ROTATE) != 0) {
            initAutoRotate();
        }

        // The receiver is registered even when no action was added. For example, flag = FLAG_GPS
        // leaves the filter empty, so the receiver gets nothing but is still registered and still
        // needs unregistering.
        context.registerReceiver(mReceiver, mFilter);
    }

    /**
     * Call this once only. mReceiver is never null after construction, and unregisterReceiver
     * throws IllegalArgumentException for a receiver that is no longer registered, so a second
     * call fails there.
     */
    public void freeResources() {
        if (mGpsContentResolver != null) {
            mGpsContentResolver.unregisterContentObserver(mGpsObserver);
        }
        if (mMobileDataContentResolver != null) {
            mMobileDataContentResolver.unregisterContentObserver(mMobileObserver);
        }
        if (mScreenBrightnessResolver != null) {
            mScreenBrightnessResolver.unregisterContentObserver(mScreenBrightnessObserver);
        }
        if (mScreenTimeoutResolver != null) {
            mScreenTimeoutResolver.unregisterContentObserver(mScreenTimeoutObserver);
        }
        if (mHapticResolver != null) {
            mHapticResolver.unregisterContentObserver(mHapticObserver);
        }
        if (mAutoSyncObject != null) {
            ContentResolver.removeStatusChangeListener(mAutoSyncObject);
        }
        if (mAutoRotateResolver != null) {
            mAutoRotateResolver.unregisterContentObserver(mAutoRotateObserver);
        }
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
        }
    }

    private void initGps() {
        // This Handler makes the observer's onChange run on the constructing thread's Looper.
        Handler handler = new Handler();
        mGpsContentResolver = mContext.getContentResolver();
        Uri gpsUri = Settings.Secure.getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        mGpsObserver = new GPSObserver(handler);
        // With notifyForDescendants set to true, changes at URIs below this one also trigger the
        // observer.
        mGpsContentResolver.registerContentObserver(gpsUri, true, mGpsObserver);
    }

    private void initMobileData() {
        Handler handler = new Handler();
        mMobileDataContentResolver = mContext.getContentResolver();
        // The raw setting name is passed directly to getUriFor to get the URI to observe.
        Uri mobileDataUri = Settings.Secure.getUriFor("mobile_data");
        mMobileObserver = new MobileDataObserver(handler);
        mMobileDataContentResolver.registerContentObserver(mobileDataUri, true, mMobileObserver);
    }

    private void initScreenBrightness() {
        Handler handler = new Handler();
        mScreenBrightnessResolver = mContext.getContentResolver();
        Uri brightnessUri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
        Uri brightnessModeUri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE);
        mScreenBrightnessObserver = new ScreenBrightnessObserver(handler);
        // The same observer is registered on both the level and the mode URI, so a change to
        // either one reaches the single onChange, which rereads both.
        mScreenBrightnessResolver.registerContentObserver(brightnessUri, true, mScreenBrightnessObserver);
        mScreenBrightnessResolver.registerContentObserver(brightnessModeUri, true, mScreenBrightnessObserver);
    }

    private void initScreenTimeOut() {
        Handler handler = new Handler();
        mScreenTimeoutResolver = mContext.getContentResolver();
        Uri timeoutUri = Settings.System.getUriFor(Settings.System.SCREEN_OFF_TIMEOUT);
        mScreenTimeoutObserver = new ScreenTimeoutObserver(handler);
        mScreenTimeoutResolver.registerContentObserver(timeoutUri, true, mScreenTimeoutObserver);
    }

    private void initHaptic() {
        Handler handler = new Handler();
        mHapticResolver = mContext.getContentResolver();
        Uri hapticUri = Settings.System.getUriFor(Settings.System.HAPTIC_FEEDBACK_ENABLED);
        mHapticObserver = new HapticObserver(handler);
        mHapticResolver.registerContentObserver(hapticUri, true, mHapticObserver);
    }

    private void initAutoSync() {
        mAutoSyncObserver = new AutoSyncObserver();
        // Only sync-settings changes are requested through this mask. No Handler is passed here,
        // unlike the content observers.
        mAutoSyncObject = ContentResolver.addStatusChangeListener(ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS,
                mAutoSyncObserver);
    }

    private void initAutoRotate() {
        Handler handler = new Handler();
        mAutoRotateResolver = mContext.getContentResolver();
        Uri rotateUri = Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION);
        mAutoRotateObserver = new AutoRotateObserver(handler);
        mAutoRotateResolver.registerContentObserver(rotateUri, true, mAutoRotateObserver);
    }

    /**
     * 发送广播
     * 
     * @param action 广播的动作
     * @param on_off @see ON and @see OFF
     */
    private void sendOwnBroadcast(String action, int on_off) {
        // All callers in this class pass non-empty action constants.
        if (TextUtils.isEmpty(action)) {
            return;
        }
        Intent intent = new Intent(action);
        intent.putExtra(STATUS, on_off);
        mContext.sendBroadcast(intent);
    }

    private class GPSObserver extends ContentObserver {

        public GPSObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // The state is reread on every notification rather than taken from it; the
            // notification only signals that something under the URI changed.
            if (Gps.isSwitchOpened(mContext)) {
                // Only a move to a different state broadcasts. The first call always sends,
                // because the field starts at UNKNOWN; after that, repeated ON notifications are
                // dropped.
                if (mGpsState != ON) {
                    sendOwnBroadcast(DW_ACTION_GPS_CHANGED, ON);
                    mGpsState = ON;
                }
            } else {
                if (mGpsState != OFF) {
                    sendOwnBroadcast(DW_ACTION_GPS_CHANGED, OFF);
                    mGpsState = OFF;
                }
            }

        }
    }

    private class MobileDataObserver extends ContentObserver {

        public MobileDataObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (MobileData.isOn(mContext)) {
                if (mMobileDataState != ON) {
                    sendOwnBroadcast(DW_ACTION_MOBILEDATA_CHANGED, ON);
                    mMobileDataState = ON;
                }
            } else {
                if (mMobileDataState != OFF) {
                    sendOwnBroadcast(DW_ACTION_MOBILEDATA_CHANGED, OFF);
                    mMobileDataState = OFF;
                }
            }
        }
    }

    private class ScreenBrightnessObserver extends ContentObserver {

        public ScreenBrightnessObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Holds OFF or ON, so it can be compared with mScreenAutoBrightness.
            int isAutoBright = OFF;
            if (ScreenInfo.isAutoBrightness(mContext)) {
                isAutoBright = ON;
            }
            int value = ScreenInfo.getBrightness(mContext);
            // Either difference triggers a broadcast. Example: at 100 with manual mode, switching
            // to auto leaves value at 100 but isAutoBright goes from OFF to ON, so a broadcast
            // with 100 and ON is sent.
            if ((mScreenBrightness == value) && (mScreenAutoBrightness == isAutoBright)) {
                return;
            }
            mScreenBrightness = value;
            mScreenAutoBrightness = isAutoBright;
            // 发送广播
            Intent intent = new Intent(DW_ACTION_SCREEN_BRIGHTNESS_CHANGED);
            intent.putExtra(BRIGHTNESS, value);
            intent.putExtra(AUTO_BRIGHTNESS, isAutoBright);
            mContext.sendBroadcast(intent);
        }
    }

    private class ScreenTimeoutObserver extends ContentObserver {

        public ScreenTimeoutObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // The raw value is compared with the last one sent. For example, 30000 then 60000
            // broadcasts 60000, and a later notification that still reads 60000 returns early.
            int value = ScreenInfo.getLightTimeout(mContext);
            if (mScreenTimeout == value) {
                return;
            }
            mScreenTimeout = value;
            // 发送广播
            Intent intent = new Intent(DW_ACTION_SCREEN_TIMEOUT_CHANGED);
            intent.putExtra(TIMEOUT, value);
            mContext.sendBroadcast(intent);
        }
    }

    private class HapticObserver extends ContentObserver {

        public HapticObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Reads the raw int, and 0 when the setting is missing. The raw value is stored, which
            // matches OFF and ON only for 0 and 1. Any other value is stored as is and broadcast
            // as OFF, since only 1 maps to ON.
            int status = Settings.System.getInt(mHapticResolver, Settings.System.HAPTIC_FEEDBACK_ENABLED, 0);
            if (mHapticState == status) {
                return;
            }
            mHapticState = status;
            if (status == 1) {
                sendOwnBroadcast(DW_ACTION_HAPTIC_CHANGED, ON);
            } else {
                sendOwnBroadcast(DW_ACTION_HAPTIC_CHANGED, OFF);
            }
        }
    }

    private class AutoSyncObserver implements SyncStatusObserver {
        @Override
        public void onStatusChanged(int which) {
            // The which mask is ignored; the auto-sync setting is reread on every callback.
            if (AutoSync.isOn(mContext)) {
                if (mAutoSyncState != ON) {
                    sendOwnBroadcast(DW_ACTION_AUTOSYNC_CHANGED, ON);
                    mAutoSyncState = ON;
                }
            } else {
                if (mAutoSyncState != OFF) {
                    sendOwnBroadcast(DW_ACTION_AUTOSYNC_CHANGED, OFF);
                    mAutoSyncState = OFF;
                }
            }
        }
    }

    private class AutoRotateObserver extends ContentObserver {

        public AutoRotateObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Uses the same reread, compare and broadcast-on-change pattern as the GPS observer.
            if (ScreenRotate.isOn(mContext)) {
                if (mAutoRotateState != ON) {
                    sendOwnBroadcast(DW_ACTION_AUTOROTATE_CHANGED, ON);
                    mAutoRotateState = ON;
                }
            } else {
                if (mAutoRotateState != OFF) {
                    sendOwnBroadcast(DW_ACTION_AUTOROTATE_CHANGED, OFF);
                    mAutoRotateState = OFF;
                }
            }
        }
    }

    private class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only actions added to mFilter reach this method, and the chain tests each of them.
            // An unmatched action does nothing.
            String action = intent.getAction();
            if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {

                // The raw WifiManager state is forwarded, not ON or OFF. Each transition state is
                // a distinct value, so enabling and then enabled gives two broadcasts. The default
                // WIFI_STATE_UNKNOWN is not -1, so even an intent without the extra is forwarded
                // the first time.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                        WifiManager.WIFI_STATE_UNKNOWN);
                if (mWifiState != wifiState) {
                    mWifiState = wifiState;
                    sendOwnBroadcast(DW_ACTION_WIFI_CHANGED, mWifiState);
                }
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

                // The raw BluetoothAdapter state is forwarded in the same way. A missing extra
                // gives UNKNOWN, which equals the initial field value and so sends nothing.
                int blueToothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, UNKNOWN);
                if (mBlueToothState != blueToothState) {
                    mBlueToothState = blueToothState;
                    sendOwnBroadcast(DW_ACTION_BLUETOOTH_CHANGED, mBlueToothState);
                }
            } else if (action.equals(ACTION_WIFI_AP_CHANGED)) {
                // The hotspot state is queried here rather than read from the intent.
                if (WifiHotSpot.isOn(context)) {
                    if (mWifiHotspotState != ON) {
                        sendOwnBroadcast(DW_ACTION_WIFI_HOTSPOT_CHANGED, ON);
                        mWifiHotspotState = ON;
                    }
                } else {
                    if (mWifiHotspotState != OFF) {
                        sendOwnBroadcast(DW_ACTION_WIFI_HOTSPOT_CHANGED, OFF);
                        mWifiHotspotState = OFF;
                    }
                }
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                // Screen off and screen on arrive as separate actions, so the new state comes from
                // the action itself and no extra is read.
                if (mScreenState != OFF) {
                    sendOwnBroadcast(DW_ACTION_SCREEN_CHANGED, OFF);
                    mScreenState = OFF;
                }
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                if (mScreenState != ON) {
                    sendOwnBroadcast(DW_ACTION_SCREEN_CHANGED, ON);
                    mScreenState = ON;
                }
            } else if (action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
                // A true "state" extra means airplane mode is on. The default of false treats a
                // missing extra as off.
                boolean state = intent.getBooleanExtra("state", false);
                if (state) {
                    if (mAirplaneState != ON) {
                        sendOwnBroadcast(DW_ACTION_AIRPLANE_CHANGED, ON);
                        mAirplaneState = ON;
                    }
                } else {
                    if (mAirplaneState != OFF) {
                        sendOwnBroadcast(DW_ACTION_AIRPLANE_CHANGED, OFF);
                        mAirplaneState = OFF;
                    }
                }
            }
        }

    }
}
