/*
 * Drives an UnlockView from a main-thread handler: each run sets the sweep from the frame counter
 * and reposts itself, so the loop lasts until cancel or stop removes it. start cancels any running
 * loop first, so only one sweep runs at a time.
 */
package com.zenvavio.workspace.startup;

import android.os.Handler;
import android.os.Looper;

import com.zenvavio.workspace.ui.UnlockView;

/**
 * Sweeps the unlock label's highlight across its text, over and over, while the screen is on.
 */
public final class WindowController {

    private static final long FRAME_MILLIS = 30L;
    private static final int FRAMES_PER_SWEEP = 60;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private UnlockView view;
    private int frame;

    private final Runnable sweep = new Runnable() {
        @Override
        public void run() {
            view.setSweep(frame / (float) FRAMES_PER_SWEEP);
            // Frames 0 to 60 give sweeps from 0 to 1, so one pass takes 61 frames of 30 ms, about
            // 1.8 s, before restarting.
            frame = (frame + 1) % (FRAMES_PER_SWEEP + 1);
            handler.postDelayed(this, FRAME_MILLIS);
        }
    };

    public final void start(UnlockView unlockView) {
        cancel();
        view = unlockView;
        frame = 0;
        handler.post(sweep);
    }

    /** Ends the sweep and leaves the label plain. */
    public final void stop(UnlockView unlockView) {
        cancel();
        unlockView.setSweep(-1f);
    }

    public final void cancel() {
        handler.removeCallbacks(sweep);
    }
}
