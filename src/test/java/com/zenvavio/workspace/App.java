/*
 * A test driver that launches MainActivity and checks that it started ScreenLockService. It then
 * builds that service by hand and registers its binder, so later bindService calls reach this
 * instance. screenOff broadcasts ACTION_SCREEN_OFF and drains the main looper, and the lock window
 * is found by scanning the views attached to the shadow WindowManager for R.id.lockview. Calls
 * must go launch, then screenOff, before any lookup: find, click and lockView all dereference
 * lockWindow, which is null when no lock screen shows.
 */
package com.zenvavio.workspace;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;

import com.zenvavio.workspace.activity.MainActivity;
import com.zenvavio.workspace.keypad.lockscreen.R;
import com.zenvavio.workspace.service.ScreenLockService;
import com.zenvavio.workspace.ui.LockView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/**
 * Runs the app the way Android does under Robolectric: the launcher activity, the service that it
 * starts (bound for LockView's sounds) and the screen-off broadcast that shows the lock screen.
 */
public final class App {

    public final Application context = RuntimeEnvironment.getApplication();
    public MainActivity main;
    public ScreenLockService service;

    /** Starts the launcher and the service that it starts; returns the launcher. */
    public MainActivity launch() {
        // setup runs the activity through create, start and resume, so everything the launcher
        // does on startup, including starting the service, has already happened here.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This reads the first service start recorded by the shadow application, and the class
        // check ensures the service built below is the one the launcher asked for.
        Intent started = shadowOf(context).getNextStartedService();
        if (!ScreenLockService.class.getName().equals(started.getComponent().getClassName())) {
            throw new AssertionError("the launcher did not start ScreenLockService");
        }
        // The service receives the launcher's own intent and start id 1, as a real start would
        // pass them.
        service = Robolectric.buildService(ScreenLockService.class, started).create()
                .startCommand(0, 1).get();
        // Without this registration, a bindService call from the lock screen would not connect to
        // this service instance.
        shadowOf(context).setComponentNameAndServiceForBindService(
                new ComponentName(context, ScreenLockService.class), service.onBind(started));
        return main;
    }

    /** Turns the screen off and returns the lock screen's window, or null when none shows. */
    public View screenOff() {
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Receivers and posted work run only when the main looper is idled, so the lock window
        // exists only after this call.
        idle();
        return lockWindow();
    }

    public View lockWindow() {
        // It returns the first attached window that contains the lock view and skips every other
        // attached window.
        for (View window : windows()) {
            if (window.findViewById(R.id.lockview) != null) {
                return window;
            }
        }
        return null;
    }

    public boolean overlayShown() {
        return lockWindow() != null;
    }

    public LockView lockView() {
        return (LockView) lockWindow().findViewById(R.id.lockview);
    }

    /** A view of the shown lock screen, on whichever page it is. */
    @SuppressWarnings("unchecked")
    public <T extends View> T find(int id) {
        // The cast is unchecked, so a wrong type argument fails only where the caller uses the
        // result.
        return (T) lockWindow().findViewById(id);
    }

    public void click(int id) {
        find(id).performClick();
        // Idling after the click lets work posted by the click run, but delayed work still needs
        // idleFor.
        idle();
    }

    public List<View> windows() {
        ShadowWindowManagerImpl wm = Shadow.extract(context.getSystemService(WindowManager.class));
        return wm.getViews();
    }

    public SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        // idleFor moves the main looper's clock forward and runs every task that falls due in that
        // time, which is how tests reach delayed actions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The view laid out at 480 x 800 and drawn into a bitmap. */
    public static Bitmap draw(View view) {
        // A fixed 480 x 800 layout is used whatever the device size, so the pictures are
        // comparable between runs.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A private field's value, for state that the app keeps to itself. */
    public static Object field(Object target, String name) {
        try {
            // getDeclaredField looks only at the object's own class, so a field declared in a
            // superclass is not found and becomes an AssertionError.
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
