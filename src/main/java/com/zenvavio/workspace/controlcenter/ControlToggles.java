/*
 * Static helpers, each reading or writing one system setting for a control-panel toggle or bar,
 * with no state of their own. Wi-Fi and Bluetooth report off and ignore writes when the hardware
 * is missing. The ringer helpers work in AudioManager's RINGER_MODE values, and isRingerModeLocked
 * tells callers whether setRingerMode may be used.
 */
package com.zenvavio.workspace.controlcenter;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

/**
 * Reads and changes the system settings behind the control panel's toggles and bars.
 */
public final class ControlToggles {

    private ControlToggles() {
    }

    /** A device without Wi-Fi has no WifiManager: its toggle stays off. */
    public static boolean isWifiEnabled(Context context) {
        WifiManager wifi = getWifiManager(context);
        return wifi != null && wifi.isWifiEnabled();
    }

    public static void setWifiEnabled(Context context, boolean enabled) {
        WifiManager wifi = getWifiManager(context);
        if (wifi != null) {
            wifi.setWifiEnabled(enabled);
        }
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public static void setBluetoothEnabled(boolean enabled) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return;
        }
        if (enabled) {
            // enable and disable return before the radio changes state, so an immediate
            // isBluetoothEnabled may still report the old state.
            adapter.enable();
        } else {
            adapter.disable();
        }
    }

    public static boolean isAutoRotateEnabled(Context context) {
        // A missing setting reads as 0, so auto-rotate shows off.
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    public static void setAutoRotate(Context context, boolean enabled) {
        // Writing system settings needs the app to be allowed to modify them; the system enforces
        // this, not this method.
        Settings.System.putInt(context.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, enabled ? 1 : 0);
    }

    public static int getRingerMode(Context context) {
        return getAudioManager(context).getRingerMode();
    }

    /**
     * On N and later, changes that need Do Not Disturb access fail without it; ThreeStateButton
     * checks isRingerModeLocked before calling.
     */
    public static void setRingerMode(Context context, int mode) {
        getAudioManager(context).setRingerMode(mode);
    }

    /**
     * The ring toggle's checked state: checked means normal ringing, unchecked silent or vibrate.
     */
    public static boolean isRingerOn(Context context) {
        return getRingerMode(context) == AudioManager.RINGER_MODE_NORMAL;
    }

    /**
     * From N, the ringer mode can't be changed without Do Not Disturb access.
     */
    public static boolean isRingerModeLocked(Context context) {
        // Below N there is no such access to check, so the ringer is never reported locked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return !manager.isNotificationPolicyAccessGranted();
    }

    /**
     * Screen brightness, 0..255; 128 when unset.
     */
    public static int getBrightness(Context context) {
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 128);
    }

    private static WifiManager getWifiManager(Context context) {
        // Fetched from the application context rather than the caller's.
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private static AudioManager getAudioManager(Context context) {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }
}
