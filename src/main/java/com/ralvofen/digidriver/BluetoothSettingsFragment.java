/*
 * A preference screen for choosing the Bluetooth device to pair with, stored under
 * PREF_PAIRED_DEVICE as "address,name". onCreate loads the preferences from XML and registers the
 * change listener. It then calls the listener once so the summary matches the stored value before
 * any change happens. onStart rebuilds the list entries from the adapter's bonded devices each
 * time the screen becomes visible, keeping only names with either of two fixed prefixes. onDestroy
 * unregisters the listener, pairing with its registration in onCreate.
 */
package com.ralvofen.digidriver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import java.util.ArrayList;
import java.util.Set;

public class BluetoothSettingsFragment extends PreferenceFragment {

    private static final String TAG = "BluetoothSettingsFrag";
    private static final boolean D = BuildConfig.DEBUG && true;
    private static final boolean I = BuildConfig.DEBUG && true;
    private static final boolean E = true;

    /*
     *  Bluetooth settings
     */
    public static final String PREF_PAIRED_DEVICE = "pref_paired_device";

    /**
     * Keeps the paired-device summary in step with the stored value, showing either the stored
     * name or the no-device text. Changes to other keys are ignored.
     */
    SharedPreferences.OnSharedPreferenceChangeListener listener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs,
                                                      String key) {
                    if (key.equals(PREF_PAIRED_DEVICE)) {
                        ListPreference prefPairedDev = (ListPreference) findPreference(key);
                        String pairedDev = prefs.getString(PREF_PAIRED_DEVICE, null);
                        // Null means no device has been chosen yet, because getString returns the
                        // given null default when the key is absent.
                        if (pairedDev == null) {
                            prefPairedDev.setSummary(getString(R.string.pref_no_paired_device));
                        } else {
                            // Value is "address,name"; show the name in the summary
                            prefPairedDev.setSummary(pairedDev.split(",")[1]);
                        }
                    }
                }
            };

       @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must run before getPreferenceScreen or findPreference are used, since the screen
        // and its preferences exist only once the XML is added.
        addPreferencesFromResource(R.xml.bluetooth_preferences);


        SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();
        prefs.registerOnSharedPreferenceChangeListener(listener);

        initialisePreferences();
    }

    @Override
    public void onStart() {
        super.onStart();
        // This runs in onStart rather than onCreate, so devices bonded while the screen was hidden
        // appear when it returns.
        populatePairedDevicesList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(listener);
    }

    private void initialisePreferences() {
        SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();
        // Update summaries with the preference values
        listener.onSharedPreferenceChanged(prefs, PREF_PAIRED_DEVICE);
    }

    /**
     * Builds two parallel lists, one of display names and one of stored values. A device named N
     * at address A gives entry N and value "A,N".
     */
    private void populatePairedDevicesList() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        ListPreference prefPairedDev = (ListPreference) findPreference(PREF_PAIRED_DEVICE);

        // With no adapter, or with Bluetooth off, the list is left as it was.
        if (bluetoothAdapter == null)
            return;

        if (bluetoothAdapter.isEnabled()) {
            ArrayList<String> pairedDeviceNames = new ArrayList<String>();
            ArrayList<String> pairedDeviceValues = new ArrayList<String>();
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            for (BluetoothDevice device : pairedDevices) {
                String deviceName = device.getName();
                 // Null names are skipped because the name is used both for prefix matching and
                 // inside the stored value.
                 if (deviceName != null && (deviceName.startsWith("DIGIBLU_") || deviceName.startsWith("DIGIDLEX_"))) {
                    pairedDeviceNames.add(deviceName);
                    pairedDeviceValues.add(device.getAddress() + "," + deviceName);
                }
            }
            // The entries are replaced only when at least one device matched; otherwise the list
            // keeps its earlier entries and enabled state.
            if (pairedDeviceNames.size() > 0) {
                prefPairedDev.setEnabled(true);
                prefPairedDev.setEntries(
                        pairedDeviceNames.toArray(new String[0]));
                prefPairedDev.setEntryValues(
                        pairedDeviceValues.toArray(new String[0]));
            }
        }
    }
}
