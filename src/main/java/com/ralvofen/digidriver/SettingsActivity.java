/*
 * Shows BluetoothSettingsFragment as its whole content, adding it only on a fresh start because a
 * recreated activity gets the fragment back from its manager.
 */
package com.ralvofen.digidriver;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the Bluetooth settings.
 */
public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new BluetoothSettingsFragment())
                    .commit();
    }
}
