/*
 * Dialog fragment that shows a grid of round color swatches and reports the tapped color to its
 * host activity. onAttach requires the activity to implement Callback and keeps it. onCreateDialog
 * reads the palette from the colors array resource, tags each grid cell with its index, shows the
 * marker on the cell whose color equals the "preselect" argument, and gives every cell an oval
 * background that darkens when pressed. onClick maps the tag back through colors, calls the
 * callback, then dismisses. The fragment needs an arguments bundle, because onCreateDialog reads
 * "preselect" from it.
 */
package com.zenvavio.workspace.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.zenvavio.workspace.keypad.lockscreen.R;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class ColorChooserDialog extends DialogFragment implements View.OnClickListener {

    public interface Callback {

        void onColorSelected(int color);
    }

    /**
     * Filled in onCreateDialog and indexed by cell tag in onClick, so it must be loaded before any
     * swatch can be clicked.
     */
    private int[] colors;

    public ColorChooserDialog() {
    }

    private Callback callback;

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // Rejecting the host here fails at attach time instead of at the first color click.
        if (!(activity instanceof Callback))
            throw new RuntimeException("The Activity must implement Callback to be used by ColorChooserDialog.");
        callback = (Callback) activity;
    }

    @Override
    public final void onClick(View v) {
        // Only cells tagged in onCreateDialog carry an Integer index; untagged views are ignored.
        if (v.getTag() != null) {
            final Integer index = (Integer) v.getTag();
            callback.onColorSelected(colors[index]);
            dismiss();
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View v = inflater.inflate(R.layout.dialog_color_chooser, null);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.color_chooser).setView(v).create();

        TypedArray ta = getActivity().getResources().obtainTypedArray(R.array.colors);
        colors = new int[ta.length()];
        for (int i = 0; i < ta.length(); i++) {
            colors[i] = ta.getColor(i, 0);
        }
        ta.recycle();

        final GridLayout grid = (GridLayout) v.findViewById(R.id.grid);
        // With no preselect argument the first palette color is used, so the first swatch shows
        // the marker.
        final int preselect = getArguments().getInt("preselect", colors[0]);
        // Cells map to colors by position, so the palette needs at least as many entries as the
        // grid has children.
        for (int i = 0; i < grid.getChildCount(); i++) {
            final FrameLayout cell = (FrameLayout) grid.getChildAt(i);
            cell.setTag(i);
            cell.setOnClickListener(this);
            View child = cell.getChildAt(0);
            // A cell's first child is its selection marker, shown only where the color equals
            // preselect.
            child.setVisibility(preselect == colors[i] ? View.VISIBLE : View.GONE);
            final int color = colors[i];

            ShapeDrawable plainShape = new ShapeDrawable(new OvalShape());
            plainShape.getPaint().setColor(color);
            ShapeDrawable pressedShape = new ShapeDrawable(new OvalShape());
            pressedShape.getPaint().setColor(darkenColor(color));

            StateListDrawable drawable = new StateListDrawable();
            // A StateListDrawable uses the first state that matches, so the not-pressed and
            // pressed entries cover the two cases without overlap.
            drawable.addState(new int[]{-android.R.attr.state_pressed}, plainShape);
            drawable.addState(new int[]{android.R.attr.state_pressed}, pressedShape);

            // From Lollipop the state-list background is wrapped in a ripple. The local colors
            // array shadows the field, hence this.colors; its ripple color is the darker shade
            // when not pressed and the plain color when pressed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int[][] states = new int[][]{new int[]{-android.R.attr.state_pressed},
                        new int[]{android.R.attr.state_pressed}};
                int[] colors = new int[]{darkenColor(this.colors[i]), this.colors[i]};
                ColorStateList rippleColors = new ColorStateList(states, colors);
                RippleDrawable rippleDrawable = new RippleDrawable(rippleColors,
                        drawable, null);
                setBackgroundCompat(cell, rippleDrawable);
            } else {
                setBackgroundCompat(cell, drawable);
            }
        }
        return dialog;


    }

    /**
     * View.setBackground exists from Jelly Bean; earlier versions fall back to
     * setBackgroundDrawable.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void setBackgroundCompat(View view, Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Keeps hue and saturation and scales the HSV value by 0.9. For example, pure red has value
     * 1.0, which becomes 0.9, so its red channel drops from 255 to about 230. HSVToColor without
     * an alpha argument returns a fully opaque color.
     */
    private static int darkenColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.9f; // value component
        return Color.HSVToColor(hsv);
    }
}
