package com.zenvavio.workspace;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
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

import java.util.List;

/**
 * Runs the app the way Android does under Robolectric: the launcher activity, the service that it
 * starts (bound for LockView's sounds) and the screen-off broadcast that shows the lock screen.
 */
public final class App {

    public final Application context = RuntimeEnvironment.getApplication();
    public ScreenLockService service;

    public MainActivity launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(context).getNextStartedService();
        service = Robolectric.buildService(ScreenLockService.class, started).create()
                .startCommand(0, 1).get();
        shadowOf(context).setComponentNameAndServiceForBindService(
                new ComponentName(context, ScreenLockService.class), service.onBind(started));
        return main;
    }

    /** Turns the screen off and returns the lock screen's window, or null when none shows. */
    public View screenOff() {
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        List<View> windows = windows();
        for (View window : windows) {
            if (window.findViewById(R.id.lockview) != null) {
                return window;
            }
        }
        return null;
    }

    public boolean overlayShown() {
        for (View window : windows()) {
            if (window.findViewById(R.id.lockview) != null) {
                return true;
            }
        }
        return false;
    }

    public LockView lockView() {
        return (LockView) screenWindow().findViewById(R.id.lockview);
    }

    private View screenWindow() {
        for (View window : windows()) {
            if (window.findViewById(R.id.lockview) != null) {
                return window;
            }
        }
        throw new AssertionError("no lock screen");
    }

    public List<View> windows() {
        ShadowWindowManagerImpl wm = Shadow.extract(context.getSystemService(WindowManager.class));
        return wm.getViews();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
