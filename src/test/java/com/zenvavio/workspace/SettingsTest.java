/*
 * Drives the launcher settings screen, the colour chooser dialog and the wallpaper picker through
 * Robolectric, then checks what each leaves in the stored preferences and on the lock screen. Each
 * test launches MainActivity through its own App helper, and for lock-screen checks calls
 * app.screenOff() before looking views up. setUp swaps in a new AdManager stub, so an ad request
 * from one test is never seen in the next, and runs AsyncTask work inline so its results exist
 * before any assertion. Native graphics mode gives decoded drawables and drawn views real pixels,
 * which the wallpaper and colour checks compare.
 */
package com.zenvavio.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.zenvavio.workspace.activity.MainActivity;
import com.zenvavio.workspace.activity.PswActivity;
import com.zenvavio.workspace.activity.Wallpaper;
import com.zenvavio.workspace.keypad.lockscreen.R;
import com.zenvavio.workspace.util.AdManager;
import com.zenvavio.workspace.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowViewGroup;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    /**
     * One App per test; its prefs() and context are what the assertions read back.
     */
    private final App app = new App();

    @Before
    public void setUp() {
        // A fresh stub starts with no requested ad unit, so a null from getRequestedAdUnitId can
        // only mean this test's launch asked for none.
        Utils.adManager = new AdManager();
        // Runs AsyncTask bodies on the calling thread, so background work the screens start has
        // finished by the time an assertion reads its result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The launcher shows the settings list with the code's defaults and an action bar. */
    @Test
    public void settingsListShowsKeysWithDefaults() {
        MainActivity main = app.launch();
        assertNotNull(main.getSupportActionBar());
        PreferenceScreen screen = main.getPreferenceScreen();
        // No preferences are written first, so these five checkboxes show their defaults as
        // checked and the next three as unchecked.
        for (String key : new String[] {"key_24_hours_format", "key_vibrate", "key_sound",
                "key_camera", "key_animation"}) {
            assertTrue(key, ((CheckBoxPreference) screen.findPreference(key)).isChecked());
        }
        for (String key : new String[] {"key_statu_bar", "key_number", "key_lock_activity"}) {
            assertFalse(key, ((CheckBoxPreference) screen.findPreference(key)).isChecked());
        }
        assertEquals(main.getString(R.string.slide_to_unlock),
                ((EditTextPreference) screen.findPreference("key_sliding_text")).getText());
        assertNotNull(screen.findPreference("key_text_color"));
        // Entries that open other screens are found by the class named in their intent, not by
        // key.
        assertNotNull(entryFor(main, PswActivity.class));
        assertNotNull(entryFor(main, Wallpaper.class));
    }

    /** The launcher asks for an ad when none was shown in the last five minutes. */
    @Test
    public void launcherRequestsAdWhenDue() {
        app.launch();
        assertNotNull(Utils.adManager.getRequestedAdUnitId());
    }

    /** No ad is asked for within five minutes of the last one, nor offline. */
    @Test
    public void noAdWhenRecentOrOffline() {
        // A timestamp of now falls inside the five-minute window, so the launch must skip the ad
        // request.
        app.prefs().edit().putLong("key_ad_time", System.currentTimeMillis()).commit();
        app.launch();
        assertNull(Utils.adManager.getRequestedAdUnitId());

        // Clearing the timestamp makes an ad due again, so below only the missing network can
        // explain a null; the new AdManager and the new App give a clean record for the second
        // launch.
        app.prefs().edit().remove("key_ad_time").commit();
        shadowOf(app.context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Utils.adManager = new AdManager();
        new App().launch();
        assertNull(Utils.adManager.getRequestedAdUnitId());
    }

    /** The colour chooser marks the saved colour, saves a pick, and the clock uses it. */
    @Test
    public void textColorPickedInDialogColorsLockClock() {
        // Cell i of the chooser grid is expected to stand for colors[i], so index 5 is the saved
        // colour and index 7 the new pick.
        int[] colors = app.context.getResources().getIntArray(R.array.colors);
        app.prefs().edit().putInt("key_text_color", colors[5]).commit();
        MainActivity main = app.launch();
        main.findPreference("key_text_color").performClick(main.getPreferenceScreen());
        // Runs the fragment transaction the click posted, so the dialog can be found by its tag.
        App.idle();
        DialogFragment dialog =
                (DialogFragment) main.getFragmentManager().findFragmentByTag("color_chooser");
        ViewGroup grid = dialog.getDialog().findViewById(R.id.grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Each cell's first child is its check mark; only cell 5, the saved colour, may show
            // it.
            int mark = ((ViewGroup) grid.getChildAt(i)).getChildAt(0).getVisibility();
            assertEquals("cell " + i, i == 5 ? View.VISIBLE : View.GONE, mark);
        }
        // Clicking cell 7 must both store colors[7] and dismiss the dialog, which the null lookup
        // by tag confirms.
        grid.getChildAt(7).performClick();
        App.idle();
        assertEquals(colors[7], app.prefs().getInt("key_text_color", 0));
        assertNull(main.getFragmentManager().findFragmentByTag("color_chooser"));
        // The lock screen is built after the pick was saved, so the clock must read the new
        // colour.
        app.screenOff();
        assertEquals(colors[7], app.<TextView>find(R.id.digit_time).getCurrentTextColor());
    }

    /** A picked wallpaper is previewed, saved, back to the launcher, on the lock. */
    @Test
    @Config(shadows = RealViewAnimator.class)
    public void wallpaperPickedShowsOnLockScreen() {
        MainActivity main = app.launch();
        Wallpaper wallpaper = Robolectric.buildActivity(Wallpaper.class,
                entryFor(main, Wallpaper.class).getIntent()).setup().get();
        // Index 3 is used because bg_3 differs from bg_0, as the last assertion checks, so a
        // matching pixel cannot come from the other wallpaper.
        pick(wallpaper, 3);
        ImageView preview = (ImageView) wallpaper.<ImageSwitcher>findViewById(R.id.switcher)
                .getCurrentView();
        // The preview drawable is drawn into a 10x10 bitmap and its corner pixel compared with the
        // corner pixel of the decoded bg_3 resource.
        Bitmap shown = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        preview.getDrawable().draw(new Canvas(shown));
        assertEquals(color(R.drawable.bg_3), shown.getPixel(0, 0));

        // Opened without extra_wallpaper, OK stores the index under key_set_wallpaper, starts
        // MainActivity and finishes itself.
        wallpaper.findViewById(R.id.ok).performClick();
        assertEquals(3, app.prefs().getInt("key_set_wallpaper", -1));
        Intent next = shadowOf(wallpaper).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(wallpaper.isFinishing());

        View background = app.screenOff().findViewById(R.id.backgroud);
        // The lock background is drawn and its pixel at (10, 10) must match the corner colour of
        // bg_3.
        assertEquals(color(R.drawable.bg_3), App.draw(background).getPixel(10, 10));
        // Without this, a lock screen still showing bg_0 would pass if the two wallpapers shared
        // that colour.
        assertNotEquals(color(R.drawable.bg_0), color(R.drawable.bg_3));
    }

    /** Started with extra_wallpaper, OK returns the pick and saves nothing. */
    @Test
    public void wallpaperForResultReturnsPick() {
        // The presence of extra_wallpaper switches OK to returning a result, and the same key
        // carries the pick back in the result intent.
        Intent intent = new Intent(app.context, Wallpaper.class).putExtra("extra_wallpaper", 0);
        Wallpaper wallpaper = Robolectric.buildActivity(Wallpaper.class, intent).setup().get();
        pick(wallpaper, 5);
        wallpaper.findViewById(R.id.ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(wallpaper).getResultCode());
        assertEquals(5, shadowOf(wallpaper).getResultIntent().getIntExtra("extra_wallpaper", -1));
        assertTrue(wallpaper.isFinishing());
        // In this mode neither the preference nor a new activity may be touched.
        assertFalse(app.prefs().contains("key_set_wallpaper"));
        assertNull(shadowOf(wallpaper).getNextStartedActivity());
    }

    /** Lets ImageSwitcher run its own code: the default shadow never moves its next view. */
    @Implements(ViewAnimator.class)
    public static class RealViewAnimator extends ShadowViewGroup {
    }

    /**
     * Scans only the top level of the screen and returns the first preference whose intent names
     * the target class, or null when none does.
     */
    private static Preference entryFor(MainActivity main, Class<?> target) {
        PreferenceScreen screen = main.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Intent intent = screen.getPreference(i).getIntent();
            if (intent != null && target.getName().equals(intent.getComponent().getClassName())) {
                return screen.getPreference(i);
            }
        }
        return null;
    }

    /**
     * The child at index must already be laid out for performItemClick; the index is passed as
     * both position and id.
     */
    private static void pick(Wallpaper wallpaper, int index) {
        GridView grid = wallpaper.findViewById(R.id.small_icon);
        grid.performItemClick(grid.getChildAt(index), index, index);
        // Runs what the click posted to the main looper before the caller reads the preview.
        App.idle();
    }

    /**
     * Takes the top-left pixel of the decoded resource, the value the wallpaper checks compare
     * against pixels drawn from views.
     */
    private int color(int drawable) {
        return BitmapFactory.decodeResource(app.context.getResources(), drawable).getPixel(0, 0);
    }
}
