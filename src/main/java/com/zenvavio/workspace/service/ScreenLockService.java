/*
 * Started from the settings list and kept sticky, so the system recreates it after killing it.
 * onCreate builds the lock overlay and a tone generator and listens for the screen going off. Each
 * screen-off broadcast shows the overlay, and onDestroy undoes all three. LockView reaches the
 * sound methods through LocalBinder, which hands back this object directly and so works only
 * within the app's process.
 */
package com.zenvavio.workspace.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Binder;
import android.os.IBinder;

import com.zenvavio.workspace.overlay.LockOverlay;

/**
 * The app's running part: it keeps one lock overlay and shows it each time the screen goes off.
 * LockView binds to it for the lock and unlock sounds.
 */
public class ScreenLockService extends Service {

    public final class LocalBinder extends Binder {
        public ScreenLockService getService() {
            return ScreenLockService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private LockOverlay lockOverlay;
    private ToneGenerator toneGenerator;

    /**
     * Screen-off broadcasts reach only receivers registered at runtime, so this one is registered
     * in onCreate rather than declared.
     */
    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            lockOverlay.show(ScreenLockService.this);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        lockOverlay = new LockOverlay(this);
        // Volume 80 on ToneGenerator's 0 to 100 scale, on the system stream.
        toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, 80);
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenOffReceiver);
        lockOverlay.hide();
        toneGenerator.release();
        super.onDestroy();
    }

    public final void playLockSound() {
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2, 150);
    }

    public final void playUnlockSound() {
        toneGenerator.startTone(ToneGenerator.TONE_PROP_ACK, 100);
    }
}
