/*
 * Hosts the paged screens and turns the messages a BluetoothService posts to its main-thread
 * handler into text on them. onCreate builds the pager, keeping every page attached, and creates
 * and starts the service before onResume can ask it to connect. onResume connects to the adapter
 * stored in the settings whenever it differs from the last one connected, so a choice made in
 * SettingsActivity takes effect on return. The handler writes each Bundle value into the view, on
 * any page, tagged with that value's key, and onDestroy stops the service.
 */
package com.ralvofen.digidriver;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.ralvofen.protocol.ReadDataIdentifier;
import com.ralvofen.system.ByteArray;

/**
 * Shows the five pages and connects the Bluetooth service to the chosen adapter.
 */
public class MainActivity extends FragmentActivity {

    /**
     * Tag of the handler's log lines; the tests follow the service through its "message <what>
     * <arg1>" lines.
     */
    private final static String TAG = "digiDriver";

    TabsPagerAdapter tabsPagerAdapter;
    BluetoothService bluetoothService;
    /**
     * Null until the first connect, so the first resume with a stored choice always connects.
     */
    private String pairedDevice; // "address,name" of the adapter connected to

    /**
     * Receives the service's messages on the main thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            switch (msg.what) {
                case 6: // Dynamic data: swap the next-activity panel first so that its views get filled too
                    CurrentFragment current = (CurrentFragment) tabsPagerAdapter.fragments[TabsPagerAdapter.CURRENT_FRAGMENT];
                    // The mode's key is the hex form of ActivityMode, "F9 15"; a Bundle without it
                    // passes -1.
                    current.displayNextActivity(data.getInt(ByteArray.toHexString(ReadDataIdentifier.ActivityMode, " "), -1));
                // No break above, so case 6 runs this loop as well.
                case 5: // Each value goes to the view tagged with its key
                    for (String key : data.keySet()) {
                        for (Fragment page : tabsPagerAdapter.fragments) {
                            // A page that isn't created yet or has no view is skipped, and a key
                            // with no tagged view is dropped.
                            View view = page == null || page.getView() == null ? null : page.getView().findViewWithTag(key);
                            // Tagged views must be TextViews; String.valueOf shows an int 45 as
                            // "45".
                            if (view != null)
                                ((TextView) view).setText(String.valueOf(data.get(key)));
                        }
                    }
                    break;
                case 9:
                    setTitle(data.getString("device_name"));
                    break;
                case 10:
                    // arg1 is taken as a string resource id.
                    Toast.makeText(MainActivity.this, msg.arg1, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    // For example, what 2 with arg1 1 logs "message 2 1".
                    Log.d(TAG, "message " + msg.what + " " + msg.arg1);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        tabsPagerAdapter = new TabsPagerAdapter(getSupportFragmentManager());
        ViewPager pager = findViewById(R.id.pager);
        // Keeps all other pages alive, so their views stay findable by tag when a message is for a
        // page not on screen.
        pager.setOffscreenPageLimit(tabsPagerAdapter.getCount() - 1);
        pager.setAdapter(tabsPagerAdapter);

        bluetoothService = new BluetoothService(this, handler);
        bluetoothService.start();
    }

    /**
     * Connects when the app starts and when the adapter chosen in the settings changed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        String device = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(BluetoothSettingsFragment.PREF_PAIRED_DEVICE, null);
        if (device != null && !device.equals(pairedDevice)) {
            pairedDevice = device;
            // The address comes before the comma and the adapter name after it, as the settings
            // store them.
            String[] addressAndName = device.split(",");
            bluetoothService.connect(addressAndName[0], addressAndName[1]);
        }
    }

    @Override
    protected void onDestroy() {
        bluetoothService.stop();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        startActivity(new Intent(this, SettingsActivity.class));
        return true;
    }
}
