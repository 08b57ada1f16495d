/*
 * The same notification can arrive again when refreshNotifications re-sends active ones.
 */
package com.zenvavio.workspace.noti;

/**
 * Receives each notification that NotificationService hands on.
 */
public interface NotificationListener {
    void onNotificationPosted(NotificationItem item);
}
