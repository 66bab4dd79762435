package com.welberia.keplersconundrum;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;

/**
 * Settings screen: four switches kept in the default shared preferences, which the panels read
 * (largeBodies, background, trails, combine).
 */
public class Settings extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return SplashActivity.backToMenu(this, keyCode) || super.onKeyDown(keyCode, event);
    }
}
