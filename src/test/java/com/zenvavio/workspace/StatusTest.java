/*
 * Checks the lock screen's notification list, status strip and clock against fake system state
 * that Robolectric shadows supply. Each test stages state (stored preferences, active
 * notifications, battery broadcasts, telephony readings, system features), launches through App,
 * calls screenOff, then reads views back by id with App.find. Notifications reach the app through
 * a NotificationService built by Robolectric, each with a broadcast PendingIntent for the OPEN
 * action, so a tap shows up as that broadcast having been sent. App.idle follows every change so
 * work posted to the main looper has updated the views before an assertion runs.
 */
package com.zenvavio.workspace;

import static android.content.pm.PackageManager.FEATURE_WIFI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.support.v4.view.ViewPager;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvavio.workspace.keypad.lockscreen.R;
import com.zenvavio.workspace.noti.NotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatusTest {

    /**
     * Action of every test notification's content intent; sent() looks for it among the sent
     * broadcasts.
     */
    private static final String OPEN = "test.OPEN_MAIL";
    private final App app = new App();

    /** Notifications: active and posted ones are listed; a repost with the same key updates the row. */
    @Test
    public void notificationsListedAndUpdated() {
        NotificationService service = listener();
        // Added before launch, this row can only come from the service's list of active
        // notifications, not from a posted callback.
        shadowOf(service).addActiveNotification(sbn(1, "Bob", "Lunch?"));
        app.launch();
        app.screenOff();
        App.idle();
        assertRow(0, "Bob", "Lunch?");
        service.onNotificationPosted(sbn(2, "Ann", "Hi"));
        App.idle();
        assertRow(1, "Ann", "Hi");
        // Same package and id give the same notification key, so the repost must replace row 1 and
        // the count stays 2.
        service.onNotificationPosted(sbn(2, "Ann", "Are you there?"));
        App.idle();
        assertEquals(2, list().getCount());
        assertRow(1, "Ann", "Are you there?");
    }

    /** Notifications: tapping a row sends its intent and unlocks. */
    @Test
    public void tappingNotificationSendsItAndUnlocks() {
        NotificationService service = listener();
        app.launch();
        app.screenOff();
        service.onNotificationPosted(sbn(1, "Ann", "Hi"));
        App.idle();
        // Without a stored PIN, the tap both sends the content intent and removes the overlay.
        tapRow(0);
        assertTrue(sent());
        assertFalse(app.overlayShown());
    }

    /** Notifications: with a PIN, a tapped row is sent only after the right PIN. */
    @Test
    public void tappingNotificationWithPinWaitsForPin() {
        // With key_psw set, a tap only moves the pager to page 0 and holds the intent back.
        app.prefs().edit().putString("key_psw", "1234").commit();
        NotificationService service = listener();
        app.launch();
        app.screenOff();
        service.onNotificationPosted(sbn(1, "Ann", "Hi"));
        App.idle();
        tapRow(0);
        assertEquals(0, ((ViewPager) app.find(R.id.viewpager)).getCurrentItem());
        assertFalse(sent());
        // Pressing the four PIN buttons enters a full-length PIN.
        for (int pin : new int[] {R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4}) {
            app.find(pin).performClick();
        }
        // The match takes effect after a delay: nothing is sent right after the fourth press, but
        // it is once 250 ms of looper time pass.
        assertFalse(sent());
        App.idleFor(250);
        assertTrue(sent());
        assertFalse(app.overlayShown());
    }

    /** Status strip: the battery level and charge state come from the sticky battery broadcast. */
    @Test
    public void batteryShownInStatusStrip() {
        app.launch();
        // Sent before screenOff, so the strip must read the sticky value already there; the second
        // call checks that later broadcasts update it too.
        battery(BatteryManager.BATTERY_STATUS_CHARGING, 57);
        app.screenOff();
        assertEquals("57%", text(R.id.bat_val));
        assertEquals(View.VISIBLE, vis(R.id.charge_icon));
        // The battery view's own level field must also hold 57, not only the text.
        assertEquals(57, App.field(app.find(R.id.bat_view), "level"));
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 56);
        assertEquals("56%", text(R.id.bat_val));
        assertEquals(View.GONE, vis(R.id.charge_icon));
    }

    /** Status strip: the operator name and signal icon show on a signal change, and hide without a name. */
    @Test
    public void operatorNameShownOnSignalChange() {
        app.launch();
        app.screenOff();
        TelephonyManager tm = app.service.getSystemService(TelephonyManager.class);
        // operator sets the name and then pushes a signal reading, since the name is only read on
        // a signal-strength change.
        operator(tm, "Op");
        assertEquals("Op", text(R.id.oper_name));
        assertEquals(View.VISIBLE, vis(R.id.oper_name));
        assertEquals(View.VISIBLE, vis(R.id.phone_signal));
        // A GSM reading of -101 dBm is level 2 of 0 to 4: the third icon.
        shadowOf(tm).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                List.of(new CellSignalStrengthGsm(-101, 0, Integer.MAX_VALUE))).build());
        App.idle();
        // getCreatedFromResId tells which drawable resource the icon was set from.
        assertEquals(R.drawable.signal3, shadowOf(app.<ImageView>find(R.id.phone_signal).getDrawable()).getCreatedFromResId());
        operator(tm, "");
        // An empty name hides both the name and the signal icon with INVISIBLE, which keeps their
        // space in the strip.
        assertEquals(View.INVISIBLE, vis(R.id.oper_name));
        assertEquals(View.INVISIBLE, vis(R.id.phone_signal));
    }

    /** Status strip: the Wi-Fi icon shows only on a device with Wi-Fi. */
    @Test
    public void wifiIconFollowsWifiFeature() {
        app.launch();
        // The feature is turned off after launch but before screenOff, so it must be read when the
        // lock screen shows, not at launch.
        shadowOf(app.context.getPackageManager()).setSystemFeature(FEATURE_WIFI, false);
        app.screenOff();
        assertEquals(View.GONE, vis(R.id.wifi));
        ((ViewPager) app.find(R.id.viewpager)).setCurrentItem(0);
        App.idle();
        assertFalse(app.overlayShown());
        shadowOf(app.context.getPackageManager()).setSystemFeature(FEATURE_WIFI, true);
        app.screenOff();
        assertEquals(View.VISIBLE, vis(R.id.wifi));
    }

    /** Clock: 24-hour time without AM/PM by default, and today's day name in the date. */
    @Test
    public void clockShows24HourTimeAndDate() {
        app.launch();
        long before = System.currentTimeMillis();
        app.screenOff();
        // The minute may change between reading before and the render, so either time is accepted:
        // with before at 09:59:59.9 the clock may show 09:59 or 10:00.
        assertTrue(clockShows(before, "HH:mm") || clockShows(System.currentTimeMillis(), "HH:mm"));
        // key_24_hours_format defaults to checked, so the AM/PM label stays GONE.
        assertEquals(View.GONE, vis(R.id.time_am));
        assertTrue(text(R.id.time_date).contains(DateFormat.format("EEEE", before)));
    }

    /** Clock: 12-hour time with the matching AM or PM label. */
    @Test
    public void clockShows12HourTimeWithAmPm() {
        // Storing false selects the h:mm pattern: 14:05 then shows as 2:05 with the PM label.
        app.prefs().edit().putBoolean("key_24_hours_format", false).commit();
        app.launch();
        long before = System.currentTimeMillis();
        app.screenOff();
        assertTrue(clockShows(before, "h:mm") || clockShows(System.currentTimeMillis(), "h:mm"));
        assertEquals(View.VISIBLE, vis(R.id.time_am));
    }

    /** Text colour: the chosen colour is used by the clock, the status strip and the unlock label. */
    @Test
    public void textColourApplied() {
        // Opaque red, 0xFFFF0000, which as a Java int is negative.
        int red = 0xFFFF0000;
        app.prefs().edit().putInt("key_text_color", red).commit();
        app.launch();
        app.screenOff();
        for (int id : new int[] {R.id.digit_time, R.id.time_am, R.id.time_date, R.id.bat_val, R.id.oper_name}) {
            assertEquals(red, app.<TextView>find(id).getCurrentTextColor());
        }
        // The unlock view keeps the colour in its highlightColor field rather than as a TextView
        // colour.
        assertEquals(red, App.field(app.find(R.id.unlock_view), "highlightColor"));
    }

    /**
     * create() runs the service's onCreate only; it is never bound to the system, so tests call
     * its callbacks directly and use its shadow for active notifications.
     */
    private static NotificationService listener() {
        return Robolectric.buildService(NotificationService.class).create().get();
    }

    /**
     * The notification id doubles as the request code, so each notification gets its own
     * PendingIntent; a mutability flag such as FLAG_IMMUTABLE is required on newer API levels.
     */
    private StatusBarNotification sbn(int id, String title, String text) {
        PendingIntent open = PendingIntent.getBroadcast(app.context, id, new Intent(OPEN),
                PendingIntent.FLAG_IMMUTABLE);
        // Channel c is never created; the builder only records its id.
        Notification n = new Notification.Builder(app.context, "c").setContentTitle(title)
                .setContentText(text).setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentIntent(open).build();
        String pkg = app.context.getPackageName();
        // Package, op package, id, null tag, uid 0, initial pid 0, score 0, the notification, the
        // current user and post time 0.
        return new StatusBarNotification(pkg, pkg, id, null, 0, 0, 0, n, Process.myUserHandle(), 0);
    }

    private ListView list() {
        return app.find(R.id.notify_listview);
    }

    /**
     * Reads rows by child index, which matches adapter position only while the list is scrolled to
     * the top.
     */
    private void assertRow(int position, String title, String text) {
        View row = list().getChildAt(position);
        assertEquals(title, ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals(text, ((TextView) row.findViewById(R.id.msg)).getText().toString());
    }

    private void tapRow(int position) {
        // The position is passed as both position and id.
        list().performItemClick(list().getChildAt(position), position, position);
        App.idle();
    }

    private boolean sent() {
        // Any broadcast with OPEN counts, so sent() cannot tell which notification was tapped.
        return shadowOf(app.context).getBroadcastIntents().stream().anyMatch(i -> OPEN.equals(i.getAction()));
    }

    private void battery(int status, int level) {
        // status and level are the BatteryManager EXTRA_STATUS and EXTRA_LEVEL keys; no scale
        // extra is sent, and level 57 must show as 57%.
        app.context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("status", status).putExtra("level", level));
        App.idle();
    }

    private static void operator(TelephonyManager tm, String name) {
        shadowOf(tm).setNetworkOperatorName(name);
        // A default-built SignalStrength fires the signal listener so the new name is picked up.
        shadowOf(tm).setSignalStrength(SignalStrengthBuilder.newBuilder().build());
        App.idle();
    }

    /**
     * Formats time in the default locale and compares it with the clock; 12-hour patterns also
     * compare the AM/PM label with the locale's string for that half of the day, so 14:05 needs
     * index 1, PM.
     */
    private boolean clockShows(long time, String pattern) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(time);
        String amPm = new DateFormatSymbols().getAmPmStrings()[at.get(Calendar.AM_PM)];
        return text(R.id.digit_time).equals(DateFormat.format(pattern, at).toString())
                && (pattern.startsWith("H") || text(R.id.time_am).equals(amPm));
    }

    private int vis(int id) {
        return app.find(id).getVisibility();
    }

    /**
     * find is generic, so the type argument picks TextView without a cast.
     */
    private String text(int id) {
        return app.<TextView>find(id).getText().toString();
    }
}
