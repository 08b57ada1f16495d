/*
 * Plain holder filled by NotificationService for each posted or active notification; title,
 * message and icon are null when the notification has none.
 */
package com.zenvavio.workspace.noti;

import android.app.PendingIntent;
import android.graphics.drawable.Drawable;

/**
 * One notification as the lock screen lists it.
 */
public class NotificationItem {
    public Drawable icon;
    public String title;
    public String message;
    /** The post time, formatted for the row. */
    public String time;
    public String key;
    public int id;
    /** What tapping the row sends; may be null. */
    public PendingIntent intent;
}
