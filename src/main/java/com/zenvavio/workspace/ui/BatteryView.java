/*
 * Clamps a level to 0..100 and draws it as a filled rectangle over the battery image that
 * ImageView draws.
 */
package com.zenvavio.workspace.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The battery picture with its level filled in: white, or green while charging.
 */
public class BatteryView extends ImageView {

    private final Paint paint = new Paint();
    private int level;

    public BatteryView(Context context) {
        super(context);
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setLevel(int level, boolean charging) {
        // Out-of-range values are clamped: 150 draws as 100 and -5 as 0.
        this.level = Math.max(0, Math.min(100, level));
        paint.setColor(charging ? Color.GREEN : Color.WHITE);
        invalidate();
    }

    public final int getLevel() {
        return level;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int inset = getHeight() / 6;
        // The fill is inset by a sixth of the height on every side. At 120 by 60 the inset is 10,
        // so level 50 gives right = 10 + 100 * 50 / 100 = 60.
        float right = inset + (getWidth() - 2 * inset) * level / 100f;
        canvas.drawRect(inset, inset, right, getHeight() - inset, paint);
    }
}
