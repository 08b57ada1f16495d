/*
 * These tests cover PIN entry in PswActivity from the settings list and on the lock screen's PIN
 * page, plus the quick actions and the flashlight. Most tests start from pinPage, which saves PIN
 * 1234, launches the app, turns the screen off and moves the pager to page 0. type clicks digit
 * buttons through PINS, which is indexed by digit, and each click idles the looper. An unlock is
 * detected by the lock window disappearing after a short idleFor.
 */
package com.zenvavio.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Vibrator;
import android.preference.PreferenceScreen;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.zenvavio.workspace.activity.MainActivity;
import com.zenvavio.workspace.activity.PswActivity;
import com.zenvavio.workspace.keypad.lockscreen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PinTest {

    /**
     * PINS[d] is the button for digit d in normal order, so type(1, 2, 3, 4) enters 1234.
     */
    private static final int[] PINS = { R.id.pin0, R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4,
            R.id.pin5, R.id.pin6, R.id.pin7, R.id.pin8, R.id.pin9 };
    /**
     * This package name is used to register a calculator activity for the calculator button to
     * find.
     */
    private static final String CALC = "com.android.calculator2";

    /**
     * JUnit builds a new PinTest for each test, so every test gets a fresh App.
     */
    private final App app = new App();

    /** The settings list's PIN entry saves four digits; Delete and Cancel do not save. */
    @Test
    public void settingsSetsPin() {
        MainActivity main = app.launch();
        Intent intent = null;
        PreferenceScreen screen = main.getPreferenceScreen();
        // This scans the settings list for the preference whose intent opens PswActivity, and if
        // several match, the last one wins.
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Intent it = screen.getPreference(i).getIntent();
            if (it != null && PswActivity.class.getName().equals(it.getComponent().getClassName())) {
                intent = it;
            }
        }
        PswActivity cancelled = Robolectric.buildActivity(PswActivity.class, intent).setup().get();
        // Cancel with no digits entered finishes at once and saves nothing.
        cancelled.findViewById(R.id.cancel).performClick();
        assertTrue(cancelled.isFinishing());
        assertFalse(app.prefs().contains("key_psw"));
        PswActivity psw = Robolectric.buildActivity(PswActivity.class, intent).setup().get();
        // The sequence 1, 9, Delete, 2, 3 leaves 123, because the cancel button deletes the 9
        // while digits are entered.
        for (int id : new int[] { R.id.pin1, R.id.pin9, R.id.cancel, R.id.pin2, R.id.pin3 }) {
            psw.findViewById(id).performClick();
        }
        // The button reads Delete while the entry is not empty, and three digits are not enough to
        // save or finish.
        assertEquals("Delete", ((TextView) psw.findViewById(R.id.cancel)).getText().toString());
        assertFalse(psw.isFinishing());
        // The fourth digit saves 1234 and finishes the activity.
        psw.findViewById(R.id.pin4).performClick();
        assertEquals("1234", app.prefs().getString("key_psw", null));
        assertTrue(psw.isFinishing());
    }

    /** With a PIN, the PIN page does not unlock until the PIN is typed. */
    @Test
    public void pinUnlocks() {
        pinPage();
        assertTrue(app.overlayShown());
        assertTrue(app.find(R.id.psw_view).isShown());
        type(1, 2, 3);
        // Three digits never unlock, even after waiting.
        App.idleFor(300);
        assertTrue(app.overlayShown());
        type(4);
        App.idleFor(200);
        assertFalse(app.overlayShown());
    }

    /** A wrong PIN vibrates and shakes, then clears, twice; the right PIN then unlocks. */
    @Test
    public void wrongPinShakesAndClears() {
        pinPage();
        TextView cancel = app.find(R.id.cancel);
        Vibrator vibrator = app.context.getSystemService(Vibrator.class);
        for (int round = 0; round < 2; round++) {
            // 1, 1, 1 followed by 1 gives 1111, which does not match 1234.
            type(1, 1, 1);
            app.find(R.id.pin1).performClick();
            assertNotNull(app.find(R.id.pin_circle).getAnimation());
            // The wrong-PIN vibration lasts 400 ms, and the second round reads 400 again.
            assertEquals(400, shadowOf(vibrator).getMilliseconds());
            assertEquals("Delete", cancel.getText().toString());
            // The entry clears once the looper runs, and the button goes back to the platform's
            // Cancel text.
            App.idle();
            assertEquals(app.context.getString(android.R.string.cancel), cancel.getText().toString());
            assertTrue(app.overlayShown());
        }
        type(1, 2, 3, 4);
        App.idleFor(200);
        assertFalse(app.overlayShown());
    }

    /** Delete removes the last digit; Cancel on an empty entry goes back to page 1. */
    @Test
    public void deleteThenCancel() {
        ViewPager pager = pinPage();
        TextView cancel = app.find(R.id.cancel);
        type(5);
        assertEquals("Delete", cancel.getText().toString());
        // Delete removes the only digit, so the button turns back into Cancel.
        app.click(R.id.cancel);
        assertEquals(app.context.getString(android.R.string.cancel), cancel.getText().toString());
        // Cancel on an empty entry returns the pager to page 1 without unlocking.
        app.click(R.id.cancel);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(app.overlayShown());
        pager.setCurrentItem(0);
        type(1, 2, 3, 4);
        App.idleFor(200);
        assertFalse(app.overlayShown());
    }

    /** Shuffled buttons show ten different digits and enter the digit they show. */
    @Test
    public void shuffledDigitsEnterWhatTheyShow() {
        // key_number turns on shuffled digits and is set before the PIN page is built.
        app.prefs().edit().putBoolean("key_number", true).commit();
        pinPage();
        int[] buttonFor = new int[10];
        for (int id : PINS) {
            // Each button's background is traced back to its drawable resource and then to the
            // digit it shows, so buttonFor[d] ends up as the button showing d.
            buttonFor[shown(shadowOf(app.find(id).getBackground()).getCreatedFromResId())] = id;
        }
        for (int id : buttonFor) {
            // Resource ids are never 0, so a 0 left in the array means some digit has no button.
            assertNotEquals(0, id);
        }
        for (int d = 1; d <= 4; d++) {
            // This clicks the buttons showing 1 to 4, wherever the shuffle put them.
            app.click(buttonFor[d]);
        }
        App.idleFor(200);
        assertFalse(app.overlayShown());
    }

    /** Quick actions start at once without a PIN, and only after the PIN with one. */
    @Test
    public void quickActions() {
        app.launch();
        ComponentName calc = new ComponentName(CALC, CALC + ".Calculator");
        // A launcher activity is registered in the calculator package so that the lookup behind
        // the calculator button finds one.
        shadowOf(app.context.getPackageManager()).addActivityIfNotPresent(calc);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.context.getPackageManager()).addIntentFilterForActivity(calc, filter);
        String camera = "android.media.action.STILL_IMAGE_CAMERA";
        String alarm = "android.intent.action.SET_ALARM";
        // Without a PIN, each action starts at once.
        assertEquals(camera, act(R.id.imv_camera, false));
        assertEquals(alarm, act(R.id.imv_timmer, false));
        assertEquals(CALC, act(R.id.imv_calculator, false));
        // Once a PIN is saved, every action waits for it, including the camera button on the page.
        app.prefs().edit().putString("key_psw", "1234").commit();
        assertEquals(camera, act(R.id.imv_camera, true));
        assertEquals(camera, act(R.id.camera, true));
        assertEquals(alarm, act(R.id.imv_timmer, true));
        assertEquals(CALC, act(R.id.imv_calculator, true));
    }

    /** The flash button turns the torch on 500 ms later, and a second press turns it off. */
    @Test
    public void flashlightToggles() {
        app.launch();
        app.screenOff();
        app.click(R.id.imv_flash);
        // 499 ms after the press no camera is open yet, and at 500 ms the torch is on and the
        // preview runs.
        App.idleFor(499);
        // The camera is held in LockView's private camera field, which is read through App.field.
        assertNull(App.field(app.lockView(), "camera"));
        App.idleFor(1);
        Camera camera = (Camera) App.field(app.lockView(), "camera");
        assertEquals("torch", camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isPreviewing());
        app.click(R.id.imv_flash);
        // The second press turns the torch off and stops the preview after the same 500 ms.
        App.idleFor(500);
        assertEquals("off", camera.getParameters().getFlashMode());
        assertFalse(shadowOf(camera).isPreviewing());
    }

    private String act(int button, boolean pin) {
        app.screenOff();
        // This clears earlier starts, including ScreenSettings from screen off, so the next one
        // recorded is the button's.
        shadowOf(app.context).clearNextStartedActivities();
        app.click(button);
        if (pin) {
            assertTrue(app.overlayShown());
            assertNull(shadowOf(app.context).getNextStartedActivity());
            // With a PIN set, the action moves the pager to the PIN page (item 0) and starts
            // nothing yet.
            assertEquals(0, this.<ViewPager>find(R.id.viewpager).getCurrentItem());
            type(1, 2, 3, 4);
            App.idleFor(200);
        }
        assertFalse(app.overlayShown());
        Intent started = shadowOf(app.context).getNextStartedActivity();
        // An explicit component, as for the calculator, gives its package name, while an implicit
        // intent gives its action.
        return started.getComponent() != null ? started.getComponent().getPackageName()
                : started.getAction();
    }

    private static int shown(int res) {
        for (int d = 0; d < 10; d++) {
            // pinButtonDrawables[d] is the drawable for digit d, so the index of a match is the
            // digit shown.
            if (PswActivity.pinButtonDrawables[d] == res) {
                return d;
            }
        }
        // An unknown resource gives -1, which makes the caller's array index fail.
        return -1;
    }

    private ViewPager pinPage() {
        // The PIN is saved before launch and screen off, so that page 0 is the PIN page.
        app.prefs().edit().putString("key_psw", "1234").commit();
        app.launch();
        app.screenOff();
        ViewPager pager = app.find(R.id.viewpager);
        pager.setCurrentItem(0);
        // Idling lets the page change settle before any digits are typed.
        App.idle();
        return pager;
    }

    private <T extends View> T find(int id) {
        return app.find(id);
    }

    private void type(int... digits) {
        for (int d : digits) {
            // Each click idles the looper, so every digit is handled before the next one.
            app.click(PINS[d]);
        }
    }
}
