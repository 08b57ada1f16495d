/*
 * Shows and removes a full-screen portrait window above other apps through the WindowManager, with
 * the inflated layout held inside a FrameLayout. show builds the views on demand, picks the pixel
 * format, flags and window type, then adds the container. hide notifies the dismiss listener once
 * and removes the window, discarding the views so the next show inflates them again. show, hide,
 * isShown and setListener share one lock.
 */
package com.zenvavio.workspace.overlay;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.zenvavio.workspace.activity.ScreenSettings;
import com.zenvavio.workspace.controlcenter.Prefs;
import com.zenvavio.workspace.util.AppUtils;
import com.zenvavio.workspace.keypad.lockscreen.R;
import com.zenvavio.workspace.lib.ZenvavioWorkspace;
import com.zenvavio.workspace.ui.LockView;

public final class LockOverlay {
    /**
     * True from show until the next hide; it stops the window from being added or removed twice.
     */
    private boolean shown;
    private WindowManager.LayoutParams params;
    private View view;
    private WindowManager windowManager;
    private OverlayListener listener;
    private boolean animate;
    private FrameLayout container;
    private ZenvavioWorkspace workspace = new ZenvavioWorkspace();

    public interface OverlayListener {
        void onDismissed();
    }

    public LockOverlay(Context ctx) {
        animate = AppUtils.isAnimationEnabled(ctx);
        shown = false;
        windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        params = new WindowManager.LayoutParams();
        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        if (animate) {
            params.windowAnimations = android.R.style.Animation_Toast;
        }
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
    }

    public synchronized final void show(Context ctx) {
        // If the overlay is already shown, the window is not added again, and only its visibility
        // is forced back to VISIBLE below.
        if (!shown) {
            // On Android O and later, open the settings screen until the status bar option is set
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !Prefs.getBoolean(ctx, "key_statu_bar", false)) {
                Intent i = new Intent(ctx, ScreenSettings.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                           Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                           Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                ctx.startActivity(i);
            }

            // hide sets the views to null, so after a hide this branch rebuilds and re-inflates
            // them.
            if (view == null) {
                container = new FrameLayout(ctx);

                view = View.inflate(ctx, R.layout.activity_main, null);

                // A positive result from reflectNativeDip0 selects opaque RGBA_8888, and zero or
                // negative selects a translucent format.
                if (workspace.reflectNativeDip0(ctx) > 0) {
                    params.format = PixelFormat.RGBA_8888;
                } else {
                    params.format = PixelFormat.TRANSLUCENT;
                }

                // If computing the flags or type throws, the error is printed and the window is
                // added with whatever values params already holds.
                try {
                    params.flags = AppUtils.getWindowFlags(ctx, workspace);
                    params.type = AppUtils.getWindowType();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                ((LockView) view.findViewById(R.id.lockview))
                    .setUnlockListener(this);

                container.addView(view);
            }

            windowManager.addView(container, params);
        }

        setVisibility(View.VISIBLE);
        shown = true;
    }

    public synchronized final void hide() {
        try {
            // The listener fires at most once per setListener call because it is cleared after
            // notifying. A throwing listener is caught, so the window is still removed.
            if (listener != null) {
                listener.onDismissed();
                listener = null;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        if (windowManager != null && shown) {
            windowManager.removeView(container);
            view = null;
            container = null;
        }
        shown = false;
    }

    public synchronized final boolean isShown() {
        return shown;
    }

    public synchronized final void setListener(OverlayListener l) {
        this.listener = l;
    }
    
    public final void setVisibility(int v) {
        if (container != null)
            container.setVisibility(v);
        if (view != null)
            view.setVisibility(v);
    }

    public final void setBrightness(int brightness) {
        try {
            // Maps 0–255 onto the window's 0.0–1.0 range, so 128 becomes about 0.502. A failing
            // updateViewLayout is printed and ignored.
            params.screenBrightness = brightness / 255.0f;
            windowManager.updateViewLayout(container, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
