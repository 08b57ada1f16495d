/*
 * These tests check the lock window's life cycle through App. It shows on screen off with its
 * wallpaper and lock tone, is removed by a swipe when there is no PIN, and is kept when a PIN is
 * set. It is hidden during calls, times out after five minutes and, in lock-activity mode, hands
 * over to ScreenLockActivity. Sounds are counted through ShadowToneGenerator's played tones, and
 * vibration is read from the shadow Vibrator's recorded duration.
 */
package com.zenvavio.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;

import com.zenvavio.workspace.activity.ScreenLockActivity;
import com.zenvavio.workspace.activity.ScreenSettings;
import com.zenvavio.workspace.keypad.lockscreen.R;
import com.zenvavio.workspace.ui.UnlockView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    /** Screen-off shows the lock screen with its wallpaper and lock sound, and opens the settings. */
    @Test
    public void screenOffShowsLockScreen() {
        App app = new App();
        app.launch();
        View window = app.screenOff();
        assertNotNull(window);
        // The background view has a drawable, which shows the wallpaper was applied.
        assertNotNull(window.findViewById(R.id.backgroud).getBackground());
        // There is one tone so far, the lock sound.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        // With key_statu_bar at its default of false, showing the lock screen also starts
        // ScreenSettings.
        assertEquals(ScreenSettings.class.getName(),
                shadowOf(app.context).getNextStartedActivity().getComponent().getClassName());
    }

    /** With the status bar option set, the lock screen shows without opening the settings. */
    @Test
    public void statusBarSetDoesNotOpenSettings() {
        App app = new App();
        // The option is written before launch, so it is in place for the first screen off.
        app.prefs().edit().putBoolean("key_statu_bar", true).commit();
        app.launch();
        assertNotNull(app.screenOff());
        assertNull(shadowOf(app.context).getNextStartedActivity());
    }

    /** Swiping to the first page without a PIN vibrates, plays the unlock sound and removes the lock screen. */
    @Test
    public void swipeUnlocksWithoutPin() {
        App app = new App();
        app.launch();
        app.screenOff();
        // Page 0 of the pager is the unlock side, and with no PIN, reaching it unlocks.
        app.<ViewPager>find(R.id.viewpager).setCurrentItem(0);
        App.idle();
        // A 50 ms vibration and a second tone mark the unlock.
        assertEquals(50L, shadowOf(app.context.getSystemService(Vibrator.class)).getMilliseconds());
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
        assertFalse(app.overlayShown());
        // The lock screen can show again after an unlock.
        assertNotNull(app.screenOff());
    }

    /** With a PIN set, swiping to the PIN page does not unlock. */
    @Test
    public void swipeWithPinKeepsLockScreen() {
        App app = new App();
        // Any saved non-empty key_psw makes page 0 the PIN page.
        app.prefs().edit().putString("key_psw", "1234").commit();
        app.launch();
        app.screenOff();
        app.<ViewPager>find(R.id.viewpager).setCurrentItem(0);
        App.idle();
        assertTrue(app.overlayShown());
        // 0 ms means no vibration was recorded, so no unlock happened.
        assertEquals(0L, shadowOf(app.context.getSystemService(Vibrator.class)).getMilliseconds());
    }

    /** A call in progress hides the lock screen and its end shows it again. */
    @Test
    public void callHidesLockScreen() {
        App app = new App();
        app.launch();
        View window = app.screenOff();
        ShadowTelephonyManager phone = shadowOf(app.context.getSystemService(TelephonyManager.class));
        // The call state is set on the shadow first, and the broadcast then tells the lock screen
        // to read it.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        app.context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        App.idle();
        // The same window object is hidden and then shown again, rather than removed and re-added.
        assertEquals(View.GONE, window.getVisibility());
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        app.context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        App.idle();
        assertEquals(View.VISIBLE, window.getVisibility());
    }

    /** In lock-activity mode the camera button opens ScreenLockActivity, which the right PIN finishes. */
    @Test
    public void lockActivityFinishesOnPin() {
        App app = new App();
        app.prefs().edit().putString("key_psw", "1234").putBoolean("key_lock_activity", true).commit();
        app.launch();
        app.screenOff();
        // This drops the ScreenSettings start from screen off, so the next started activity is the
        // one the camera button starts.
        shadowOf(app.context).clearNextStartedActivities();
        app.click(R.id.camera);
        Intent intent = shadowOf(app.context).getNextStartedActivity();
        assertEquals(ScreenLockActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the captured intent, the activity receives whatever the camera button put
        // into that intent.
        ScreenLockActivity activity = Robolectric.buildActivity(ScreenLockActivity.class, intent).setup().get();
        activity.<ViewPager>findViewById(R.id.viewpager).setCurrentItem(0);
        App.idle();
        for (int id : new int[] {R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4}) {
            activity.findViewById(id).performClick();
        }
        // Finishing happens after the fourth digit, and 250 ms is enough for it to run.
        App.idleFor(250);
        assertTrue(activity.isFinishing());
    }

    /** The lock screen hides itself five minutes after it shows, not before. */
    @Test
    public void lockScreenTimesOutAfterFiveMinutes() {
        App app = new App();
        app.launch();
        app.screenOff();
        // 299 000 ms is one second short of five minutes (300 000 ms), and the next 1000 ms
        // reaches that mark.
        App.idleFor(299000);
        assertTrue(app.overlayShown());
        App.idleFor(1000);
        assertFalse(app.overlayShown());
    }

    /** The unlock label sweeps its highlight while the screen is on and stops when it goes off. */
    @Test
    public void unlockLabelSweepsWhileScreenOn() {
        App app = new App();
        app.launch();
        // The device is reported as not interactive, so the label's sweep does not start when the
        // lock screen shows.
        shadowOf(app.context.getSystemService(PowerManager.class)).setIsInteractive(false);
        app.screenOff();
        UnlockView label = app.find(R.id.unlock_view);
        assertNull(label.getPaint().getShader());
        // Screen on starts the sweep, and after 100 ms a shader is set on the label's paint.
        app.context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        App.idleFor(100);
        assertNotNull(label.getPaint().getShader());
        app.screenOff();
        // A second screen off stops the sweep and clears the shader.
        assertNull(label.getPaint().getShader());
    }
}
