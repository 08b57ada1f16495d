/*
 * Builds a ten-digit pad in which each button's tag holds its digit, collects taps into pin, and
 * redraws the four dots and the Cancel label after every change. The fourth digit stores the whole
 * entry as a string under key_psw in the default preferences and closes the screen. Cancel removes
 * the last digit, or closes without saving when nothing has been entered, so a shorter PIN is
 * never saved.
 */
package com.zenvavio.workspace.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavio.workspace.controlcenter.Prefs;
import com.zenvavio.workspace.keypad.lockscreen.R;

/**
 * Sets the four-digit PIN (key_psw) that the lock screen's PIN page checks, on the same pad.
 */
public class PswActivity extends Activity implements View.OnClickListener {

    /** The digit buttons' pictures, for the digits 0 to 9. */
    public static int[] pinButtonDrawables = { R.drawable.pin_0, R.drawable.pin_1, R.drawable.pin_2,
            R.drawable.pin_3, R.drawable.pin_4, R.drawable.pin_5, R.drawable.pin_6, R.drawable.pin_7,
            R.drawable.pin_8, R.drawable.pin_9 };

    /**
     * Indexed by digit in the same order as pinButtonDrawables; the set-up loop pairs the two
     * arrays by position, so they must stay aligned.
     */
    private static final int[] digitIds = { R.id.pin0, R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4,
            R.id.pin5, R.id.pin6, R.id.pin7, R.id.pin8, R.id.pin9 };
    private static final int[] dotIds = { R.id.pin_1, R.id.pin_2, R.id.pin_3, R.id.pin_4 };

    private final StringBuilder pin = new StringBuilder();
    private TextView cancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.psw_view);
        ((TextView) findViewById(R.id.psw_title)).setText("Set a new PIN");
        for (int i = 0; i < 10; i++) {
            View button = findViewById(digitIds[i]);
            button.setBackgroundResource(pinButtonDrawables[i]);
            button.setTag(i);
            button.setOnClickListener(this);
        }
        cancelButton = (TextView) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);
        showEntry();
    }

    /** A digit adds to the PIN and the fourth saves it; Cancel deletes one, or leaves when empty. */
    @Override
    public void onClick(View v) {
        if (v == cancelButton) {
            if (pin.length() == 0) {
                finish();
                return;
            }
            pin.deleteCharAt(pin.length() - 1);
        } else {
            // The tag is the Integer set in onCreate; append(Object) adds its decimal text, so
            // tapping 7 adds "7".
            pin.append(v.getTag());
            if (pin.length() == 4) {
                Prefs.getPrefs(this).edit().putString("key_psw", pin.toString()).apply();
                finish();
                return;
            }
        }
        showEntry();
    }

    private void showEntry() {
        // Dots up to the entry's length show pressed: with "12" entered, the first two are pressed
        // and the last two normal.
        for (int i = 0; i < 4; i++) {
            ((ImageView) findViewById(dotIds[i])).setImageResource(i < pin.length()
                    ? R.drawable.pin_btn_press : R.drawable.pin_btn_normal);
        }
        cancelButton.setText(pin.length() == 0 ? getString(android.R.string.cancel) : "Delete");
    }
}
