/*
 * Shows the current time, an AM/PM label and the date inside an inflated layout. While attached,
 * it listens for time tick, time set, time zone and locale broadcasts, and each one posts
 * tickRunnable to redraw time and date. It also watches system settings, and any change there
 * reapplies the 12/24-hour choice and redraws the time. onFinishInflate finds the views and
 * creates the calendar, so it must run before attach. One Calendar is reused and set to the
 * current millis on each refresh.
 */
package com.zenvavio.workspace.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvavio.workspace.controlcenter.Prefs;
import com.zenvavio.workspace.util.AppUtils;
import com.zenvavio.workspace.keypad.lockscreen.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class TimeClock extends RelativeLayout {
    private TextView timeText;
    private TextView dateText;
    private String timeFormat;
    private Calendar calendar;
    private AmPmLabel amPmLabel;
    /**
     * Bound to the constructing thread. Broadcasts only post work to it.
     */
    private final Handler handler = new Handler();
    private Context context;
    private Runnable tickRunnable = new Runnable() {
        @Override
        public final void run() {
            refreshTime();
            updateDate();
        }
    };
    private final BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // A time zone change replaces the calendar, because the old instance keeps its earlier
            // zone. Other actions only repost the refresh.
            if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                calendar = Calendar.getInstance();
            } else if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
            }
            handler.post(tickRunnable);
        }
    };
    private ContentObserver settingsObserver;

    public TimeClock(Context context) {
        this(context, null);
        this.context = context;
    }

    public TimeClock(Context context, AttributeSet defStyle) {
        super(context, defStyle);
        this.context = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        timeText = (TextView) findViewById(R.id.digit_time);
        dateText = (TextView) findViewById(R.id.time_date);
        Typeface appTypeface = AppUtils.getAppTypeface(context);
        timeText.setTypeface(appTypeface);
        dateText.setTypeface(appTypeface);
        // AmPmLabel finds its view inside this layout, so it is created after inflation and before
        // updateFormat, which calls into it.
        amPmLabel = new AmPmLabel(this, appTypeface);
        int textColor = Prefs.getInt(context, "key_text_color",
                Color.WHITE);
        amPmLabel.getAmText().setTextColor(textColor);
        timeText.setTextColor(textColor);
        dateText.setTextColor(textColor);
        calendar = Calendar.getInstance();
        updateFormat();
        updateDate();
    }

    private void updateDate() {
        dateText.setText(AppUtils.formatDate(calendar, context));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        context.registerReceiver(timeReceiver, filter);
        settingsObserver = new ClockObserver();
        // With notifyForDescendants true, any change under Settings.System triggers ClockObserver.
        // The format itself still comes from the app preference.
        context.getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true, settingsObserver);
        // Draws the time at once instead of waiting for the first ACTION_TIME_TICK. The date was
        // already set in onFinishInflate.
        refreshTime();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            // If unregisterReceiver throws, the observer is left registered and the exception is
            // printed.
            context.unregisterReceiver(timeReceiver);
            context.getContentResolver()
            .unregisterContentObserver(settingsObserver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void refreshTime() {
        calendar.setTimeInMillis(System.currentTimeMillis());
        updateFormat();
        amPmLabel.refreshAmPmStrings();
        // With the 12-hour pattern h:mm at 14:05, the text is 2:05 and the label shows the PM
        // string.
        CharSequence newTime = DateFormat.format(timeFormat, calendar);
        timeText.setText(newTime);
        amPmLabel.setAmPmText(calendar.get(Calendar.AM_PM) == Calendar.AM);
    }

    private void updateFormat() {
        boolean use24Hours = Prefs.getBoolean(context,
                "key_24_hours_format", true);
        // 24-hour is the default. The 12-hour pattern has no marker of its own, so the label is
        // shown only in that mode.
        timeFormat = use24Hours ? AppUtils.TIME_FORMAT_24H
                : "h:mm";
        amPmLabel.setAmVisible(!use24Hours);
    }

    final class ClockObserver extends ContentObserver {
        ClockObserver() {
            super(new Handler());
        }

        @Override
        public final void onChange(boolean selfChange) {
            updateFormat();
            refreshTime();
        }
    }

    static final class AmPmLabel {
        private TextView amText;
        private String amString;
        private String pmString;

        AmPmLabel(View view, Typeface typeface) {
            amText = (TextView) view.findViewById(R.id.time_am);
            if (typeface != null) {
                amText.setTypeface(typeface);
            }
            // Index 0 is the AM string and index 1 the PM string, taken from the default locale.
            // refreshAmPmStrings reloads them on every time refresh, so a locale change takes
            // effect.
            String strings[] = (new DateFormatSymbols()).getAmPmStrings();
            amString = strings[0];
            pmString = strings[1];
        }

        final void setAmVisible(boolean visible) {
            amText.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        final void setAmPmText(boolean isMorning) {
            amText.setText(isMorning ? amString : pmString);
        }

        final void refreshAmPmStrings() {
            String strings[] = (new DateFormatSymbols()).getAmPmStrings();
            amString = strings[0];
            pmString = strings[1];
        }

        public final TextView getAmText() {
            return amText;
        }

    }
}
