/*
 * Shows the lock view full screen, even over the keyguard, and registers itself as the view's
 * callback so that onDismissed closes the activity.
 */
package com.zenvavio.workspace.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import com.zenvavio.workspace.keypad.lockscreen.R;
import com.zenvavio.workspace.overlay.LockOverlay;
import com.zenvavio.workspace.ui.LockView;

/**
 * The lock screen as an activity; it finishes when the lock screen is unlocked.
 */
public class ScreenLockActivity extends Activity implements LockOverlay.OverlayListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SHOW_WHEN_LOCKED lets the window appear above the keyguard; FLAG_FULLSCREEN hides
        // the status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        ((LockView) findViewById(R.id.lockview)).setCallback(this);
    }

    @Override
    public void onDismissed() {
        finish();
    }
}
