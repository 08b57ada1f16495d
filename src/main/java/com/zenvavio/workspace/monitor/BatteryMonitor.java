/*
 * Relays battery-change broadcasts to one BatteryListener. The constructor builds a single
 * receiver, and register and unregister attach it to a Context at most once. Each matching
 * broadcast passes its status and level to whichever listener is set at that moment.
 */
package com.zenvavio.workspace.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public final class BatteryMonitor {
    private BroadcastReceiver receiver;
    private boolean registered = false;
    private BatteryListener listener;

    public interface BatteryListener {
        void onBatteryChanged(int status, int level);
    }

    public BatteryMonitor() {
        receiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context c, Intent intent) {
                if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                    // Missing status or level extras arrive as 0 instead of failing.
                    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                    // The listener is read on every broadcast, so it can be set, swapped or
                    // cleared at any time; with none set, updates are dropped.
                    if (listener != null) {
                        listener.onBatteryChanged(status, level);
                    }
                }
            }
        };
    }

    public final void register(Context ctx) {
        // The flag stops repeated calls from registering the same receiver twice.
        if (!registered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            ctx.registerReceiver(receiver, filter);
            registered = true;
        }
    }

    public final void unregister(Context ctx) {
        if (registered) {
            // A failed unregister is printed and ignored, and the flag is cleared either way so a
            // later register can attach again.
            try {
                ctx.unregisterReceiver(receiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            registered = false;
        }
    }

    public final void setListener(BatteryListener l) {
        this.listener = l;
    }
}
