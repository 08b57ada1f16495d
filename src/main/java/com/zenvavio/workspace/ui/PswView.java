/*
 * A four-digit PIN pad for a lock screen. Only when the password type is 1 does onFinishInflate
 * wire up the pad. It connects ten digit buttons, four dots and a cancel/delete button, optionally
 * shuffles the digit faces, and reads the stored PIN. The vibrator is set up separately from its
 * own preference. onClick appends or removes a digit, and at four digits compares the entry with
 * the stored PIN. A mismatch shakes the dot row, and the input is cleared when the shake ends. A
 * match posts checkRunnable, which calls the listener given to setLockListener, choosing its
 * action from the pending flags.
 */
package com.zenvavio.workspace.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvavio.workspace.activity.PswActivity;
import com.zenvavio.workspace.controlcenter.Prefs;
import com.zenvavio.workspace.util.AppUtils;
import com.zenvavio.workspace.keypad.lockscreen.R;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class PswView extends LinearLayout implements View.OnClickListener,
        Animation.AnimationListener {
    /**
     * One dot per PIN position, filled in order.
     */
    private ArrayList<ImageView> pinDots = new ArrayList<>();
    private StringBuffer enteredPin = new StringBuffer();
    /**
     * Kept equal to the length of enteredPin, from 0 to 4.
     */
    private int pinCount;
    private TextView cancelButton;
    private Context context;
    private Animation shakeAnimation;
    private Vibrator vibrator;
    private String password;
    private LinearLayout pinCircle;
    private boolean pendingCamera;
    private boolean pendingCalculator;
    private boolean pendingNotification;
    private LockView lockListener;
    private boolean usePinMapping;
    /**
     * When mapping is on, button i both shows and enters the value shuffledDigits[i]. The order is
     * drawn once per inflation.
     */
    private Integer[] shuffledDigits;
    /**
     * Runs once after a correct PIN. The first set flag, checked in order camera, calculator,
     * timer, notification, picks the action; with no flag set it finishes the unlock. The listener
     * is then cleared, so a second run does nothing.
     */
    private Runnable checkRunnable = new Runnable() {
        @Override
        public final void run() {
            if (lockListener != null) {
                if (pendingCamera) {
                    lockListener.launchCamera();
                } else if (pendingCalculator) {
                    lockListener.launchCalculator();
                } else if (pendingTimer) {
                    lockListener.launchAlarm();
                } else if (pendingNotification) {
                    lockListener.fireSelectedNotification();
                } else {
                    lockListener.finishUnlock();
                }
                lockListener = null;
            }
        }
    };
    private boolean animationsEnabled;

    public PswView(Context context) {
        super(context);
        this.context = context;
    }

    public PswView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    private static final int digitIds[] = { R.id.pin0, R.id.pin1, R.id.pin2,
            R.id.pin3, R.id.pin4, R.id.pin5, R.id.pin6, R.id.pin7, R.id.pin8,
            R.id.pin9 };
    private boolean pendingTimer;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        animationsEnabled = AppUtils.isAnimationEnabled(context);
        // For any other password type the pad fields stay null and no digit or cancel listeners
        // are set.
        if (AppUtils.getPasswordType(context) == 1) {
            usePinMapping = Prefs.getBoolean(context,
                    "key_number", false);
            if (usePinMapping) {
                shuffledDigits = AppUtils.shuffleDigits(10);
            }
            TextView pswHeader = (TextView) findViewById(R.id.psw_title);
            pswHeader.setTypeface(AppUtils.getTitleTypeface(context));
            cancelButton = (TextView) findViewById(R.id.cancel);
            cancelButton.setTypeface(AppUtils.getTitleTypeface(context));
            cancelButton.setOnClickListener(this);
            pinCircle = (LinearLayout) findViewById(R.id.pin_circle);
            int textColor = Prefs.getInt(context, "key_text_color",
                    Color.WHITE);
            pswHeader.setTextColor(textColor);
            cancelButton.setTextColor(textColor);
            ImageView pinDot;
            // The layout must contain all four dot ids and all ten digit ids, since each lookup
            // result is used at once.
            for (int i = 0; i < 4; i++) {
                pinDot = (ImageView) findViewById(dotIds[i]);
                pinDot.setImageResource(R.drawable.pin_btn_normal);
                pinDots.add(pinDot);
            }
            Button pinButton;
            for (int i = 0; i < 10; i++) {
                pinButton = (Button) findViewById(digitIds[i]);
                // This face matches what onClick enters for the button. For example, if
                // shuffledDigits[3] is 7, button pin3 shows 7 and enters 7.
                pinButton.setBackgroundResource(PswActivity.pinButtonDrawables[usePinMapping ? shuffledDigits[i]
                        : i]);
                pinButton.setOnClickListener(this);
            }
            password = Prefs.getString(context, "key_psw", "");
        }
        // Vibration is on by default. When it is off, vibrator stays null and a wrong PIN only
        // shakes.
        if (Prefs.getBoolean(context, "key_vibrate",
                true)) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
    }

    private final int[] dotIds = new int[] { R.id.pin_1, R.id.pin_2, R.id.pin_3,
            R.id.pin_4 };

    @Override
    public void onClick(View v) {
        // pinAdd false means the press deletes the last digit instead of adding one.
        boolean pinAdd = true;
        String digit = "0";
        switch (v.getId()) {
            case R.id.pin1:
                digit = usePinMapping ? shuffledDigits[1] + "" : "1";
                break;
            case R.id.pin2:
                digit = usePinMapping ? shuffledDigits[2] + "" : "2";
                break;
            case R.id.pin3:
                digit = usePinMapping ? shuffledDigits[3] + "" : "3";
                break;
            case R.id.pin4:
                digit = usePinMapping ? shuffledDigits[4] + "" : "4";
                break;
            case R.id.pin5:
                digit = usePinMapping ? shuffledDigits[5] + "" : "5";
                break;
            case R.id.pin6:
                digit = usePinMapping ? shuffledDigits[6] + "" : "6";
                break;
            case R.id.pin7:
                digit = usePinMapping ? shuffledDigits[7] + "" : "7";
                break;
            case R.id.pin8:
                digit = usePinMapping ? shuffledDigits[8] + "" : "8";
                break;
            case R.id.pin9:
                digit = usePinMapping ? shuffledDigits[9] + "" : "9";
                break;
            case R.id.pin0:
                digit = usePinMapping ? shuffledDigits[0] + "" : "0";
                break;
            // With digits entered, cancel deletes one. With none, it moves a parent ViewPager, if
            // there is one, to page 1 and returns.
            case R.id.cancel:
                if (pinCount != 0) {
                    pinAdd = false;
                } else {
                    ViewParent parent = getParent();
                    if (parent instanceof ViewPager) {
                        ViewPager pager = (ViewPager) parent;
                        pager.setCurrentItem(1);
                    }
                    return;
                }
        }
        if (pinAdd) {
            // Presses beyond four are not stored but still reach the check below, which can
            // restart the shake once it has ended.
            if (pinCount < 4) {
                enteredPin.append(digit);
                pinCount++;
            }
        } else {
            // The dot at the last position is reset before the count drops. With 3 digits, dot
            // index 2 is reset and pinCount becomes 2, and at 0 the button reads Cancel again.
            enteredPin.deleteCharAt(enteredPin.length() - 1);
            pinDots.get(pinCount - 1).setImageResource(
                    R.drawable.pin_btn_normal);
            pinCount--;
            if (pinCount == 0) {
                cancelButton.setText(android.R.string.cancel);
            }
            return;
        }
        if (pinCount >= 4) {
            if (!enteredPin.toString().equals(password)) {
                // The shake is loaded and given this listener once, and later wrong entries reuse
                // it. It starts again only after the previous run has ended, so presses during a
                // shake do not restart it.
                if (shakeAnimation == null) {
                    shakeAnimation = AnimationUtils.loadAnimation(context,
                            R.anim.shake);
                    shakeAnimation.setAnimationListener(this);
                    pinCircle.startAnimation(shakeAnimation);
                } else if (shakeAnimation.hasEnded()) {
                    pinCircle.startAnimation(shakeAnimation);
                }
                if (vibrator != null) {
                    vibrator.vibrate(400);
                }
            } else {
                // Removing first keeps at most one run pending. The dot update below still runs
                // before checkRunnable fires 200 ms later.
                removeCallbacks(checkRunnable);
                postDelayed(checkRunnable, 200);
            }
        }
        // Marks the newest digit's dot pressed. After a wrong fourth digit this also happens
        // during the shake, and onAnimationEnd later resets every dot.
        if (pinCount > 0) {
            pinDots.get(pinCount - 1).setImageResource(
                    R.drawable.pin_btn_press);

            // Animate the dots
            if (animationsEnabled) {
                final View dot = pinDots.get(pinCount - 1);
                Animation shakeOut = AnimationUtils.loadAnimation(context,
                        R.anim.shake_out);
                final Animation shakeIn = AnimationUtils.loadAnimation(context,
                        R.anim.shake_in);
                // shake_in starts once shake_out ends; started at once, it would replace it.
                shakeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        dot.startAnimation(shakeIn);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
                dot.startAnimation(shakeOut);
            }

            // While any digit is entered, the cancel button acts as delete.
            cancelButton.setText("Delete");
        }
    }

    public final void setPendingCamera(boolean pending) {
        pendingCamera = true;
    }

    public final void setPendingCalculator(boolean pending) {
        pendingCalculator = true;
    }
    
    public final void setPendingTimer(boolean pending) {
        pendingTimer = true;
    }

    /**
     * With these three flags reset, the next unlock goes to the notification action if that flag
     * is set, or else to a plain finish.
     */
    public final void clearPending() {
        pendingCamera = false;
        pendingCalculator = false;
        pendingTimer = false;
    }

    public final void setPendingNotification(boolean pending) {
        // Unlike the other three, this flag takes the passed value and is not reset by
        // clearPending.
        pendingNotification = pending;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Only the wrong-PIN shake uses this listener, because the dot animations have their own.
        // When it ends, the digits, the count and all dots are cleared.
        pinCount = 0;
        enteredPin.delete(0, enteredPin.length());
        for (ImageView dot : pinDots) {
            dot.setImageResource(R.drawable.pin_btn_normal);
        }
        cancelButton.setText(android.R.string.cancel);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /**
     * checkRunnable clears the listener after one use, so it must be set again before another
     * correct PIN can act.
     */
    public final void setLockListener(LockView lockListener) {
        this.lockListener = lockListener;
    }
}
