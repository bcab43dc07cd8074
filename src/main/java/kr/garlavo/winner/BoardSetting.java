/*
 * Shows the preferences defined in R.xml.settings. Its onStart and onStop set and clear the static
 * active flag, which tests read to see whether the screen is showing.
 */
package kr.garlavo.winner;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen for the preferences that the messaging service reads.
 */
public class BoardSetting extends PreferenceActivity {

    // True while this screen is on screen.
    static boolean active = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }

    @Override
    protected void onStart() {
        super.onStart();
        active = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        active = false;
    }
}
