/*
 * Shows a battery readout, a charging icon, a phone signal icon and the network operator name
 * inside an inflated layout. Both monitors are created in the constructors. They get this view as
 * listener and start when it is attached to a window, and they stop when it is detached. Monitor
 * callbacks only post a message to the handler, and handleMessage then updates the child views on
 * the handler's thread. Child views are looked up in onFinishInflate, so inflation must finish
 * before any message is handled.
 */
package com.zenvavio.workspace.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.SignalStrength;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvavio.workspace.monitor.BatteryMonitor;
import com.zenvavio.workspace.monitor.SignalMonitor;
import com.zenvavio.workspace.controlcenter.Prefs;
import com.zenvavio.workspace.util.AppUtils;
import com.zenvavio.workspace.keypad.lockscreen.R;

public class NotificationView extends RelativeLayout implements
        BatteryMonitor.BatteryListener, SignalMonitor.SignalListener {
    /**
     * Created with no explicit looper, so it binds to the looper of the thread that constructs the
     * view. Battery messages carry status in arg1 and level in arg2, and signal messages carry the
     * SignalStrength in obj.
     */
    private Handler handler = new Handler() {

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_BAT_CHANGED: {
                    int status = msg.arg1;
                    int level = msg.arg2;
                    // While charging, the icon is shown only if the charging flag is set, and
                    // onFinishInflate sets it true. Any other status hides the icon.
                    if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                        if (charging) {
                            chargeIcon.setVisibility(View.VISIBLE);
                        }
                    } else {
                        chargeIcon.setVisibility(View.GONE);
                    }
                    // The level is shown as given, so 57 becomes the text 57%, and the same level
                    // and charging state go to the battery drawing.
                    batteryText.setText(level + "%");
                    batteryView.setLevel(level,
                            status == BatteryManager.BATTERY_STATUS_CHARGING);
                    break;
                }
                case MSG_SIGNAL_CHANGED: {
                    int signal = -1;
                    SignalStrength ss = (SignalStrength) msg.obj;
                    // The reading's level, 0 to 4, picks the icon; without one it shows full.
                    if (supportsSignal && ss != null) {
                        signal = ss.getLevel();
                    } else {
                        signal = signalIcons.length - 1;
                    }
                    signalIcon.setImageResource(signalIcons[signal]);
                    // The operator name and signal icon are shown or hidden together. A null or
                    // empty name makes both INVISIBLE, which keeps their layout space. An
                    // exception from the monitor is printed, and the icon already set stays.
                    try {
                        String opName = signalMonitor.getOperatorName();
                        if (opName != null && !opName.equals("")) {
                            operatorName.setText(opName);
                            operatorName.setVisibility(View.VISIBLE);
                            signalIcon.setVisibility(View.VISIBLE);
                        } else {
                            operatorName.setVisibility(View.INVISIBLE);
                            signalIcon.setVisibility(View.INVISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }

    };

    private static final int MSG_BAT_CHANGED = 0x64;
    private static final int MSG_SIGNAL_CHANGED = 0x65;
    private BatteryMonitor batteryMonitor;
    private ImageView wifiIcon;
    private BatteryView batteryView;
    private TextView batteryText;
    private ImageView chargeIcon;
    private SignalMonitor signalMonitor;
    /**
     * Set in onFinishInflate from the SDK level, true on 14 or later. When false, every signal
     * message shows the last icon.
     */
    private boolean supportsSignal;
    private TextView operatorName;
    private ImageView signalIcon;
    private Context context;
    /**
     * Also decides in onFinishInflate whether the battery view is shown.
     */
    private boolean charging;
    private static final int signalIcons[] = { R.drawable.signal1,
            R.drawable.signal2, R.drawable.signal3, R.drawable.signal4,
            R.drawable.signal5 };

    public NotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initMonitors(context);
    }

    public NotificationView(Context context) {
        super(context);
        initMonitors(context);
    }

    /**
     * Shared by both constructors. The monitors exist before inflation, but nothing is registered
     * until onAttachedToWindow.
     */
    private void initMonitors(Context context) {
        this.context = context;
        batteryMonitor = new BatteryMonitor();
        signalMonitor = new SignalMonitor();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        batteryView = (BatteryView) findViewById(R.id.bat_view);
        chargeIcon = (ImageView) findViewById(R.id.charge_icon);
        charging = true;
        batteryView.setVisibility(charging ? View.VISIBLE : View.GONE);
        batteryText = (TextView) findViewById(R.id.bat_val);
        batteryView.setImageResource(R.drawable.battery);
        wifiIcon = (ImageView) findViewById(R.id.wifi);
        // The wifi icon is optional in the layout. It is only ever made visible here, so its
        // layout default stays when wifi is unsupported.
        if (wifiIcon != null && AppUtils.isWifiSupported(context)) {
            wifiIcon.setVisibility(View.VISIBLE);
        }
        signalIcon = (ImageView) findViewById(R.id.phone_signal);
        operatorName = (TextView) findViewById(R.id.oper_name);
        supportsSignal = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
        // Colour defaults to white. Colour and typeface are applied once at inflation, so later
        // preference changes show only in a newly inflated view.
        int textColor = Prefs.getInt(context, "key_text_color",
                Color.WHITE);
        batteryText.setTextColor(textColor);
        operatorName.setTextColor(textColor);
        Typeface appTypeface = AppUtils.getAppTypeface(context);
        batteryText.setTypeface(appTypeface);
        operatorName.setTypeface(appTypeface);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (signalMonitor != null) {
            // The listener is set before start, so the first reading already reaches this view.
            signalMonitor.setListener(this);
            signalMonitor.start(context);
        }
        if (batteryMonitor != null) {
            batteryMonitor.setListener(this);
            batteryMonitor.register(context);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // An exception from either monitor is printed rather than thrown. If unregister throws,
        // stop is not reached.
        try {
            if (batteryMonitor != null) {
                batteryMonitor.unregister(context);
            }
            if (signalMonitor != null) {
                signalMonitor.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onBatteryChanged(int status, int level) {
        // Drops any battery message not yet handled, so only the newest reading is applied. For
        // example, with 50 still queued when 51 arrives, one update to 51 happens.
        handler.removeMessages(MSG_BAT_CHANGED);
        handler.obtainMessage(MSG_BAT_CHANGED, status, level).sendToTarget();
    }

    @Override
    public final void onSignalStrengthChanged(SignalStrength signalStrength) {
        // Null readings are dropped here, so the handler's fallback icon is reached only when
        // supportsSignal is false.
        if (signalStrength != null) {
            handler.removeMessages(MSG_SIGNAL_CHANGED);
            handler.obtainMessage(MSG_SIGNAL_CHANGED, signalStrength)
                    .sendToTarget();
        }
    }

}
