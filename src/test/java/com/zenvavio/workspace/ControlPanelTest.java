/*
 * These tests drive the control panel at the bottom of the lock window through raw touch events,
 * clicks and seek bars. They then check system state through Robolectric's shadows: slide offset,
 * Wi-Fi and Bluetooth, the rotation setting, ringer mode, music volume, window brightness and
 * music command broadcasts. Each test launches the app and turns the screen off first, so the lock
 * window exists. Gestures go to the window's root view, and press and release split a vertical
 * swipe so that a test can check state while the finger is still down.
 */
package com.zenvavio.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvavio.workspace.controlcenter.ControlLayout;
import com.zenvavio.workspace.controlcenter.ToggleImageButton;
import com.zenvavio.workspace.keypad.lockscreen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlPanelTest {

    /**
     * These are the page views the open panel covers: they go INVISIBLE while the panel is open
     * and VISIBLE again once it closes.
     */
    private static final int[] COVERED = {R.id.camera_layout, R.id.notify_listview, R.id.unlock_view};

    /** Dragging the panel up past half opens it and hides the page; dragging it down closes it. */
    @Test
    public void dragOpensAndClosesPanel() {
        App app = new App();
        app.launch();
        View root = app.screenOff();
        ControlLayout panel = app.find(R.id.sliding_layout);
        AudioManager audio = app.context.getSystemService(AudioManager.class);
        // Music is marked active so that the play toggle shows as checked once the panel opens.
        shadowOf(audio).setIsMusicActive(true);
        // This point is 16 px above the window's bottom edge, where the panel's handle is touched.
        int handle = root.getHeight() - 16;

        // An 80 px pull is too short to open the panel, so it settles back to offset 0.
        drag(root, handle, handle - 80);
        assertEquals(0f, panel.getSlideOffset(), 0f);
        assertVisibility(app, View.VISIBLE);

        // With the finger still down after a 200 px pull, the covered views are already hidden.
        press(root, handle, handle - 200);
        assertVisibility(app, View.INVISIBLE);
        release(root, handle - 200);
        assertEquals(1f, panel.getSlideOffset(), 0f);
        assertTrue(app.<ToggleImageButton>find(R.id.music_play).isChecked());

        // This point is 16 px below the open panel's top edge, so the downward drag starts on the
        // panel.
        int top = root.getHeight() - panel.getHeight() + 16;
        drag(root, top, top + 200);
        assertEquals(0f, panel.getSlideOffset(), 0f);
        assertVisibility(app, View.VISIBLE);
    }

    /** A page swipe while the panel is open collapses it. */
    @Test
    public void pageSwipeCollapsesOpenPanel() {
        App app = new App();
        app.launch();
        View root = app.screenOff();
        ControlLayout panel = app.find(R.id.sliding_layout);
        int handle = root.getHeight() - 16;
        drag(root, handle, handle - 200);
        assertEquals(1f, panel.getSlideOffset(), 0f);

        long t = SystemClock.uptimeMillis();
        // A horizontal move at y 60, from x 40 to 140 in 20 px steps with no UP, is a page swipe,
        // and that alone collapses the panel.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 60, 0));
        for (int i = 1; i <= 5; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 40 + i * 20, 60, 0));
        }
        assertEquals(0f, panel.getSlideOffset(), 0f);
        assertVisibility(app, View.VISIBLE);
    }

    /** Wi-Fi and Bluetooth apply 500 ms after the last tap; rotation applies at once. */
    @Test
    public void togglesChangeSettings() {
        App app = new App();
        app.launch();
        app.screenOff();
        WifiManager wifi = app.context.getSystemService(WifiManager.class);
        boolean wifiWas = wifi.isWifiEnabled();
        // Three taps are made 300 ms apart. The 500 ms delay restarts on each tap, and an odd
        // number of taps flips Wi-Fi once.
        app.click(R.id.toggle_wifi);
        App.idleFor(300);
        app.click(R.id.toggle_wifi);
        App.idleFor(300);
        app.click(R.id.toggle_wifi);
        App.idleFor(400);
        // 400 ms after the last tap nothing has changed yet, and 100 ms more reaches the 500 ms
        // mark.
        assertEquals(wifiWas, wifi.isWifiEnabled());
        App.idleFor(100);
        assertEquals(!wifiWas, wifi.isWifiEnabled());

        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        boolean btWas = bluetooth.isEnabled();
        app.click(R.id.toogle_bluetooth);
        App.idleFor(400);
        assertEquals(btWas, bluetooth.isEnabled());
        App.idleFor(100);
        assertEquals(!btWas, bluetooth.isEnabled());
        // Two taps in a row cancel out, so after the delay Bluetooth keeps its state.
        app.click(R.id.toogle_bluetooth);
        app.click(R.id.toogle_bluetooth);
        App.idleFor(600);
        assertEquals(!btWas, bluetooth.isEnabled());

        // Rotation is written to Settings.System at once, and each tap flips
        // ACCELEROMETER_ROTATION between 1 and 0.
        app.click(R.id.toogle_orientation);
        assertEquals(1, Settings.System.getInt(app.context.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0));
        app.click(R.id.toogle_orientation);
        assertEquals(0, Settings.System.getInt(app.context.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0));
    }

    /** The ring toggle, checked while the ringer rings, switches vibrate and normal, only with Do Not Disturb access. */
    @Test
    public void ringToggleSetsRingerModeWithAccess() {
        App app = new App();
        app.launch();
        app.screenOff();
        AudioManager audio = app.context.getSystemService(AudioManager.class);
        NotificationManager notifications = app.context.getSystemService(NotificationManager.class);
        // Ringer changes go through only while Do Not Disturb access is granted, so access is
        // granted first and revoked before the last click.
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        ToggleImageButton ring = app.find(R.id.mode_ring);
        assertTrue(ring.isChecked());
        app.click(R.id.mode_ring);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertFalse(ring.isChecked());
        app.click(R.id.mode_ring);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertTrue(ring.isChecked());
        shadowOf(notifications).setNotificationPolicyAccessGranted(false);
        app.click(R.id.mode_ring);
        // Without access, the click leaves the ringer in normal mode.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    /** The volume bar sets the music volume; the brightness bar sets the lock window's brightness. */
    @Test
    public void barsSetVolumeAndBrightness() {
        App app = new App();
        app.launch();
        View root = app.screenOff();
        // Progress maps straight to STREAM_MUSIC volume, so 7 on the bar means volume 7.
        app.<SeekBar>find(R.id.seekbar_volumn).setProgress(7);
        assertEquals(7, app.context.getSystemService(AudioManager.class)
                .getStreamVolume(AudioManager.STREAM_MUSIC));
        app.<SeekBar>find(R.id.skb_layout_slideup_brightness).setProgress(64);
        // The brightness change reaches the window's layout params only after the main looper
        // runs.
        App.idle();
        // Progress 64 of 255 gives a screenBrightness of 64 / 255, about 0.25.
        assertEquals(64 / 255f,
                ((WindowManager.LayoutParams) root.getLayoutParams()).screenBrightness, 0f);
    }

    /** The music buttons send player commands and a track change shows the title. */
    @Test
    public void musicButtonsAndTrackTitle() {
        App app = new App();
        app.launch();
        app.screenOff();
        app.click(R.id.music_prev);
        // With no music active, the play button sends play. Once music is marked active, the same
        // button sends pause.
        app.click(R.id.music_play);
        shadowOf(app.context.getSystemService(AudioManager.class)).setIsMusicActive(true);
        app.click(R.id.music_play);
        app.click(R.id.btn_layout_slideup__next);
        StringBuilder commands = new StringBuilder();
        // This collects the command extra of every music service broadcast from the shadow
        // application's record, in the order they were sent.
        for (Intent intent : shadowOf(app.context).getBroadcastIntents()) {
            if ("com.android.music.musicservicecommand".equals(intent.getAction())) {
                commands.append(intent.getStringExtra("command")).append(' ');
            }
        }
        assertEquals("previous play pause next ", commands.toString());

        // A metachanged broadcast that carries a track extra updates the title view once the
        // looper runs.
        app.context.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("track", "Song"));
        App.idle();
        assertEquals("Song", app.<TextView>find(R.id.music_name).getText().toString());
    }

    private static void assertVisibility(App app, int visibility) {
        // Every covered view must have the expected visibility.
        for (int id : COVERED) {
            assertEquals(visibility, app.find(id).getVisibility());
        }
    }

    private static void drag(View root, int fromY, int toY) {
        // Pulls and lifts in one gesture.
        press(root, fromY, toY);
        release(root, toY);
    }

    private static void press(View root, int fromY, int toY) {
        long t = SystemClock.uptimeMillis();
        // x stays at 160, and five MOVE events 10 ms apart step evenly, so a 200 px pull moves 40
        // px per event.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, fromY, 0));
        for (int i = 1; i <= 5; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    160, fromY + (toY - fromY) * i / 5, 0));
        }
    }

    private static void release(View root, int y) {
        long t = SystemClock.uptimeMillis();
        // The UP at t + 60 follows the press's last MOVE at t + 50, and idling afterwards lets the
        // panel settle.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 160, y, 0));
        App.idle();
    }
}
