/*
 * Forwards signal-strength updates from the telephony service to one SignalListener. start fetches
 * the TelephonyManager from the given Context and subscribes the single PhoneStateListener built
 * in the constructor, and stop unsubscribes it. The manager stays cached after stop, so
 * getOperatorName keeps working, but it returns an empty string until start has run once.
 */
package com.zenvavio.workspace.monitor;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

public final class SignalMonitor {
    private PhoneStateListener phoneListener;
    private TelephonyManager telephonyManager;
    private boolean listening = false;

    public interface SignalListener {
        void onSignalStrengthChanged(SignalStrength signalStrength);
    }
    
    private SignalListener listener;
    
    public SignalMonitor() {
        phoneListener = new PhoneStateListener() {
            @Override
            public final void onSignalStrengthsChanged(SignalStrength signalStrength) {
                if (listener != null) {
                    listener.onSignalStrengthChanged(signalStrength);
                }
            }
        };
    }

    public final void start(Context ctx) {
        // Repeated starts are ignored while already listening.
        if (!listening) {
            telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            listening = true;
        }
    }

    public final void stop() {
        if (listening) {
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
            // Stopping also drops the listener, so setListener must be called again before a later
            // start delivers updates.
            listener = null;
            listening = false;
        }
    }

    public final String getOperatorName() {
        return telephonyManager != null ?
            telephonyManager.getNetworkOperatorName() : "";
    }

    public final void setListener(SignalListener l) {
        this.listener = l;
    }
}
