/*
 * Base screen that hooks into the shared ad manager. In onCreate it registers itself as the
 * manager's listener. When ads are enabled and allowed, and more than five minutes have passed
 * since key_ad_time, it loads an interstitial if enableInterstitial(true) was called, or only
 * preloads otherwise. requestAd remembers a unit id and either shows an already loaded
 * interstitial or hands the id to the subclass's loadAd, and retryPendingAd later reuses that
 * remembered id.
 */
package com.zenvavio.workspace.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.zenvavio.workspace.controlcenter.Prefs;
import com.zenvavio.workspace.util.AdManager.AdLoadListener;
import com.zenvavio.workspace.util.Utils;

public abstract class AdActivity extends BaseActivity implements AdLoadListener {

	/**
	 * Read once in onCreate; it gates the load or preload there.
	 */
	private boolean adsEnabled;
	private Handler handler = new Handler();
	private boolean enableInterstitial = false;
	private boolean disableHomeAsUp = true;
	private String pendingAdUnitId;
	
	/**
	 * Shows the loaded interstitial and stamps key_ad_time with the current time, which restarts
	 * the five-minute wait checked in onCreate.
	 */
	private Runnable showInterstitialTask = new Runnable() {
		public final void run() {
			Utils.adManager.showInterstitial();
			Prefs.putLong(AdActivity.this, "key_ad_time", System.currentTimeMillis());
		}
	};
	
	/**
	 * -1 means onCreate adds no preferences resource; any other value must be set through
	 * setPreferencesResource before onCreate runs.
	 */
	private int preferencesResourceId = -1;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (preferencesResourceId != -1) addPreferencesFromResource(preferencesResourceId);
    	adsEnabled = Utils.isAdsEnabled(this);
    	
    	
    	ActionBar actionBar = getSupportActionBar();
    	actionBar.setDisplayUseLogoEnabled(true);
		// True unless disableHomeUp(true) was called before onCreate; the flag is read only here.
		actionBar.setDisplayHomeAsUpEnabled(disableHomeAsUp);
		
		Utils.adManager.setListener(this);
		// Show at most one interstitial every five minutes
		if (System.currentTimeMillis() - Prefs.getLong(this, "key_ad_time", 0L) > 5 * 60 * 1000 
		        && adsEnabled && Utils.isAdAllowed(this)) {
			if (enableInterstitial) {
				Utils.adManager.loadInterstitial(getApplicationContext(), "ca-app-pub-0000000000000000/0000000000");
			} else {
				Utils.adManager.preload(getApplicationContext(), "ca-app-pub-0000000000000000/0000000000");
			}
		}
    }
	

	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * The flag is inverted: passing true hides the up arrow, and it has effect only if called
	 * before onCreate.
	 */
	public final void disableHomeUp(boolean close) {
		disableHomeAsUp = !close;
	}
	
	public final void setPreferencesResource(int preferencesResourceId) {
		this.preferencesResourceId = preferencesResourceId;
	}

    protected void onResume() {
    	
    	super.onResume();
    }

    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }
    
    public abstract void loadAd(String id);
    
    @Override
	protected void onDestroy() {
		// Clears the listener, unless a newer screen has set its own, so the ad manager stops
		// calling into this destroyed screen, and drops any queued show.
		if (Utils.adManager.getListener() == this) Utils.adManager.setListener(null);
		handler.removeCallbacks(showInterstitialTask);
		super.onDestroy();
	}
    
    @Override
    public final void retryPendingAd() {
    	if (pendingAdUnitId != null) {
    		loadAd(pendingAdUnitId);
    	}
    }
    
    public final void enableInterstitial(boolean enable) {
		enableInterstitial = enable;
	}
    
    /**
     * The id is stored first so that retryPendingAd can reload the same unit later.
     */
    public final void requestAd(String pendingAdUnitId) {
    	this.pendingAdUnitId = pendingAdUnitId;
    	if (Utils.adManager.isLoaded()) {
    		 showInterstitialTask.run();
    	} else {
    		loadAd(pendingAdUnitId);
    	}
	}

    
}
