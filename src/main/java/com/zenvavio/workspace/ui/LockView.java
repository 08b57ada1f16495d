/*
 * Runs a lock screen inside a LinearLayout: a ViewPager holds a password page (or a blank page) at
 * index 0 and the main page at index 1, and a pull-up control panel on the main page holds quick
 * toggles, volume, brightness, music keys and a flashlight. Reaching the password page, opening a
 * notification or using a shortcut ends in finishUnlock, which tells the dismiss callback, gives
 * feedback and hides the overlay. A single Handler carries every deferred step: fades, debounced
 * toggles, music state checks, call-state polling and the idle timeout. A blurred copy of the
 * wallpaper sits over the sharp one, and its alpha follows the panel and page swipes. The
 * constructors create the runnables, onFinishInflate builds the pages, onAttachedToWindow
 * registers the broadcast receivers, and onDetachedFromWindow cancels, unregisters and releases
 * all of it.
 */
package com.zenvavio.workspace.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.AlarmClock;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvavio.workspace.activity.ScreenLockActivity;
import com.zenvavio.workspace.activity.Wallpaper;
import com.zenvavio.workspace.controlcenter.ControlLayout;
import com.zenvavio.workspace.controlcenter.ControlToggles;
import com.zenvavio.workspace.controlcenter.Prefs;
import com.zenvavio.workspace.controlcenter.ThreeStateButton;
import com.zenvavio.workspace.controlcenter.ToggleImageButton;
import com.zenvavio.workspace.keypad.lockscreen.R;
import com.zenvavio.workspace.lib.ZenvavioWorkspace;
import com.zenvavio.workspace.noti.NotificationItem;
import com.zenvavio.workspace.noti.NotificationListener;
import com.zenvavio.workspace.noti.NotificationService;
import com.zenvavio.workspace.overlay.LockOverlay;
import com.zenvavio.workspace.service.ScreenLockService;
import com.zenvavio.workspace.startup.WindowController;
import com.zenvavio.workspace.util.AppUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own listener for clicks, notification row taps, both seek bars, both kinds of ringer
 * button, the toggle buttons and newly posted notifications, so each callback below switches on
 * the view or id it receives.
 */
public class LockView extends LinearLayout
    implements View.OnClickListener, AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener, ThreeStateButton.ThreeStateListener, ToggleImageButton.ToggleListener, NotificationListener
{
    /**
     * Shows the current track title from music player broadcasts in musicNameView; it is
     * registered in onAttachedToWindow and unregistered on detach.
     */
    final class MusicReceiver extends BroadcastReceiver
    {

        @Override
        public final void onReceive(Context context, Intent intent)
        {
            String track = null;
            try
            {
                // The three extras are tried in order and the first non-null one wins, so an
                // intent that has both "track" and "TRACK_NAME" shows the "track" value.
                if(intent.hasExtra("track"))
                    track = intent.getStringExtra("track");
                if(track == null && intent.hasExtra("TRACK_NAME"))
                    track = intent.getStringExtra("TRACK_NAME");
                if(track == null && intent.hasExtra("com.amazon.mp3.track"))
                    track = intent.getStringExtra("com.amazon.mp3.track");
                // If none of the extras is present, the label keeps the title it had before.
                if(track != null)
                {
                    final String title = track;
                    // The text change is posted to the handler, which belongs to the thread that
                    // built this view, so the TextView is updated on that thread.
                    handler.post(new Runnable() {

                        @Override
                        public final void run()
                        {
                            musicNameView.setText(title);
                        }
                    }
);
                }
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        }

        private MusicReceiver()
        {
            super();
        }

    }

    /**
     * Handles screen on and off and phone call state changes while the view is attached, using the
     * outer view through owner.
     */
    final class ScreenReceiver extends BroadcastReceiver
    {

        @Override
        public final void onReceive(Context context, Intent intent)
        {
            try
            {
                String action = intent.getAction();
                if(Intent.ACTION_SCREEN_ON.equals(action))
                {
                    // On screen-on the notification list is invalidated so its rows are rebuilt
                    // when the list is next drawn.
                    if(owner.notifyAdapter != null && owner.notifyAdapter.getCount() > 0)
                        owner.notifyAdapter.notifyDataSetInvalidated();
                    // Screen-on starts the window controller on the unlock label, and screen-off
                    // stops it.
                    owner.setScreenPowered(true);
                    // The call-state polling loop is restarted only below Android O, only once an
                    // overlay is set and only while screenCheckTask is not null, which detach
                    // clears.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O && owner.unlockListener != null && owner.screenCheckTask != null)
                        owner.handler.postDelayed(owner.screenCheckTask, owner.pollInterval);
                } else
                if(Intent.ACTION_SCREEN_OFF.equals(action))
                    owner.setScreenPowered(false);
                else
                if(TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action))
                    try
                    {
                        // The call state is read again on each phone state broadcast rather than
                        // from the intent's extras.
                        TelephonyManager telephony = (TelephonyManager)owner.context.getSystemService(Context.TELEPHONY_SERVICE);
                        // The overlay is shown only when idle, set GONE otherwise, and shown
                        // again if the lookup fails.
                        if(telephony.getCallState() == TelephonyManager.CALL_STATE_IDLE)
                        {
                            if(owner.unlockListener != null)
                                owner.unlockListener.setVisibility(View.VISIBLE);
                        } else
                        if(owner.unlockListener != null)
                        {
                            owner.unlockListener.setVisibility(View.GONE);
                        }
                    }
                    catch(Exception exception)
                    {
                        exception.printStackTrace();
                        if(owner.unlockListener != null)
                            owner.unlockListener.setVisibility(View.VISIBLE);
                    }
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        }

        /**
         * Outer view captured at construction; the receiver works only through this reference.
         */
        private LockView owner;

        private ScreenReceiver()
        {
            super();
            owner = LockView.this;
        }

    }

    /**
     * List adapter over the outer notifications list, which updateNotification changes on the
     * handler thread and getView reads.
     */
    final class NotificationAdapter extends BaseAdapter
    {
        final class ViewHolder
        {

            ImageView icon;
            TextView message;
            TextView time;
            TextView title;

            ViewHolder()
            {
                super();
            }
        }


        @Override
        public final int getCount()
        {
            return notifications.size();
        }

        @Override
        public final Object getItem(int position)
        {
            // Returns the position boxed as an Integer, not the NotificationItem; callers that
            // need the item index into notifications directly.
            return Integer.valueOf(position);
        }

        @Override
        public final long getItemId(int position)
        {
            return position;
        }

        @Override
        public final View getView(int position, View view, ViewGroup parent)
        {
            ViewHolder holder;
            // A new row is inflated only when no recycled view is passed in, and its child views
            // are cached in a ViewHolder tag so later binds skip findViewById.
            if(view == null)
            {
                view = inflater.inflate(R.layout.abs_notification, null);
                holder = new ViewHolder();
                holder.icon = (ImageView)view.findViewById(R.id.imageView);
                holder.title = (TextView)view.findViewById(R.id.name);
                holder.message = (TextView)view.findViewById(R.id.msg);
                holder.time = (TextView)view.findViewById(R.id.when);
                view.setTag(holder);
            } else
            {
                holder = (ViewHolder)view.getTag();
            }
            // If the position falls outside the list, the exception is printed and the row keeps
            // whatever the recycled view last showed.
            try
            {
                NotificationItem item = notifications.get(position);
                holder.icon.setImageDrawable(item.icon);
                holder.title.setText(item.title);
                holder.message.setText(item.message);
                holder.time.setText(item.time);
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            return view;
        }

        /**
         * Runs on the handler so the list changes on the thread that created this view, the same
         * one that reads it in getView. addReplace true appends the item unless an add queued
         * earlier already listed its key. Otherwise it copies only the message into the first
         * entry with the same key and id; if there is no such entry, nothing changes but the list
         * is still refreshed.
         */
        public final void updateNotification(final NotificationItem notification, final boolean addReplace)
        {
            handler.post(new Runnable() {

                @Override
                public final void run()
                {
                    if(outer().notifications != null)
                    {
                        boolean listed = false;
                        // The loop has no break, so listed ends true if any entry shares the key.
                        for(NotificationItem existing : outer().notifications)
                            listed |= notification.key.equals(existing.key);
                        if(addReplace && !listed)
                        {
                            outer().notifications.add(notification);
                        } else
                        {
                            Iterator<NotificationItem> iterator = outer().notifications.iterator();
                            while(iterator.hasNext())
                            {
                                NotificationItem existing = iterator.next();
                                // An update needs both the key and the id to match; an entry with
                                // the same key but another id is left alone.
                                if(notification.key.equals(existing.key) && notification.id == existing.id)
                                {
                                    existing.message = notification.message;
                                    break;
                                }
                            }
                        }
                        notifyDataSetChanged();
                        // Once at least one notification is shown with blur on, the blurred
                        // wallpaper is made fully opaque and alphaLocked freezes it, because
                        // setViewAlpha ignores every later call while that flag is set.
                        if(outer().blurEnabled && outer().notifications.size() > 0)
                        {
                            outer().setViewAlpha(outer().wallpaperView, 1.0F);
                            outer().alphaLocked = true;
                        }
                    }
                }
            }
);
        }

        private LayoutInflater inflater;
        private LockView owner;

        /**
         * Gives the posted Runnable a way to reach the outer view's fields.
         */
        final LockView outer()
        {
            return owner;
        }

        public NotificationAdapter(Context context)
        {
            super();
            owner = LockView.this;
            inflater = LayoutInflater.from(context);
        }
    }

    /**
     * Paints a bitmap stretched over the lock view's measured area and reports its size as the
     * screen's portrait size.
     */
    final class WallpaperDrawable extends Drawable
    {

        /**
         * The alpha, colour filter, dither and filter setters all throw, so nothing may call them
         * on this drawable.
         */
        @Override
        public final void setAlpha(int alpha)
        {
            throw new UnsupportedOperationException("Not supported with this drawable");
        }

        @Override
        public final void setColorFilter(ColorFilter colorFilter)
        {
            throw new UnsupportedOperationException("Not supported with this drawable");
        }

        @Override
        public final void setDither(boolean dither)
        {
            throw new UnsupportedOperationException("Not supported with this drawable");
        }

        @Override
        public final void setFilterBitmap(boolean filter)
        {
            throw new UnsupportedOperationException("Not supported with this drawable");
        }

        /**
         * Bounds are ignored; draw always paints from the origin into clipRect, whatever the view
         * assigns.
         */
        @Override
        public final void setBounds(int left, int top, int right, int bottom)
        {
        }

        @Override
        public final int getOpacity()
        {
            // Reported as opaque, which lets the framework skip drawing what lies behind it.
            return PixelFormat.OPAQUE;
        }

        /**
         * Intrinsic and minimum sizes both report the clip size, which is the portrait screen size
         * or the last measured view size.
         */
        @Override
        public final int getIntrinsicWidth()
        {
            return clipWidth;
        }

        @Override
        public final int getMinimumWidth()
        {
            return clipWidth;
        }

        @Override
        public final int getIntrinsicHeight()
        {
            return clipHeight;
        }

        @Override
        public final int getMinimumHeight()
        {
            return clipHeight;
        }

        @Override
        public final void draw(Canvas canvas)
        {
            // clipRect tracks the latest size from onSizeChanged, but only once that size is
            // positive.
            if(owner.screenHeight > 0 && clipRect.bottom != owner.screenHeight)
                clipRect.bottom = owner.screenHeight;
            if(owner.width > 0 && clipRect.right != owner.width)
                clipRect.right = owner.width;
            // The whole bitmap is scaled into clipRect; a 270 by 480 blurred bitmap drawn into
            // 1080 by 1920 is stretched four times in each direction.
            if(bitmap != null)
                canvas.drawBitmap(bitmap, srcRect, clipRect, paint);
        }

        /**
         * Drops the drawable's own reference so draw paints nothing; the bitmap is not recycled
         * here and the argument is not read.
         */
        public final void releaseBitmap(Bitmap bitmap1)
        {
            bitmap = null;
        }

        private final Paint paint;
        private Bitmap bitmap;
        private Rect srcRect;
        private Rect clipRect;
        private int clipWidth;
        private int clipHeight;
        private LockView owner;

        private WallpaperDrawable(Bitmap bitmap, Context context)
        {
            super();
            owner = LockView.this;
            this.bitmap = bitmap;
            clipWidth = AppUtils.getScreenWidth(context);
            clipHeight = AppUtils.getScreenHeight(context);
            // swap so that the width is the shorter side
            if(clipWidth > clipHeight)
            {
                // Swap without a temporary: for 1920 by 1080, width becomes 3000, height 3000
                // minus 1080 is 1920, and width 3000 minus 1920 is 1080.
                clipWidth += clipHeight;
                clipHeight = clipWidth - clipHeight;
                clipWidth -= clipHeight;
            }
            // A size already measured by onSizeChanged overrides the screen size from AppUtils.
            if(owner.width > 0 && owner.screenHeight > 0)
            {
                clipWidth = owner.width;
                clipHeight = owner.screenHeight;
            }
            // The bitmap passed in must not be null, because its size is read here.
            srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            clipRect = new Rect(0, 0, clipWidth, clipHeight);
            paint = new Paint();
            // SRC mode writes the bitmap's pixels over the destination instead of blending with
            // it.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        }

    }

    /**
     * Serves the views in pages by position; pages holds the password (or blank) page and the main
     * page.
     */
    final class PageAdapter extends PagerAdapter
    {

        @Override
        public final int getCount()
        {
            return owner.pages.size();
        }

        @Override
        public final boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }

        /**
         * The page view itself is returned as the key object, which is why isViewFromObject
         * compares by identity.
         */
        @Override
        public final Object instantiateItem(View container, int position)
        {
            ((ViewPager)container).addView(owner.pages.get(position), 0);
            return owner.pages.get(position);
        }

        /**
         * Removes the page at this position from the pager; the view stays in pages, so it can be
         * added again.
         */
        @Override
        public final void destroyItem(View container, int position, Object object)
        {
            ((ViewPager)container).removeView(owner.pages.get(position));
        }

        private LockView owner;

        private PageAdapter()
        {
            super();
            owner = LockView.this;
        }

    }

    /**
     * Ties page swipes to the control panel, the dimming fade and the blurred wallpaper, and
     * unlocks when the password page is reached with no password set.
     */
    final class PageChangeListener
        implements ViewPager.OnPageChangeListener
    {

        @Override
        public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
            // Any page scroll while the panel is even slightly open closes the panel; pageSettled
            // goes false so onSlide stops driving wallpaper alpha until the panel is back at
            // offset 0.
            if(owner.slidingLayout.getSlideOffset() > 0.0F)
            {
                owner.unlocking = false;
                owner.pageSettled = false;
                owner.slidingLayout.setState(ControlLayout.SlideState.COLLAPSED);
            }
            try
            {
                if(owner.pswEnabled)
                {
                    // Dim alpha shrinks as the swipe offset grows. For example, an offset of 0.25
                    // with dimAlpha 0.5 gives 0.375, or colour alpha 95 of 255.
                    float alpha = (1.0F - Math.abs(positionOffset)) * owner.dimAlpha;
                    // With the password page at index 0, a swipe from the main page reports
                    // position 0 and an offset running from 1 down to 0; fading covers that
                    // motion, and settled means the password page is fully in place.
                    boolean fading = position == LockView.pswPageIndex && positionOffset > 0.0F && positionOffset < 1.0F || owner.currentPage == 1 && positionOffset == 1.0F;
                    boolean settled = position == LockView.pswPageIndex && positionOffset == 0.0F;
                    // Alpha is mapped from 0 to 1 into a 0 to 255 black overlay; alpha 0.5 gives
                    // 127 after the cast drops the fraction.
                    int color = Color.argb((int)(255.0F * alpha), 0, 0, 0);
                    if(fading)
                    {
                        if(owner.useLockActivity)
                        {
                            owner.pages.get(LockView.pswPageIndex).findViewById(R.id.psw_view).setBackgroundColor(color);
                            owner.pages.get(1).findViewById(R.id.main_bg).setBackgroundColor(color);
                        }
                        // Stops any fade step in progress and seeds it with the current dim level,
                        // so when the swipe settles the fade continues from here instead of from
                        // zero.
                        owner.fadeTask.cancelled = true;
                        owner.fadeTask.alpha = alpha;
                        // The blurred wallpaper follows the swipe: an offset of 0.25 makes it 0.75
                        // opaque, and it is fully opaque when the password page settles.
                        if(owner.blurEnabled)
                            owner.setViewAlpha(owner.wallpaperView, 1.0F - positionOffset);
                    } else
                    if(settled)
                    {
                        // Any queued fade step is removed first so only one chain runs, then the
                        // fade toward dimAlpha starts in 10 ms steps.
                        owner.handler.removeCallbacks(owner.fadeTask);
                        owner.fadeTask.cancelled = false;
                        owner.handler.postDelayed(owner.fadeTask, 10L);
                    }
                }
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        }

        @Override
        public final void onPageScrollStateChanged(int state)
        {
        }

        /**
         * Landing on the password page with no password set completes the unlock at once; moving
         * to any other page clears the actions the password page had waiting.
         */
        @Override
        public final void onPageSelected(int position)
        {
            try
            {
                if(position == LockView.pswPageIndex)
                {
                    if(!owner.pswEnabled)
                        owner.finishUnlock();
                } else
                {
                    ((PswView)owner.pages.get(LockView.pswPageIndex).findViewById(R.id.psw_view)).clearPending();
                    ((PswView)owner.pages.get(LockView.pswPageIndex).findViewById(R.id.psw_view)).setPendingNotification(false);
                }
                // currentPage is read by the swipe fade check and by onSlide, which updates
                // wallpaper alpha only while page 1 is shown.
                owner.unlocking = false;
                owner.currentPage = position;
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        }

        private LockView owner;

        private PageChangeListener()
        {
            super();
            owner = LockView.this;
        }

    }

    /**
     * Makes the blurred wallpaper off the main thread and puts it on wallpaperView when done.
     */
    final class BlurWallpaperTask extends AsyncTask<Void, Void, Void>
    {

        @Override
        protected final Void doInBackground(Void... params)
        {
            return scaleAndBlur();
        }

        @Override
        protected final void onPostExecute(Void result)
        {
            // onPostExecute runs on the main thread, so the view can be changed here; if
            // notifications were listed before the blur finished, the same alpha lock as in
            // updateNotification is applied.
            if(owner.blurredBitmap != null)
            {
                owner.wallpaperView.setBackgroundDrawable(owner.new WallpaperDrawable(owner.blurredBitmap, owner.context));
                if(owner.blurEnabled && owner.notifications.size() > 0)
                {
                    owner.setViewAlpha(owner.wallpaperView, 1.0F);
                    owner.alphaLocked = true;
                }
            }
            super.onPostExecute(result);
        }

        private Void scaleAndBlur()
        {
            try
            {
                if(owner.wallpaperBitmap != null)
                {
                    // The wallpaper is cut to a quarter on each side before blurring, with integer
                    // division; 1080 by 1920 becomes 270 by 480.
                    Bitmap scaled = Bitmap.createScaledBitmap(owner.wallpaperBitmap, owner.wallpaperBitmap.getWidth() / 4, owner.wallpaperBitmap.getHeight() / 4, true);
                    owner.blurredBitmap = AppUtils.blur(scaled, owner.context);
                    // createScaledBitmap can hand back its source bitmap, so the check keeps the
                    // wallpaper itself from being recycled.
                    if(scaled != owner.wallpaperBitmap)
                        scaled.recycle();
                }
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            return null;
        }

        private LockView owner;

        private BlurWallpaperTask()
        {
            super();
            owner = LockView.this;
        }

    }

    /**
     * Darkens both pages step by step from alpha up to targetAlpha, reposting itself every 10 ms
     * until it reaches the target or is cancelled.
     */
    final class FadeRunnable
        implements Runnable
    {

        @Override
        public final void run()
        {
            if(!cancelled && alpha < targetAlpha)
            {
                // Each step adds 0.05 and clamps at the target; from 0.375 the steps give 0.425,
                // 0.475 and then 0.5.
                alpha += 0.05F;
                if(alpha >= targetAlpha)
                    alpha = targetAlpha;
                // The backgrounds are only recoloured when the lock activity mode is on; otherwise
                // the steps advance alpha without visible change.
                if(owner.useLockActivity)
                {
                    int color = Color.argb((int)(255F * alpha), 0, 0, 0);
                    owner.pages.get(LockView.pswPageIndex).findViewById(R.id.psw_view).setBackgroundColor(color);
                    owner.pages.get(1).findViewById(R.id.main_bg).setBackgroundColor(color);
                }
            }
            // The repost check is made after the step, so the run that reaches the target is the
            // last one.
            if(!cancelled && alpha < targetAlpha)
                owner.handler.postDelayed(this, 10L);
        }

        private LockView owner;
        /**
         * Written by PageChangeListener to seed the fade from the current swipe position.
         */
        public float alpha;
        /**
         * Set to stop the chain; a cancelled run neither steps nor reposts.
         */
        public boolean cancelled;
        private float targetAlpha;


        private FadeRunnable()
        {
            super();
            owner = LockView.this;
            cancelled = false;
            // Copied once from dimAlpha (0.5), so later changes to dimAlpha do not move the
            // target.
            targetAlpha = owner.dimAlpha;
        }

    }


    /**
     * Creates the deferred tasks and the service connection before inflation; the shared
     * notifications list is created here because the adapter and onNotificationPosted both use it.
     */
    public LockView(Context context)
    {
        super(context);
        final LockView owner = this;
        screenCheckTask = new Runnable() {

            // Hides the overlay while the call state is not idle and shows it when idle. It
            // reposts itself every pollInterval (500 ms) only while the screen is on, so the loop
            // ends at screen-off and ScreenReceiver restarts it at screen-on.
            @Override
            public final void run()
            {
                try
                {
                    if(owner.telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE)
                    {
                        if(owner.unlockListener != null)
                            owner.unlockListener.setVisibility(View.GONE);
                    } else
                    if(owner.unlockListener != null)
                        owner.unlockListener.setVisibility(View.VISIBLE);
                    if(owner.powerManager.isScreenOn() && owner.screenCheckTask != null)
                        owner.handler.postDelayed(owner.screenCheckTask, owner.pollInterval);
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
            }
        }
;
        // Hides the overlay once the idle timeout set up in onFinishInflate expires.
        timeoutTask = new Runnable() {

            @Override
            public final void run()
            {
                if(owner.unlockListener != null)
                    owner.unlockListener.hide();
            }
        }
;
        // Brings the play button in line with whether any music is playing; posted 3 seconds after
        // previous or next so the player has time to switch tracks.
        musicResetTask = new Runnable() {

            @Override
            public final void run()
            {
                if(owner.musicPlayButton != null)
                    owner.musicPlayButton.setChecked(owner.audioManager.isMusicActive());
            }
        }
;
        // Debounce delay in milliseconds for the flashlight, Wi-Fi and Bluetooth toggles.
        delay = 500L;
        flashTask = new Runnable() {

            @Override
            public final void run()
            {
                // The flashlight is set to the opposite of flashOn and only then is the flag
                // flipped, so the flag names the state just requested.
                owner.setFlashlight(!owner.flashOn);
                owner.flashOn = !owner.flashOn;
            }
        }
;
        wifiTask = new Runnable() {

            @Override
            public final void run()
            {
                // Reads wifiOn when it runs, not when it was posted, so within one 500 ms window
                // only the last toggle takes effect.
                ControlToggles.setWifiEnabled(owner.context, owner.wifiOn);
            }
        }
;
        bluetoothTask = new Runnable() {

            @Override
            public final void run()
            {
                // Like wifiTask, applies the latest bluetoothOn value when it runs.
                ControlToggles.setBluetoothEnabled(owner.bluetoothOn);
            }
        }
;
        // Plays the lock sound as soon as the service binds; a binder of any other type is ignored
        // and lockService stays null.
        serviceConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName name, IBinder service)
            {
                if(service instanceof ScreenLockService.LocalBinder)
                {
                    owner.lockService = ((ScreenLockService.LocalBinder)service).getService();
                    owner.lockService.playLockSound();
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name)
            {
            }
        }
;
        notifications = new ArrayList<NotificationItem>();
        this.context = context;
    }

    /**
     * Same setup as the one-argument constructor; layout inflation uses this form with the XML
     * attributes.
     */
    public LockView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        final LockView owner = this;
        screenCheckTask = new Runnable() {

            @Override
            public final void run()
            {
                try
                {
                    if(owner.telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE)
                    {
                        if(owner.unlockListener != null)
                            owner.unlockListener.setVisibility(View.GONE);
                    } else
                    if(owner.unlockListener != null)
                        owner.unlockListener.setVisibility(View.VISIBLE);
                    if(owner.powerManager.isScreenOn() && owner.screenCheckTask != null)
                        owner.handler.postDelayed(owner.screenCheckTask, owner.pollInterval);
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
            }
        }
;
        timeoutTask = new Runnable() {

            @Override
            public final void run()
            {
                if(owner.unlockListener != null)
                    owner.unlockListener.hide();
            }
        }
;
        musicResetTask = new Runnable() {

            @Override
            public final void run()
            {
                if(owner.musicPlayButton != null)
                    owner.musicPlayButton.setChecked(owner.audioManager.isMusicActive());
            }
        }
;
        delay = 500L;
        flashTask = new Runnable() {

            @Override
            public final void run()
            {
                owner.setFlashlight(!owner.flashOn);
                owner.flashOn = !owner.flashOn;
            }
        }
;
        wifiTask = new Runnable() {

            @Override
            public final void run()
            {
                ControlToggles.setWifiEnabled(owner.context, owner.wifiOn);
            }
        }
;
        bluetoothTask = new Runnable() {

            @Override
            public final void run()
            {
                ControlToggles.setBluetoothEnabled(owner.bluetoothOn);
            }
        }
;
        serviceConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName name, IBinder service)
            {
                if(service instanceof ScreenLockService.LocalBinder)
                {
                    owner.lockService = ((ScreenLockService.LocalBinder)service).getService();
                    owner.lockService.playLockSound();
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name)
            {
            }
        }
;
        notifications = new ArrayList<NotificationItem>();
        this.context = context;
    }

    /**
     * Stored dismiss callback; finishUnlock calls it once and then clears it.
     */
    public final void setCallback(LockOverlay.OverlayListener listener)
    {
        unlockCallback = listener;
    }

    /**
     * Builds the whole view once the layout is inflated, so every findViewById below depends on
     * it; it must run before the view is attached, because detach expects fadeTask, backgroundView
     * and pages to exist.
     */
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        fadeTask = new FadeRunnable();
        powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // A password type of zero means no password, so the page at index 0 is blank and reaching
        // it unlocks directly.
        pswEnabled = AppUtils.getPasswordType(context) != 0;
        useLockActivity = AppUtils.isLockActivityEnabled(context);
        // Last stored screen size, used by onSizeChanged to decide whether a new size is worth
        // saving.
        savedWidth = AppUtils.getSavedScreenWidth(context);
        savedHeight = AppUtils.getSavedScreenHeight(context);
        AppUtils.initialize();
        boolean showStatusBar = Prefs.getBoolean(context, "key_statu_bar", false);
        // With the status bar preference on, the notification bar view is hidden before AppUtils
        // applies the status bar setting.
        if(showStatusBar)
            findViewById(R.id.notifi_view).setVisibility(View.GONE);
        AppUtils.applyStatusBar(this, showStatusBar);
        View mainPage = View.inflate(context, R.layout.activity_demo, null);
        // The camera shortcut defaults to on; with a password it either opens the lock activity or
        // marks the camera as waiting on the password page and moves there.
        if(Prefs.getBoolean(context, "key_camera", true))
            mainPage.findViewById(R.id.camera).setOnClickListener(new View.OnClickListener() {

                @Override
                public final void onClick(View view)
                {
                    if(pswEnabled)
                    {
                        if(useLockActivity)
                        {
                            Intent intent = new Intent(context, ScreenLockActivity.class);
                            // NEW_TASK is required when starting an activity from a
                            // non-activity context.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                            context.startActivity(intent);
                        } else
                        {
                            ((PswView)pages.get(pswPageIndex).findViewById(R.id.psw_view)).setPendingCamera(true);
                            viewPager.setCurrentItem(pswPageIndex);
                        }
                    } else
                    {
                        launchCamera();
                    }
                }
            }
);
        else
            mainPage.findViewById(R.id.camera).setVisibility(View.GONE);
        View.inflate(context, R.layout.other, null);
        // pswPageIndex is static, so every LockView shares it; it is set to 0 here, which places
        // the password page first and the main page second.
        pswPageIndex = 0;
        View pswPage;
        if(pswEnabled)
        {
            pswPage = View.inflate(context, R.layout.psw_view, null);
            ((PswView)pswPage.findViewById(R.id.psw_view)).setLockListener(this);
        } else
        {
            pswPage = View.inflate(context, R.layout.other, null);
        }
        pages.add(pswPageIndex, pswPage);
        pages.add(1, mainPage);
        // The pager starts on the main page, so moving back to page 0 brings up the password page
        // or unlocks.
        viewPager = (ViewPager)findViewById(R.id.viewpager);
        viewPager.setAdapter(new PageAdapter());
        viewPager.setCurrentItem(1);
        viewPager.setOnPageChangeListener(new PageChangeListener());
        unlockView = (UnlockView)mainPage.findViewById(R.id.unlock_view);
        windowController = new WindowController();
        unlockView.setTextColor(Color.GRAY);
        unlockView.setHighlightColor(Prefs.getInt(context, "key_text_color", Color.WHITE));
        unlockView.setTypeface(AppUtils.getTypeface(context));
        String slidingText = Prefs.getString(context, "key_sliding_text", context.getString(R.string.slide_to_unlock));
        // A non-empty label gets a "> " prefix, so "slide to unlock" shows as "> slide to unlock";
        // an empty preference stays empty.
        String label = !"".equals(slidingText) ? "> " + slidingText : slidingText;
        // The text is then fitted to the screen width by AppUtils using the label's own paint.
        String fittedLabel = AppUtils.fitText(unlockView.getPaint(), label, AppUtils.getScreenWidth(context));
        unlockView.setText(fittedLabel);
        unlockView.refresh();
        backgroundView = findViewById(R.id.backgroud);
        setupWallpaper();
        // If the screen is already on, the window controller starts now, since no screen-on
        // broadcast will arrive for this wake.
        if(((PowerManager)context.getSystemService(Context.POWER_SERVICE)).isScreenOn())
            setScreenPowered(true);
        // The vibrator is only fetched when vibration is enabled, so finishUnlock's null check
        // skips vibration otherwise.
        if(Prefs.getBoolean(context, "key_vibrate", true))
            vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        soundEnabled = Prefs.getBoolean(context, "key_sound", true);
        if(soundEnabled)
            try
            {
                // The lock sound plays once the service connects.
                context.bindService(new Intent(context, ScreenLockService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        // If the value from reflectNativeDip0 is zero or less, the overlay hides itself after
        // 300000 ms, that is five minutes.
        if(new ZenvavioWorkspace().reflectNativeDip0(context) <= 0)
            handler.postDelayed(timeoutTask, 300000L);
        audioManager = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
        musicNameView = (TextView)mainPage.findViewById(R.id.music_name);
        mainPage.findViewById(R.id.imv_flash).setOnClickListener(this);
        mainPage.findViewById(R.id.imv_calculator).setOnClickListener(this);
        mainPage.findViewById(R.id.imv_timmer).setOnClickListener(this);
        ((ToggleImageButton)mainPage.findViewById(R.id.toggle_wifi)).setChecked(ControlToggles.isWifiEnabled(context));
        ((ToggleImageButton)mainPage.findViewById(R.id.toogle_bluetooth)).setChecked(ControlToggles.isBluetoothEnabled());
        ((ToggleImageButton)mainPage.findViewById(R.id.toogle_orientation)).setChecked(ControlToggles.isAutoRotateEnabled(context));
        ((ToggleImageButton)mainPage.findViewById(R.id.toggle_wifi)).setToggleListener(this);
        ((ToggleImageButton)mainPage.findViewById(R.id.toogle_bluetooth)).setToggleListener(this);
        ((ToggleImageButton)mainPage.findViewById(R.id.toogle_orientation)).setToggleListener(this);
        // Above Android M the ringer control is a two-state toggle; up to M it is a three-state
        // button, so the same id is cast to whichever class that layout provides.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
        {
            ((ToggleImageButton)mainPage.findViewById(R.id.mode_ring)).setToggleListener(this);
            ((ToggleImageButton)mainPage.findViewById(R.id.mode_ring)).setChecked(ControlToggles.isRingerOn(getContext()));
        } else
        {
            ((ThreeStateButton)mainPage.findViewById(R.id.mode_ring)).setStateListener(this);
            ((ThreeStateButton)mainPage.findViewById(R.id.mode_ring)).setState(ControlToggles.getRingerMode(getContext()));
        }
        mainPage.findViewById(R.id.music_prev).setOnClickListener(this);
        musicPlayButton = (ToggleImageButton)mainPage.findViewById(R.id.music_play);
        musicPlayButton.setOnClickListener(this);
        mainPage.findViewById(R.id.btn_layout_slideup__next).setOnClickListener(this);
        mainPage.findViewById(R.id.imv_camera).setOnClickListener(this);
        volumeSeekBar = (SeekBar)mainPage.findViewById(R.id.seekbar_volumn);
        // The volume bar spans 0 to the music stream's maximum and starts at the current music
        // volume.
        volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setOnSeekBarChangeListener(this);
        brightnessSeekBar = (SeekBar)mainPage.findViewById(R.id.skb_layout_slideup_brightness);
        // Brightness runs from 0 to 255 and each change is handed to the overlay.
        brightnessSeekBar.setMax(255);
        brightnessSeekBar.setProgress(ControlToggles.getBrightness(context));
        brightnessSeekBar.setOnSeekBarChangeListener(this);
        slidingLayout = (ControlLayout)mainPage.findViewById(R.id.sliding_layout);
        // First panel listener: hides or fades the main page's content while the panel moves and
        // drives the blurred wallpaper from the panel offset.
        slidingLayout.addPanelListener(new ControlLayout.SlideListener() {

            @Override
            public final void onStateChanged(ControlLayout.SlideState state)
            {
                // INVISIBLE keeps these views' layout space while the panel drags, and VISIBLE
                // restores them when it collapses.
                if(ControlLayout.SlideState.DRAGGING == state)
                {
                    findViewById(R.id.camera_layout).setVisibility(View.INVISIBLE);
                    if(!useLockActivity)
                    {
                        findViewById(R.id.notify_listview).setVisibility(View.INVISIBLE);
                        findViewById(R.id.unlock_view).setVisibility(View.INVISIBLE);
                    }
                } else
                if(ControlLayout.SlideState.COLLAPSED == state)
                {
                    findViewById(R.id.camera_layout).setVisibility(View.VISIBLE);
                    if(!useLockActivity)
                    {
                        findViewById(R.id.notify_listview).setVisibility(View.VISIBLE);
                        findViewById(R.id.unlock_view).setVisibility(View.VISIBLE);
                    }
                }
            }

            // slideOffset reaches 1 when the panel is fully open. unlocking is set before
            // setViewAlpha is called, so at full open the wallpaper alpha is no longer updated.
            @Override
            public final void onSlide(float slideOffset)
            {
                // In lock activity mode the list and label fade as the panel opens; an offset of
                // 0.4 leaves them at 0.6 alpha.
                if(useLockActivity)
                {
                    findViewById(R.id.notify_listview).setAlpha(1.0F - slideOffset);
                    findViewById(R.id.unlock_view).setAlpha(1.0F - slideOffset);
                }
                if(slideOffset >= 1.0F)
                {
                    if(musicPlayButton != null)
                        musicPlayButton.setChecked(audioManager.isMusicActive());
                    unlocking = true;
                } else
                {
                    unlocking = false;
                }
                // pageSettled comes back only when the panel is fully closed, which re-enables
                // wallpaper updates after a page swipe collapsed it.
                if(slidingLayout.getSlideOffset() <= 0.0F)
                    pageSettled = true;
                // On the main page the blurred wallpaper's alpha equals the panel offset, so a
                // half-open panel shows it at 0.5.
                if(currentPage == 1 && pageSettled)
                    setViewAlpha(wallpaperView, slideOffset);
            }
        }
);
        // Second panel listener, used only to refresh the play button when the panel settles open.
        slidingLayout.addPanelListener(new ControlLayout.SlideListener() {

            // Once the panel settles open, the play button shows whether music is playing.
            @Override
            public final void onStateChanged(ControlLayout.SlideState state)
            {
                if(state == ControlLayout.SlideState.EXPANDED && musicPlayButton != null)
                    musicPlayButton.setChecked(audioManager.isMusicActive());
            }

            @Override
            public final void onSlide(float slideOffset)
            {
            }
        }
);
        // The notification service is only looked up on KitKat and later; otherwise it stays null,
        // no list is set up and notifyAdapter remains null.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            notificationService = NotificationService.getInstance();
        if(notificationService != null)
        {
            notificationService.refreshNotifications();
            notifyAdapter = new NotificationAdapter(context);
            NotifyListView notifyListView = (NotifyListView)mainPage.findViewById(R.id.notify_listview);
            notifyListView.setAdapter(notifyAdapter);
            notifyListView.setOnItemClickListener(this);
            notifyListView.setItemTapEnabled(true);
            // Item taps from the list's own handler take the same path as onItemClick: record the
            // row, then fire it or defer it to the password page.
            notifyListView.setItemClickListener(new NotifyListView.ItemClickListener() {

                @Override
                public final void onItemSelected(int position)
                {
                    try
                    {
                        selectedItem = position;
                        if(pswEnabled)
                        {
                            ((PswView)pages.get(pswPageIndex).findViewById(R.id.psw_view)).setPendingNotification(true);
                            viewPager.setCurrentItem(pswPageIndex);
                        } else
                        {
                            fireSelectedNotification();
                        }
                    }
                    catch(Exception exception)
                    {
                        exception.printStackTrace();
                    }
                }
            }
);
            // This view becomes the listener only after the adapter exists, because
            // onNotificationPosted calls notifyAdapter directly.
            notificationService.setListener(this);
        }
    }

    /**
     * Registers both receivers while attached; onDetachedFromWindow unregisters both.
     */
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        IntentFilter screenFilter = new IntentFilter();
        // Screen on and off broadcasts reach only receivers registered at run time, which is why
        // the receiver is registered here rather than declared statically.
        screenFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        context.registerReceiver(screenReceiver, screenFilter);
        try
        {
            // Track and play-state broadcasts from a range of music players; MusicReceiver reads
            // the title from whichever of its known extras is present.
            IntentFilter intentfilter1 = new IntentFilter();
            intentfilter1.addAction("com.android.music.metachanged");
            intentfilter1.addAction("com.android.music.playstatechanged");
            intentfilter1.addAction("com.android.music.playbackcomplete");
            intentfilter1.addAction("com.android.music.queuechanged");
            intentfilter1.addAction("com.nullsoft.winamp.metachanged");
            intentfilter1.addAction("com.amazon.mp3.metachanged");
            intentfilter1.addAction("com.sonyericsson.music.metachanged");
            intentfilter1.addAction("com.samsung.sec.android.MusicPlayer.metachanged");
            intentfilter1.addAction("com.andrew.apollo.metachanged");
            intentfilter1.addAction("com.htc.music.playstatechanged");
            intentfilter1.addAction("com.htc.music.playbackcomplete");
            intentfilter1.addAction("com.htc.music.metachanged");
            intentfilter1.addAction("com.miui.player.playstatechanged");
            intentfilter1.addAction("com.miui.player.playbackcomplete");
            intentfilter1.addAction("com.miui.player.metachanged");
            intentfilter1.addAction("com.real.IMP.playstatechanged");
            intentfilter1.addAction("com.real.IMP.playbackcomplete");
            intentfilter1.addAction("com.real.IMP.metachanged");
            intentfilter1.addAction("com.sonyericsson.music.playbackcontrol.ACTION_TRACK_STARTED");
            intentfilter1.addAction("com.sonyericsson.music.playbackcontrol.ACTION_PAUSED");
            intentfilter1.addAction("com.sonyericsson.music.TRACK_COMPLETED");
            intentfilter1.addAction("com.sonyericsson.music.metachanged");
            intentfilter1.addAction("com.sonyericsson.music.playbackcomplete");
            intentfilter1.addAction("com.sonyericsson.music.playstatechanged");
            intentfilter1.addAction("com.rdio.android.metachanged");
            intentfilter1.addAction("com.rdio.android.playstatechanged");
            intentfilter1.addAction("com.samsung.sec.android.MusicPlayer.playstatechanged");
            intentfilter1.addAction("com.samsung.sec.android.MusicPlayer.playbackcomplete");
            intentfilter1.addAction("com.samsung.sec.android.MusicPlayer.metachanged");
            intentfilter1.addAction("com.sec.android.app.music.playstatechanged");
            intentfilter1.addAction("com.sec.android.app.music.playbackcomplete");
            intentfilter1.addAction("com.sec.android.app.music.metachanged");
            intentfilter1.addAction("com.nullsoft.winamp.playstatechanged");
            intentfilter1.addAction("com.spotify.music.metadatachanged");
            intentfilter1.addAction("com.amazon.mp3.playstatechanged");
            intentfilter1.addAction("com.rhapsody.playstatechanged");
            intentfilter1.addAction("com.maxmpz.audioplayer.playstatechanged");
            intentfilter1.addAction("fm.last.android.metachanged");
            intentfilter1.addAction("fm.last.android.playbackpaused");
            intentfilter1.addAction("fm.last.android.playbackcomplete");
            intentfilter1.addAction("com.adam.aslfms.notify.playstatechanged");
            intentfilter1.addAction("net.jjc1138.android.scrobbler.action.MUSIC_STATUS");
            context.registerReceiver(musicReceiver, intentfilter1);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Tears down in a fixed order: stop all posted tasks, detach from the notification service,
     * release bitmaps, unregister receivers, unbind the service and release the camera.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        try
        {
            // Every runnable this view posts is removed, so none runs against a detached view.
            handler.removeCallbacks(fadeTask);
            handler.removeCallbacks(timeoutTask);
            handler.removeCallbacks(musicResetTask);
            if(windowController != null)
                windowController.cancel();
            if(screenCheckTask != null)
            {
                handler.removeCallbacks(screenCheckTask);
                // Nulling the task also stops a run already in progress, because the task reposts
                // itself only while the field is not null.
                screenCheckTask = null;
            }
            handler.removeCallbacks(flashTask);
            handler.removeCallbacks(wifiTask);
            handler.removeCallbacks(bluetoothTask);
            if(notificationService != null)
                notificationService.setListener(null);
            fadeTask.cancelled = true;
            // The background is cleared before the wallpaper bitmap is recycled, so the view never
            // draws a recycled bitmap.
            Drawable drawable = backgroundView.getBackground();
            backgroundView.setBackgroundDrawable(null);
            if(drawable instanceof WallpaperDrawable)
                ((WallpaperDrawable)drawable).releaseBitmap(null);
            if(wallpaperBitmap != null)
            {
                wallpaperBitmap.recycle();
                wallpaperBitmap = null;
            }
            pages.clear();
            // Unregistering has its own try so a failure is printed and teardown goes on with the
            // service and camera.
            try
            {
                context.unregisterReceiver(screenReceiver);
                context.unregisterReceiver(musicReceiver);
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            // Unbinds only when onFinishInflate bound the service, since both use soundEnabled.
            if(soundEnabled)
            {
                lockService = null;
                context.unbindService(serviceConnection);
            }
            unlockCallback = null;
            if(camera != null)
            {
                camera.release();
                camera = null;
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        // The superclass is told about the detach even when teardown threw.
        super.onDetachedFromWindow();
    }

    /**
     * An exception thrown while children handle a touch is printed and the event is reported as
     * not handled, instead of propagating.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        boolean handled;
        try
        {
            handled = super.dispatchTouchEvent(event);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            return false;
        }
        return handled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean handled;
        try
        {
            handled = super.onTouchEvent(event);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            return false;
        }
        return handled;
    }

    /**
     * Overlay that hosts this view; its visibility follows the call state, it receives brightness
     * changes and finishUnlock hides it.
     */
    public final void setUnlockListener(LockOverlay overlay)
    {
        unlockListener = overlay;
    }

    /**
     * Does nothing before onFinishInflate creates the window controller.
     */
    private void setScreenPowered(boolean screenOn)
    {
        if(windowController != null)
            if(screenOn)
                windowController.start(unlockView);
            else
                windowController.stop(unlockView);
    }

    /**
     * Loads the user's wallpaper, or decodes the first bundled image if none is available, then
     * sets it as the background and starts the blur.
     */
    private void setupWallpaper()
    {
        wallpaperBitmap = AppUtils.loadWallpaper(context);
        WallpaperDrawable drawable;
        if(wallpaperBitmap != null)
        {
            drawable = new WallpaperDrawable(wallpaperBitmap, context);
        } else
        {
            // The raw stream is closed after decoding; a close failure is only printed.
            InputStream stream = getResources().openRawResource(Wallpaper.fullImageIds[0]);
            wallpaperBitmap = BitmapFactory.decodeStream(stream);
            drawable = new WallpaperDrawable(wallpaperBitmap, context);
            if(stream != null)
                try
                {
                    stream.close();
                }
                catch(IOException exception)
                {
                    exception.printStackTrace();
                }
        }
        backgroundView.setBackgroundDrawable(drawable);
        wallpaperView = findViewById(R.id.iv_image);
        blurEnabled = true;
        if(blurEnabled)
        {
            // The blurred layer starts fully transparent, and the panel or a page swipe later
            // raises its alpha.
            setViewAlpha(wallpaperView, 0.0F);
            blurTask = new BlurWallpaperTask();
            blurTask.execute();
        } else
        {
            wallpaperView.setVisibility(View.GONE);
        }
    }

    /**
     * Alpha changes are dropped while notifications keep the blur locked or while the panel is
     * fully open.
     */
    private void setViewAlpha(View view, float alpha)
    {
        if(view != null && !alphaLocked && !unlocking)
            view.setAlpha(alpha);
    }

    /**
     * The camera is opened on first use and kept until detach; torch mode needs a running preview,
     * so one is started on a throwaway SurfaceTexture and stopped when the light goes off.
     */
    public final void setFlashlight(boolean on)
    {
        try
        {
            if(camera == null)
                camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            if(!on)
            {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
                camera.stopPreview();
            } else
            {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(parameters);
                SurfaceTexture surfaceTexture = new SurfaceTexture(0);
                camera.setPreviewTexture(surfaceTexture);
                camera.startPreview();
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Same routing as the camera shortcut in onFinishInflate, used by the panel's camera button.
     */
    public final void unlockToCamera()
    {
        if(pswEnabled)
        {
            if(useLockActivity)
            {
                Intent intent = new Intent(context, ScreenLockActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                context.startActivity(intent);
            } else
            {
                ((PswView)pages.get(pswPageIndex).findViewById(R.id.psw_view)).setPendingCamera(true);
                viewPager.setCurrentItem(pswPageIndex);
            }
        } else
        {
            launchCamera();
        }
    }

    /**
     * The unlock finishes even if no camera app could be started.
     */
    public final void launchCamera()
    {
        try
        {
            Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            context.startActivity(intent);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        finishUnlock();
    }

    /**
     * Picks installed packages whose name contains "calcul" in lower case; Locale.US keeps that
     * lowering the same on every device language.
     */
    public final void launchCalculator()
    {
        PackageManager packageManager = context.getPackageManager();
        ArrayList<String> candidates = new ArrayList<String>();
        try
        {
            for(PackageInfo info : packageManager.getInstalledPackages(0))
            {
                if(info.packageName.toLowerCase(Locale.US).contains("calcul"))
                    candidates.add(info.packageName);
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        // Tries the first match, then the second if the first has no launch intent; with no
        // launchable match nothing starts but the unlock still finishes.
        Intent launchIntent = candidates.isEmpty() ? null : packageManager.getLaunchIntentForPackage(candidates.get(0));
        if(launchIntent == null && candidates.size() > 1)
            launchIntent = packageManager.getLaunchIntentForPackage(candidates.get(1));
        if(launchIntent != null)
        {
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
        }
        finishUnlock();
    }

    /**
     * A failure to start the alarm screen is ignored and the unlock still finishes.
     */
    public final void launchAlarm()
    {
        try
        {
            Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        catch(Exception exception) { }
        finishUnlock();
    }

    /**
     * Ends the lock session; the callback and overlay are cleared after use, so a second call only
     * repeats the vibration and unlock sound.
     */
    public final void finishUnlock()
    {
        try
        {
            if(unlockCallback != null)
            {
                unlockCallback.onDismissed();
                unlockCallback = null;
            }
            // The password page stops reporting to this view once unlocked.
            if(pswEnabled)
                ((PswView)pages.get(pswPageIndex).findViewById(R.id.psw_view)).setLockListener(null);
            // A short 50 ms vibration, only when the vibrate preference was on at inflate time.
            if(vibrator != null)
                vibrator.vibrate(50L);
            if(soundEnabled)
                try
                {
                    if(lockService != null)
                        lockService.playUnlockSound();
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
            if(unlockListener != null)
            {
                unlockListener.hide();
                unlockListener = null;
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Sends the PendingIntent of the row chosen last; a bad index or a cancelled intent is
     * printed, and the unlock finishes either way.
     */
    public final void fireSelectedNotification()
    {
        try
        {
            notifications.get(selectedItem).intent.send();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        finishUnlock();
    }

    /**
     * With a password the choice waits on the password page, which moves into view; without one it
     * is fired and the screen unlocks.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        try
        {
            selectedItem = position;
            if(pswEnabled)
            {
                ((PswView)pages.get(pswPageIndex).findViewById(R.id.psw_view)).setPendingNotification(true);
                viewPager.setCurrentItem(pswPageIndex);
            } else
            {
                fireSelectedNotification();
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Records the measured size for WallpaperDrawable and saves it when it beats the stored size;
     * savedWidth is not updated here, so with a stored 1080 a later 1440 width is written each
     * time it is measured.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        screenHeight = h;
        if(width > savedWidth)
            Prefs.putInt(context, "key_screen_width", width);
        if(screenHeight > savedHeight)
            Prefs.putInt(context, "key_screen_height", screenHeight);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Flag 0 changes the volume without showing system UI or playing a sound.
        if(seekBar == volumeSeekBar)
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
        else
        if(seekBar == brightnessSeekBar && unlockListener != null)
            unlockListener.setBrightness(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    }

    /**
     * Silent, vibrate and normal map to mute, vibrate and ring. Any other value leaves the icon
     * unchanged.
     */
    @Override
    public final void setRingModeIcon(int mode)
    {
        // Maps a ringer mode to its icon resource; zero marks an unknown mode.
        int icon;
        switch(mode)
        {
        case AudioManager.RINGER_MODE_SILENT:
            icon = R.drawable.mode_mute;
            break;

        case AudioManager.RINGER_MODE_VIBRATE:
            icon = R.drawable.mode_vibrate;
            break;

        case AudioManager.RINGER_MODE_NORMAL:
            icon = R.drawable.mode_ring;
            break;

        default:
            icon = 0;
            break;
        }
        if(icon != 0)
            ((ThreeStateButton)pages.get(1).findViewById(R.id.mode_ring)).setImageResource(icon);
    }

    /**
     * Wi-Fi and Bluetooth are debounced by removing and reposting their task; ringer and rotation
     * are applied at once.
     */
    @Override
    public final void onToggleChanged(ToggleImageButton button, boolean checked)
    {
        switch(button.getId())
        {
        case R.id.toggle_wifi:
            wifiOn = checked;
            handler.removeCallbacks(wifiTask);
            handler.postDelayed(wifiTask, delay);
            break;

        case R.id.toogle_bluetooth:
            bluetoothOn = checked;
            handler.removeCallbacks(bluetoothTask);
            handler.postDelayed(bluetoothTask, delay);
            break;

        case R.id.mode_ring:
            try
            {
                // When the ringer mode is locked the toggle's state changes but the device mode
                // does not; checked means normal ring, unchecked means vibrate.
                if(!ControlToggles.isRingerModeLocked(context))
                    ControlToggles.setRingerMode(context, checked ? AudioManager.RINGER_MODE_NORMAL : AudioManager.RINGER_MODE_VIBRATE);
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            break;

        case R.id.toogle_orientation:
            ControlToggles.setAutoRotate(context, checked);
            break;

        default:
            break;
        }
    }

    /**
     * Routes the panel's buttons; shortcuts that leave the lock screen either wait on the password
     * page or launch and unlock at once.
     */
    @Override
    public void onClick(View view)
    {
        switch(view.getId())
        {
        case R.id.music_prev:
            Prefs.sendMusicCommand(context, "previous");
            handler.removeCallbacks(musicResetTask);
            handler.postDelayed(musicResetTask, 3000L);
            return;

        case R.id.music_play:
            String command;
            // The command is chosen from the current playing state, so a single button both plays
            // and pauses.
            if(audioManager.isMusicActive())
                command = "pause";
            else
                command = "play";
            Prefs.sendMusicCommand(context, command);
            return;

        case R.id.btn_layout_slideup__next:
            Prefs.sendMusicCommand(context, "next");
            handler.removeCallbacks(musicResetTask);
            handler.postDelayed(musicResetTask, 3000L);
            return;

        case R.id.imv_flash:
            // Rapid taps within 500 ms collapse into one flashlight toggle.
            handler.removeCallbacks(flashTask);
            handler.postDelayed(flashTask, delay);
            return;

        case R.id.imv_timmer:
            // With a password the panel is closed first so the password page is visible when the
            // pager moves to it.
            if(pswEnabled)
            {
                ((PswView)pages.get(pswPageIndex).findViewById(R.id.psw_view)).setPendingTimer(true);
                slidingLayout.setState(ControlLayout.SlideState.COLLAPSED);
                viewPager.setCurrentItem(pswPageIndex);
                return;
            } else
            {
                launchAlarm();
                return;
            }

        case R.id.imv_calculator:
            if(pswEnabled)
            {
                ((PswView)pages.get(pswPageIndex).findViewById(R.id.psw_view)).setPendingCalculator(true);
                slidingLayout.setState(ControlLayout.SlideState.COLLAPSED);
                viewPager.setCurrentItem(pswPageIndex);
                return;
            } else
            {
                launchCalculator();
                return;
            }

        case R.id.imv_camera:
            unlockToCamera();
            return;

        default:
            return;
        }
    }

    /**
     * The first listed entry with the same key decides the outcome; with no such entry the item is
     * appended, otherwise the entry is updated only when both messages are non-null and differ.
     */
    @Override
    public final void onNotificationPosted(NotificationItem item)
    {
        try
        {
            Iterator<NotificationItem> iterator = notifications.iterator();
            boolean updated;
            boolean isNew;
            do
            {
                if(!iterator.hasNext())
                {
                    isNew = true;
                    updated = false;
                    break;
                }
                NotificationItem existing = iterator.next();
                if(!item.key.equals(existing.key))
                    continue;
                // For example, a listed entry with message "hi" and an incoming item with the same
                // key and message "hey" leads to an update that copies "hey" in, provided the ids
                // also match.
                if(item.message != null && existing.message != null && !item.message.equals(existing.message))
                {
                    notifyAdapter.updateNotification(item, false);
                    updated = true;
                } else
                {
                    updated = false;
                }
                isNew = false;
                break;
            } while(true);
            if(isNew)
            {
                notifyAdapter.updateNotification(item, true);
                return;
            }
            // When the item matched an entry but caused no update, its icon reference is cleared;
            // that item is not added to the list.
            if(!updated)
                item.icon = null;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Index of the password page in pages; onFinishInflate sets it to 0, and every instance shares
     * it.
     */
    public static int pswPageIndex = 2;
    /**
     * Once set, setViewAlpha ignores further changes for the life of the view.
     */
    private boolean alphaLocked = false;
    private View backgroundView;
    private Bitmap blurredBitmap;
    private BlurWallpaperTask blurTask;
    private boolean blurEnabled;
    private boolean bluetoothOn;
    private Runnable bluetoothTask;
    private SeekBar brightnessSeekBar;
    AudioManager audioManager;
    private FadeRunnable fadeTask;
    private boolean flashOn;
    private Runnable flashTask;
    ToggleImageButton musicPlayButton;
    private TextView musicNameView;
    private Runnable musicResetTask;
    private NotificationAdapter notifyAdapter;
    private ArrayList<NotificationItem> notifications;
    private PowerManager powerManager;
    private TelephonyManager telephonyManager;
    private Runnable timeoutTask;
    private Runnable screenCheckTask;
    private Camera camera;
    private Vibrator vibrator;
    private SeekBar volumeSeekBar;
    private LockOverlay unlockListener;
    ControlLayout slidingLayout;
    /**
     * Created when the view is constructed, so it posts to the looper of the constructing thread.
     */
    private Handler handler = new Handler();
    /**
     * True only while the control panel is fully open; it blocks wallpaper alpha changes.
     */
    boolean unlocking = false;
    View wallpaperView;
    private int width;
    private Bitmap wallpaperBitmap;
    private UnlockView unlockView;
    private boolean wifiOn;
    private Runnable wifiTask;
    /**
     * Holds exactly the pager's pages: index 0 is the password or blank page and index 1 the main
     * page.
     */
    List<View> pages = new ArrayList<View>();
    ViewPager viewPager;
    private ScreenReceiver screenReceiver = new ScreenReceiver();
    private MusicReceiver musicReceiver = new MusicReceiver();
    private boolean soundEnabled;
    private ScreenLockService lockService;
    /**
     * Delay in milliseconds between call-state checks while the screen is on.
     */
    private long pollInterval = 500L;
    boolean useLockActivity;
    private ServiceConnection serviceConnection;
    private int savedWidth;
    private int savedHeight;
    private int screenHeight;
    private NotificationService notificationService;
    boolean pswEnabled;
    /**
     * Starts at 1 to match the pager's first page.
     */
    int currentPage = 1;
    private LockOverlay.OverlayListener unlockCallback;
    /**
     * False after a page swipe closed the panel, until the panel reports offset 0 again.
     */
    boolean pageSettled = true;
    /**
     * Darkest overlay level the fade reaches, as a fraction of full black.
     */
    private float dimAlpha = 0.5F;
    private Context context;
    private WindowController windowController;
    private long delay;
    /**
     * Row index last chosen in the notification list, read by fireSelectedNotification.
     */
    int selectedItem;
}
