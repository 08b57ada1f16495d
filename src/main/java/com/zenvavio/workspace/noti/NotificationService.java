/*
 * Converts each StatusBarNotification into a NotificationItem in toItem and passes it to the
 * single registered listener. This covers both new posts from the system and the currently active
 * ones that refreshNotifications re-sends. A static instance, set while the service exists, is how
 * other code reaches it, and the system creates the service only once the user has granted
 * notification access. With no listener set, posts are dropped, not queued.
 */
package com.zenvavio.workspace.noti;

import android.app.Notification;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.format.DateFormat;

import java.util.Date;

/**
 * The system's notification listener: hands posted and active notifications to one listener, the
 * lock screen.
 */
public class NotificationService extends NotificationListenerService {

    private static NotificationService instance;
    /**
     * Main-looper handler, so refreshed notifications reach the listener on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private NotificationListener listener;

    /** The running service, or null when the system has not started it. */
    public static NotificationService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    public final void setListener(NotificationListener listener) {
        this.listener = listener;
    }

    /**
     * Hands each active notification to the listener. It runs after the caller's current work, so
     * a listener set right after this call receives them.
     */
    public final void refreshNotifications() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // getActiveNotifications throws when the system has not connected the listener;
                // the error is printed and the refresh skipped.
                try {
                    for (StatusBarNotification sbn : getActiveNotifications()) {
                        onNotificationPosted(sbn);
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (listener != null) {
            listener.onNotificationPosted(toItem(sbn));
        }
    }

    private NotificationItem toItem(StatusBarNotification sbn) {
        Notification notification = sbn.getNotification();
        NotificationItem item = new NotificationItem();
        CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
        item.title = title == null ? null : title.toString();
        item.message = text == null ? null : text.toString();
        // Formatted in the device's 12- or 24-hour setting.
        item.time = DateFormat.getTimeFormat(this).format(new Date(sbn.getPostTime()));
        item.key = sbn.getKey();
        item.id = sbn.getId();
        item.intent = notification.contentIntent;
        try {
            // getSmallIcon can be null and loading can fail; either way the row gets no icon
            // instead of the conversion failing.
            item.icon = notification.getSmallIcon().loadDrawable(this);
        } catch (Exception e) {
            item.icon = null;
        }
        return item;
    }
}
