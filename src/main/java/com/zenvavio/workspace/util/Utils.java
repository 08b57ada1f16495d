/*
 * Ad checks and a helper that starts an activity and optionally finishes the current one. All
 * activities share one static ad manager.
 */
package com.zenvavio.workspace.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Ad and navigation helpers shared by the activities.
 */
public final class Utils {

    /**
     * It is created when the class loads and then shared by every caller for the life of the
     * process.
     */
    public static AdManager adManager = new AdManager();

    private Utils() {
    }

    /** The app carries ads; nothing here turns them off. */
    public static boolean isAdsEnabled(Context context) {
        return true;
    }

    /** An ad is asked for only while the device is online. */
    public static boolean isAdAllowed(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and the absence of an active network both count as
        // offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void launchActivity(Activity activity, Class<?> cls, boolean finish) {
        activity.startActivity(new Intent(activity, cls));
        // Finishing after the start removes the caller from the back stack, so Back does not
        // return to it.
        if (finish) {
            activity.finish();
        }
    }
}
