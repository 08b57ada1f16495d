/*
 * Static helpers that read lock-screen settings through Prefs, using fixed keys and defaults. They
 * also pick the overlay window type and flags, and prepare clipped text, the date line, a shuffled
 * digit order and the wallpaper bitmap. The three typefaces are created on the first getter call
 * and then shared by every caller, so no setup call has to come first. The wallpaper path is
 * loadWallpaper, then optionally blur, which copies the pixels out, runs four in-place box-blur
 * passes and writes them into a new ARGB_8888 bitmap.
 */
package com.zenvavio.workspace.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.View;
import android.view.WindowManager;

import com.zenvavio.workspace.activity.Wallpaper;
import com.zenvavio.workspace.controlcenter.Prefs;
import com.zenvavio.workspace.lib.ZenvavioWorkspace;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Settings, window, text and picture helpers for the lock screen and its views.
 */
public final class AppUtils {

    /**
     * Hour and minute on a 24-hour clock, for example 14:05.
     */
    public static final String TIME_FORMAT_24H = "HH:mm";

    /**
     * Shared typefaces: all three are null until initialize runs, and then all three are set
     * together.
     */
    private static Typeface appTypeface;
    private static Typeface titleTypeface;
    private static Typeface unlockTypeface;

    private AppUtils() {
    }

    /** Creates the typefaces that the lock screen's texts share. */
    public static void initialize() {
        // Only appTypeface is checked because the three are always assigned in the same block.
        if (appTypeface == null) {
            appTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
            titleTypeface = Typeface.create("sans-serif", Typeface.NORMAL);
            unlockTypeface = Typeface.create("sans-serif-thin", Typeface.NORMAL);
        }
    }

    public static Typeface getAppTypeface(Context context) {
        // Each getter calls initialize first, so callers need no setup order.
        initialize();
        return appTypeface;
    }

    public static Typeface getTitleTypeface(Context context) {
        initialize();
        return titleTypeface;
    }

    public static Typeface getTypeface(Context context) {
        initialize();
        return unlockTypeface;
    }

    /** 1 when a PIN is set, so the lock screen shows the PIN page; 0 for swipe only. */
    public static int getPasswordType(Context context) {
        // A missing key reads as the empty default, so a PIN that was never set and an empty saved
        // value both give 0.
        return "".equals(Prefs.getString(context, "key_psw", "")) ? 0 : 1;
    }

    public static boolean isLockActivityEnabled(Context context) {
        // Off unless the user turned it on, while isAnimationEnabled below defaults to on.
        return Prefs.getBoolean(context, "key_lock_activity", false);
    }

    public static boolean isAnimationEnabled(Context context) {
        return Prefs.getBoolean(context, "key_animation", true);
    }

    public static int getSavedScreenWidth(Context context) {
        // The saved sizes read 0 until something has been stored under their keys.
        return Prefs.getInt(context, "key_screen_width", 0);
    }

    public static int getSavedScreenHeight(Context context) {
        return Prefs.getInt(context, "key_screen_height", 0);
    }

    public static int getScreenWidth(Context context) {
        // These are the live display size in pixels, as opposed to the saved values above.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** Overlay windows take TYPE_APPLICATION_OVERLAY from Android 8 on. */
    public static int getWindowType() {
        // On older releases it uses TYPE_SYSTEM_ERROR, so the lock window still draws above
        // ordinary app windows.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
    }

    /** A window over the whole screen that shows over the system lock. */
    public static int getWindowFlags(Context context, ZenvavioWorkspace workspace) {
        // LAYOUT_IN_SCREEN lets the window cover the status bar area, and the two keyguard flags
        // let it show over a non-secure keyguard and dismiss it.
        int flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
        // FULLSCREEN is added only when key_statu_bar is false, which is its default, so by
        // default the status bar is hidden.
        if (!Prefs.getBoolean(context, "key_statu_bar", false)) {
            flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        return flags;
    }

    /** With the system status bar on, the lock screen leaves it visible; else it hides it. */
    public static void applyStatusBar(View view, boolean showStatusBar) {
        // This replaces all system UI flags on the view, so any other flags set earlier are
        // cleared.
        view.setSystemUiVisibility(showStatusBar ? View.SYSTEM_UI_FLAG_VISIBLE
                : View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /** Cuts the text to what fits in width pixels. */
    public static String fitText(Paint paint, String text, int width) {
        // breakText measures forward from the start and returns how many characters fit, so the
        // tail is cut: if only 5 of 12 characters fit, the first 5 are kept.
        return text.substring(0, paint.breakText(text, true, width, null));
    }

    /** The day and date shown under the clock, as "Wednesday, December 16". */
    public static CharSequence formatDate(Calendar calendar, Context context) {
        // The skeleton asks for the full weekday, the full month and the day, and
        // getBestDateTimePattern orders and punctuates them for the default locale.
        return DateFormat.format(DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEEMMMMd"), calendar);
    }

    public static boolean isWifiSupported(Context context) {
        // This reports whether the device has Wi-Fi hardware, not whether Wi-Fi is on.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI);
    }

    /** The digits 0 to count - 1 in a random order. */
    public static Integer[] shuffleDigits(int count) {
        // It builds 0 to count - 1 in order, then shuffles them in place. A count of 10 gives a
        // permutation of all ten digits, and a count of 0 gives an empty array.
        List<Integer> digits = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            digits.add(i);
        }
        Collections.shuffle(digits);
        return digits.toArray(new Integer[count]);
    }

    /** The saved wallpaper (key_set_wallpaper indexes Wallpaper.fullImageIds), or null. */
    public static Bitmap loadWallpaper(Context context) {
        try {
            // Index 0, the first wallpaper, is used when none was chosen.
            int index = Prefs.getInt(context, "key_set_wallpaper", 0);
            return BitmapFactory.decodeResource(context.getResources(), Wallpaper.fullImageIds[index]);
        } catch (RuntimeException e) {
            // Any runtime failure, such as a saved index outside fullImageIds, gives null, so
            // callers must handle a missing wallpaper.
            return null;
        }
    }

    /** A blurred copy: a box blur of radius 4, run over the rows and then the columns, twice. */
    public static Bitmap blur(Bitmap bitmap, Context context) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // The pixels are kept in one row-major array, where pixel (x, y) is at y * w + x, and
        // boxBlur reaches them by a start and a step.
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 2; pass++) {
            boxBlur(pixels, w, h, 1, w);
            boxBlur(pixels, h, w, w, 1);
        }
        // The result goes into a new bitmap, and the source bitmap is only read.
        Bitmap blurred = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, w, 0, 0, w, h);
        return blurred;
    }

    /** Averages each pixel with its neighbours along lines of length n, step apart. */
    private static void boxBlur(int[] pixels, int n, int lines, int step, int lineStep) {
        final int radius = 4;
        // Each line is copied first because the averages are written back in place. Without the
        // copy, later pixels would average neighbours that are already blurred.
        int[] line = new int[n];
        for (int l = 0; l < lines; l++) {
            int start = l * lineStep;
            for (int i = 0; i < n; i++) {
                line[i] = pixels[start + i * step];
            }
            for (int i = 0; i < n; i++) {
                int a = 0, r = 0, g = 0, b = 0;
                // The window is clipped at the ends of the line, so edge pixels average fewer
                // samples: with radius 4, pixel 0 uses pixels 0 to 4 (5 samples) while an interior
                // pixel uses 9.
                int from = Math.max(0, i - radius), to = Math.min(n - 1, i + radius);
                for (int j = from; j <= to; j++) {
                    int c = line[j];
                    // The unsigned shift keeps alpha in 0 to 255, whereas a signed shift would
                    // make an opaque pixel's alpha negative.
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                }
                int count = to - from + 1;
                // Integer division truncates, so red values 10, 11 and 11 average to 10. Each
                // channel stays in 0 to 255, so the shifted fields never overlap.
                pixels[start + i * step] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | b / count;
            }
        }
    }
}
