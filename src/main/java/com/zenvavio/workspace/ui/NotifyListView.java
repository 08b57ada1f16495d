/*
 * Overrides performItemClick, which ListView calls for a row tap, to divert taps to its own
 * listener only while both the switch and a listener are set.
 */
package com.zenvavio.workspace.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * The lock screen's notification list. With item taps enabled, a tapped row goes to the
 * ItemClickListener in place of the usual item click.
 */
public class NotifyListView extends ListView {

    public interface ItemClickListener {
        void onItemSelected(int position);
    }

    private boolean itemTapEnabled;
    private ItemClickListener itemClickListener;

    public NotifyListView(Context context) {
        super(context);
    }

    public NotifyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setItemTapEnabled(boolean enabled) {
        itemTapEnabled = enabled;
    }

    public final void setItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        if (itemTapEnabled && itemClickListener != null) {
            // The position counts header rows, if any, as ListView positions do.
            itemClickListener.onItemSelected(position);
            // Returning without calling super skips any OnItemClickListener set through the usual
            // AdapterView API.
            return true;
        }
        return super.performItemClick(view, position, id);
    }
}
