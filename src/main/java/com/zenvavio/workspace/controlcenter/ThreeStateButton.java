/*
 * Keeps its own copy of the ringer mode in state, set by setState and advanced by toggle, and
 * leaves ToggleImageButton's checked behaviour to buttons with no state listener.
 */
package com.zenvavio.workspace.controlcenter;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The ringer button. With a state listener, each tap steps through the ringer modes (0 silent,
 * 1 vibrate, 2 normal) and reports the new one; without one it is a plain toggle.
 */
public class ThreeStateButton extends ToggleImageButton {

    public interface ThreeStateListener {
        void setRingModeIcon(int state);
    }

    private ThreeStateListener stateListener;
    /**
     * The last mode given or stepped to; it is not reread from the system.
     */
    private int state;

    public ThreeStateButton(Context context) {
        super(context);
    }

    public ThreeStateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setStateListener(ThreeStateListener listener) {
        stateListener = listener;
    }

    public final void setState(int state) {
        this.state = state;
        if (stateListener != null) {
            stateListener.setRingModeIcon(state);
        }
    }

    @Override
    protected void toggle() {
        if (stateListener == null) {
            super.toggle();
            return;
        }
        // Steps 0, 1, 2 and back to 0: from 2, normal, the next tap gives 0, silent. When the mode
        // is locked the system setting is left alone, but the icon still advances.
        int next = (state + 1) % 3;
        if (!ControlToggles.isRingerModeLocked(getContext())) {
            ControlToggles.setRingerMode(getContext(), next);
        }
        setState(next);
    }
}
