/*
 * Robolectric tests of MainActivity: the pages and panels it opens with, the menu path into the
 * settings and the stored adapter choice, how handler messages land on tagged views and pick the
 * next-activity panel, and the connection threads ending when the activity closes. send drives the
 * handler directly with hand-built Bundles, while the last test connects and polls through
 * StartApp.launch. waitFor with a condition that never holds serves as a pause of that many
 * milliseconds.
 */
package com.ralvofen.digidriver;

import static com.ralvofen.digidriver.StartApp.bond;
import static com.ralvofen.digidriver.StartApp.launch;
import static com.ralvofen.digidriver.StartApp.shown;
import static com.ralvofen.digidriver.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import com.ralvofen.protocol.ReadDataIdentifier;
import com.ralvofen.system.ByteArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Runs with StandInSocket installed as a shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInSocket.class)
public class AppTest {

    /**
     * Class of the fragment now in the current page's next-activity container, the one
     * displayNextActivity swaps.
     */
    private static Class<?> panel(MainActivity activity) {
        return activity.tabsPagerAdapter.fragments[TabsPagerAdapter.CURRENT_FRAGMENT].getChildFragmentManager()
                .findFragmentById(R.id.containerNextActivity).getClass();
    }

    /**
     * Posts one message through the activity's own handler, so it takes the same path as the
     * service's messages; arguments come as identifier, value pairs, and each identifier's key is
     * its hex form, as the handler expects.
     */
    private static void send(MainActivity activity, int what, Object... keysAndValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = ByteArray.toHexString((byte[]) keysAndValues[i], " ");
            // Integers go in with putInt because the handler reads the mode with getInt, which
            // returns its default for a value of another type.
            if (keysAndValues[i + 1] instanceof Integer)
                data.putInt(key, (Integer) keysAndValues[i + 1]);
            else
                data.putString(key, (String) keysAndValues[i + 1]);
        }
        Message msg = activity.handler.obtainMessage(what);
        msg.setData(data);
        msg.sendToTarget();
        // Gives the main looper time to handle the message before the caller asserts.
        waitFor(() -> false, 50);
    }

    @Test
    public void opensOnCurrentWithItsPanels() {
        // setup() runs create, start and resume, so the service is started and onResume has
        // already run.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> false, 100);
        MainActivity activity = app.get();

        assertEquals(Arrays.asList(CurrentFragment.class, DriveTotalsFragment.class, RestTotalsFragment.class,
                        WorkTotalsFragment.class, InfoFragment.class),
                Arrays.stream(activity.tabsPagerAdapter.fragments).map(Object::getClass).collect(Collectors.toList()));
        // Before any mode arrives the panel is AfterUnknownFragment.
        assertEquals(AfterUnknownFragment.class, panel(activity));
        Fragment current = activity.tabsPagerAdapter.fragments[TabsPagerAdapter.CURRENT_FRAGMENT];
        assertTrue(current.getChildFragmentManager().findFragmentById(R.id.containerTimeRelatedState) instanceof TimeRelatedStateFragment);
        assertTrue(current.getView().isShown());
        // Closing runs onDestroy, which stops the service.
        app.pause().stop().destroy();
    }

    @Test
    public void settingsListTheAdaptersAndStoreTheChoice() {
        // The headset is bonded too but must stay out of the list.
        bond("DIGIBLU_0001", null);
        bond("Headset", null);
        bond("DIGIDLEX_0002", null);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The only menu item; onOptionsItemSelected starts SettingsActivity for any item, and that
        // intent is used to build the settings activity.
        shadowOf(main.get()).clickMenuItem(0);
        ActivityController<SettingsActivity> settings =
                Robolectric.buildActivity(SettingsActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        waitFor(() -> false, 50);
        BluetoothSettingsFragment fragment = (BluetoothSettingsFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
        ListPreference list = (ListPreference) fragment.findPreference(BluetoothSettingsFragment.PREF_PAIRED_DEVICE);

        // Bluetooth off: the list as the XML defines it, and the placeholder
        assertFalse(list.isEnabled());
        assertNull(list.getEntries());
        assertEquals(settings.get().getString(R.string.pref_no_paired_device), list.getSummary());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Stopping and restarting the settings makes the fragment fill the list again now that
        // Bluetooth is on.
        settings.stop().restart().start();
        assertTrue(list.isEnabled());
        assertEquals(Set.of("DIGIBLU_0001", "DIGIDLEX_0002"), Set.of(list.getEntries()));

        // The index is looked up because the test doesn't fix the order of the entries.
        int chosen = Arrays.asList(list.getEntries()).indexOf("DIGIDLEX_0002");
        list.setValue(list.getEntryValues()[chosen].toString());
        assertEquals("DIGIDLEX_0002", list.getSummary());
        String stored = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString(BluetoothSettingsFragment.PREF_PAIRED_DEVICE, null);
        // The stored form is "address,name", the one MainActivity.onResume splits at the comma.
        assertEquals("00:00:00:00:00:03,DIGIDLEX_0002", stored);
        settings.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    @Test
    public void messagesPutValuesOnTheirPagesAndPanelFollowsMode() {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> false, 100);
        MainActivity activity = app.get();

        // Code 5 writes values only.
        send(activity, 5, ReadDataIdentifier.TachographManufacturer, "Stoneridge");
        assertEquals("Stoneridge", shown(activity, ReadDataIdentifier.TachographManufacturer));

        // Code 6 with mode 0 swaps in the rest panel and still writes every value, the mode itself
        // included, shown as "0".
        send(activity, 6, ReadDataIdentifier.ActivityMode, 0, ReadDataIdentifier.CurrentRest, 45, ReadDataIdentifier.DailyDrive, 300);
        assertEquals(AfterRestFragment.class, panel(activity));
        assertEquals("45", shown(activity, ReadDataIdentifier.CurrentRest));
        assertEquals("300", shown(activity, ReadDataIdentifier.DailyDrive));
        assertEquals("0", shown(activity, ReadDataIdentifier.ActivityMode));

        send(activity, 6, ReadDataIdentifier.ActivityMode, 2, ReadDataIdentifier.RemainingDrive, 60);
        assertEquals(AfterDriveWorkFragment.class, panel(activity));
        assertEquals("60", shown(activity, ReadDataIdentifier.RemainingDrive));
        // Modes 2 and 3 keep the same panel; 1 goes back to the unknown one.
        send(activity, 6, ReadDataIdentifier.ActivityMode, 3);
        assertEquals(AfterDriveWorkFragment.class, panel(activity));
        send(activity, 6, ReadDataIdentifier.ActivityMode, 1);
        assertEquals(AfterUnknownFragment.class, panel(activity));
        app.pause().stop().destroy();
    }

    @Test
    public void closingStopsPollingAndTheConnection() {
        ActivityController<MainActivity> app = launch("DIGIDLEX_0001", Paths.get("stubs/digidlex.txt"));
        // Waits up to 20 s for the firmware version to be shown.
        assertTrue(waitFor(() -> !shown(app.get(), ReadDataIdentifier.FirmwareVersion).isEmpty(), 20000));
        // The three threads are found by name while they are still running.
        Set<Thread> running = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> Set.of("Bluetooth Service PollThread", "ConnectedThread", "Stand-in adapter").contains(t.getName()))
                .collect(Collectors.toSet());
        assertEquals(3, running.size());

        app.pause().stop().destroy();
        // Each must have ended within 5 s of onDestroy stopping the service.
        assertTrue(waitFor(() -> running.stream().noneMatch(Thread::isAlive), 5000));
    }
}
