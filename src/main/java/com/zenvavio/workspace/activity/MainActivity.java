/*
 * Shows the main settings list, starts ScreenLockService each time it is created and handles the
 * text-colour preference. A tap on that preference opens ColorChooserDialog with the stored colour
 * preselected, white when none is stored. The dialog reports the choice back through
 * onColorSelected, which stores it under the same key.
 */
package com.zenvavio.workspace.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;

import com.zenvavio.workspace.controlcenter.Prefs;
import com.zenvavio.workspace.keypad.lockscreen.R;
import com.zenvavio.workspace.service.ScreenLockService;
import com.zenvavio.workspace.util.Utils;

/**
 * The launcher: the settings list. It starts the lock screen's service and picks the text colour.
 */
public class MainActivity extends AdActivity implements ColorChooserDialog.Callback,
        Preference.OnPreferenceClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setPreferencesResource(R.xml.main_settings);
        disableHomeUp(true);
        super.onCreate(savedInstanceState);
        findPreference("key_text_color").setOnPreferenceClickListener(this);
        // Starting a service that is already running only delivers another start command, so
        // repeated creation still leaves one service.
        startService(new Intent(this, ScreenLockService.class));
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Bundle args = new Bundle();
        args.putInt("preselect", Prefs.getInt(this, "key_text_color", Color.WHITE));
        ColorChooserDialog dialog = new ColorChooserDialog();
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), "color_chooser");
        return true;
    }

    @Override
    public void onColorSelected(int color) {
        Prefs.putInt(this, "key_text_color", color);
    }

    @Override
    public void loadAd(String id) {
        // Uses the application context, not the activity.
        Utils.adManager.loadInterstitial(getApplicationContext(), id);
    }
}
