/*
 * Settings activity built from R.xml.preferences. onCreate reads the portrait-lock flag and
 * applies it through MainActivity.lockOrientation, and it labels two seek-bar preferences as
 * negative dBm values with explanatory dialog text. It then checks the launching intent's boolean
 * extras and, for the first one set, opens a sub-screen by simulating a click at a fixed position
 * of the root preference screen.
 */
package com.quasarel.wifiinfo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import de.mrapp.android.androidseekbarpreference.SeekBarPreference;

public class Preferences extends PreferenceActivity {

    /**
     * Position 9 is an index into the root screen's item list, so reordering entries in the
     * preferences XML changes which screen opens; the other open methods use 1, 4 and 5 the same
     * way.
     */
    private void openGraphColorsScreen() {
        PreferenceScreen prefScreen = (PreferenceScreen)findPreference("preference_screen_settings");
        prefScreen.onItemClick(null, null, 9, 0);
    }

    private void openLanguageScreen() {
        PreferenceScreen prefScreen = (PreferenceScreen)findPreference("preference_screen_settings");
        prefScreen.onItemClick(null, null, 1, 0);
    }

    private void loadPortraitModePreference() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        forcePortraitMode = settings.getBoolean("checkboxPrefForcePortraitMode2", false);
    }

    /**
     * Called when the activity is first created.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // Must run before lockOrientation, which reads the forcePortraitMode field this sets.
        loadPortraitModePreference();

        MainActivity.lockOrientation(this, forcePortraitMode);

        // Both keys must name SeekBarPreference entries or the cast fails; the prefix and suffix
        // make a value such as 80 appear with a leading minus and a dBm unit.
        SeekBarPreference seekbarPreference = (SeekBarPreference) getPreferenceScreen().findPreference("stringPrefMinSignalStrength");
        seekbarPreference.setSuffix("dBm");
        seekbarPreference.setPrefix("-");
        seekbarPreference.setDialogMessage(getString(R.string.textMinSignalInfo));

        SeekBarPreference seekbarPreference2 = (SeekBarPreference) getPreferenceScreen().findPreference("stringPrefMaxGraphSignalLevel");
        seekbarPreference2.setSuffix("dBm");
        seekbarPreference2.setPrefix("-");
        seekbarPreference2.setDialogMessage(getString(R.string.textMaxGraphSignalInfo));

        Intent intent = getIntent();
        // The else-if chain means at most one sub-screen opens even when several extras are true,
        // checked in the order shown.
        if(intent != null) {
            // Open the settings sub-screen requested by the intent extras
            if(intent.getBooleanExtra("openTextSize", false)) {
                openTextSizeScreen();
            }
            else if(intent.getBooleanExtra("openTheme", false)) {
                openThemeScreen();
            }
            else if(intent.getBooleanExtra("openLanguage", false)) {
                openLanguageScreen();
            }
            else if(intent.getBooleanExtra("openGraphColors", false)) {
                openGraphColorsScreen();
            }
        }
    }

    private void openThemeScreen() {
        PreferenceScreen prefScreen = (PreferenceScreen)findPreference("preference_screen_settings");
        prefScreen.onItemClick(null, null, 4, 0);
    }

    private boolean forcePortraitMode = false;

    private void openTextSizeScreen() {
        PreferenceScreen prefScreen = (PreferenceScreen)findPreference("preference_screen_settings");
        prefScreen.onItemClick(null, null, 5, 0);
    }
}
