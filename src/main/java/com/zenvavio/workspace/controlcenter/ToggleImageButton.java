/*
 * Keeps a checked flag that setChecked stores and draws, and routes every click through toggle
 * before the normal click handling, so subclasses change what a tap does by overriding toggle.
 */
package com.zenvavio.workspace.controlcenter;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An image button with a checked state that each tap flips and reports to its listener. A checked
 * button is opaque on a translucent white background; an unchecked one is faded.
 */
public class ToggleImageButton extends ImageButton {

    public interface ToggleListener {
        void onToggleChanged(ToggleImageButton button, boolean checked);
    }

    private ToggleListener listener;
    private boolean checked;

    public ToggleImageButton(Context context) {
        super(context);
    }

    public ToggleImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setToggleListener(ToggleListener listener) {
        this.listener = listener;
    }

    public final boolean isChecked() {
        return checked;
    }

    /**
     * Sets the state and its look without reporting it.
     */
    public final void setChecked(boolean checked) {
        this.checked = checked;
        // Image alpha 100 of 255 fades the unchecked icon; 0x40FFFFFF is white at alpha 0x40,
        // about a quarter opacity.
        setImageAlpha(checked ? 255 : 100);
        setBackgroundColor(checked ? 0x40FFFFFF : Color.TRANSPARENT);
    }

    @Override
    public final boolean performClick() {
        // toggle runs before super.performClick, so any OnClickListener already sees the new
        // state.
        toggle();
        return super.performClick();
    }

    /**
     * What a tap does before the click listener runs: flip the state and report it.
     */
    protected void toggle() {
        setChecked(!checked);
        if (listener != null) {
            listener.onToggleChanged(this, checked);
        }
    }
}
