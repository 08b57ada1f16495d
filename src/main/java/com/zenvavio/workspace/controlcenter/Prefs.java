/*
 * Thin static access to the default SharedPreferences, the same store the settings list writes, so
 * values set there and values set in code, such as key_psw from PswActivity, share one file. Each
 * put applies its edit at once: the value is readable immediately, while the disk write happens in
 * the background.
 */
package com.zenvavio.workspace.controlcenter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in the default preferences that the settings list writes.
 */
public final class Prefs {

    private Prefs() {
    }

    public static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getPrefs(context).getBoolean(key, defValue);
    }

    public static int getInt(Context context, String key, int defValue) {
        return getPrefs(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        getPrefs(context).edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String key, long defValue) {
        return getPrefs(context).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        getPrefs(context).edit().putLong(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return getPrefs(context).getString(key, defValue);
    }

    /**
     * Sends "previous", "play", "pause" or "next" to the music player through its service
     * command broadcast.
     */
    public static void sendMusicCommand(Context context, String command) {
        // Only players registered for this action react; the broadcast reports nothing back, so a
        // missing player fails silently.
        Intent intent = new Intent("com.android.music.musicservicecommand");
        intent.putExtra("command", command);
        context.sendBroadcast(intent);
    }
}
