/*
 * Draws the text through a shader: refresh builds a gradient band a third of the view wide, and
 * setSweep moves it with a translation matrix, or removes it to show plain text. The band is
 * rebuilt whenever the size changes, since its width and travel depend on it.
 */
package com.zenvavio.workspace.ui;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The "slide to unlock" label: a band of the highlight colour sweeps across its text.
 */
public class UnlockView extends TextView {

    private int highlightColor = 0xffffffff;
    private float sweep = -1f;
    private LinearGradient shader;
    private final Matrix matrix = new Matrix();

    public UnlockView(Context context) {
        super(context);
    }

    public UnlockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The colour of the sweeping band. TextView's constructor calls this before ours has run. */
    @Override
    public void setHighlightColor(int color) {
        highlightColor = color;
        // matrix is still null then, because field initialisers run after the superclass
        // constructor, and refresh would fail on it.
        if (matrix != null) {
            refresh();
        }
    }

    /** Rebuilds the band for the current width and colours. */
    public final void refresh() {
        float band = Math.max(getWidth(), 1) / 3f;
        int textColor = getCurrentTextColor();
        // Runs text colour, highlight, text colour from -band to 0 and is clamped outside that
        // span, so everything right of 0 keeps the text colour until it is moved.
        shader = new LinearGradient(-band, 0, 0, 0, new int[] { textColor, highlightColor, textColor },
                null, Shader.TileMode.CLAMP);
        setSweep(sweep);
    }

    /** Moves the band's end to fraction of the width past the text; below 0, no band. */
    public final void setSweep(float fraction) {
        sweep = fraction;
        if (fraction < 0) {
            getPaint().setShader(null);
        } else {
            // Travel is width plus band: at width 300 the band is 100. Fraction 0 leaves it just
            // left of the text, 0.5 centres its highlight at 150, and 1 pushes it past the right
            // edge.
            matrix.setTranslate(fraction * getWidth() * 4 / 3f, 0);
            shader.setLocalMatrix(matrix);
            getPaint().setShader(shader);
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        refresh();
    }
}
