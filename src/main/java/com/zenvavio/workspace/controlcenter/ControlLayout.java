/*
 * Positions a vertical LinearLayout purely through translationY: slideOffset runs from 0 to 1, and
 * applyTranslation shifts the panel down by (1 - offset) times its height below the handle. A
 * gesture starts with startTouch on the down event and becomes a drag once the finger moves past
 * the touch slop. The offset then follows the finger, and on release snaps to whichever end is
 * nearer. Listeners hear DRAGGING when a drag starts, onSlide on every move and at the snap, then
 * the final state; setState jumps without onSlide.
 */
package com.zenvavio.workspace.controlcenter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The control panel that slides up over the page and back. Its first child is the handle, which
 * stays visible while the panel is collapsed; a vertical drag anywhere on the panel moves it.
 */
public class ControlLayout extends LinearLayout {

    public enum SlideState { COLLAPSED, DRAGGING, EXPANDED }

    public interface SlideListener {
        void onStateChanged(SlideState state);

        void onSlide(float offset);
    }

    private final List<SlideListener> listeners = new ArrayList<>();
    /**
     * Vertical travel in pixels a finger must exceed before a gesture counts as a drag, so taps on
     * the toggles inside still reach them.
     */
    private final int touchSlop;
    // 0 = collapsed, 1 = expanded.
    private float slideOffset;
    /**
     * Raw screen Y of the down event; raw coordinates are used because the panel itself moves
     * under the finger, which would shift view-local ones.
     */
    private float startY;
    private float startOffset;
    private boolean dragging;

    public ControlLayout(Context context) {
        this(context, null);
    }

    public ControlLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public final void addPanelListener(SlideListener listener) {
        listeners.add(listener);
    }

    public final float getSlideOffset() {
        return slideOffset;
    }

    /**
     * Jumps to collapsed or expanded and reports the state, but not a slide. DRAGGING is ignored.
     */
    public final void setState(SlideState state) {
        if (state == SlideState.DRAGGING) {
            return;
        }
        setSlideOffset(state == SlideState.EXPANDED ? 1f : 0f);
        for (SlideListener listener : listeners) {
            listener.onStateChanged(state);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyTranslation();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        applyTranslation();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(event);
                // Not claimed on down, so a child can still take a plain tap.
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(event.getRawY() - startY) > touchSlop) {
                    startDrag();
                }
                // Once dragging, returning true routes the rest of the gesture to onTouchEvent and
                // cancels it for the child.
                return dragging;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(event);
                // Claimed here when no child took the down, so the panel receives the following
                // moves.
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getRawY() - startY;
                if (!dragging && Math.abs(dy) > touchSlop) {
                    startDrag();
                }
                if (dragging) {
                    // The offset follows the finger over the travel, height minus handle: with
                    // height 600 and handle 100, dragging up 250 px from 0 gives 0 + 250 / 500 =
                    // 0.5. The max with 1 avoids dividing by zero before layout.
                    float offset = startOffset - dy / Math.max(1, getHeight() - getHandleHeight());
                    setSlideOffset(Math.max(0f, Math.min(1f, offset)));
                    for (SlideListener listener : listeners) {
                        listener.onSlide(slideOffset);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            // A cancelled gesture snaps like a release, so the panel never stays part way; exactly
            // halfway counts as expanded.
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    boolean expanded = slideOffset >= 0.5f;
                    setSlideOffset(expanded ? 1f : 0f);
                    for (SlideListener listener : listeners) {
                        listener.onSlide(slideOffset);
                    }
                    SlideState state = expanded ? SlideState.EXPANDED : SlideState.COLLAPSED;
                    for (SlideListener listener : listeners) {
                        listener.onStateChanged(state);
                    }
                }
                return true;
            default:
                return true;
        }
    }

    private void startTouch(MotionEvent event) {
        startY = event.getRawY();
        startOffset = slideOffset;
        dragging = false;
    }

    private void startDrag() {
        dragging = true;
        // Keep the page pager from taking over a vertical drag.
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        for (SlideListener listener : listeners) {
            listener.onStateChanged(SlideState.DRAGGING);
        }
    }

    private void setSlideOffset(float offset) {
        slideOffset = offset;
        applyTranslation();
    }

    private int getHandleHeight() {
        View handle = getChildAt(0);
        return handle != null ? handle.getHeight() : 0;
    }

    private void applyTranslation() {
        // At offset 0 only the handle's height stays visible at the top; at 1 the panel sits
        // untranslated. This reruns from onSizeChanged and onLayout because the distance depends
        // on the current height.
        setTranslationY((1f - slideOffset) * Math.max(0, getHeight() - getHandleHeight()));
    }
}
