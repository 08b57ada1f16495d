/*
 * showInterstitial has an empty body, and both load calls overwrite the same field, so only the
 * latest unit id is kept.
 */
package com.zenvavio.workspace.util;

import android.content.Context;

/**
 * Stand-in for the ad service, which is not rebuilt here. It loads no ad from anywhere: it keeps
 * the listener and the ad unit last asked for, and never has an interstitial loaded.
 */
public class AdManager {

    public interface AdLoadListener {
        void retryPendingAd();
    }

    private AdLoadListener listener;
    private String requestedAdUnitId;

    public final void setListener(AdLoadListener listener) {
        this.listener = listener;
    }

    public final AdLoadListener getListener() {
        return listener;
    }

    public final void loadInterstitial(Context context, String adUnitId) {
        requestedAdUnitId = adUnitId;
    }

    public final void preload(Context context, String adUnitId) {
        requestedAdUnitId = adUnitId;
    }

    /** The ad unit last asked for, or null when none was. */
    public final String getRequestedAdUnitId() {
        return requestedAdUnitId;
    }

    public final boolean isLoaded() {
        return false;
    }

    public final void showInterstitial() {
    }
}
