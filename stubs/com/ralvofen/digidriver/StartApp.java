/*
 * Starts digiDriver under Robolectric, its host here, with the stand-in adapter of StandInSocket:
 *   mvn -q test -Dtest=StartApp -Ddevice=DIGIBLU_0001 -Ddata=stubs/digiblu.txt
 * It bonds the adapter, enables Bluetooth, stores it as the chosen adapter, launches MainActivity,
 * lets it poll for -Dseconds (15), prints each page's labels and values and the app's log, and
 * writes the screen to target/digidriver.png. An empty -Ddata= leaves the adapter out of range.
 * The tests start the app through it too.
 */
package com.ralvofen.digidriver;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralvofen.system.ByteArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInSocket.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String device = System.getProperty("device", "DIGIBLU_0001");
        String data = System.getProperty("data", device.startsWith("DIGIDLEX_") ? "stubs/digidlex.txt" : "stubs/digiblu.txt");
        ActivityController<MainActivity> app = launch(device, data.isEmpty() ? null : Paths.get(data));
        waitFor(() -> false, Long.getLong("seconds", 15) * 1000);

        MainActivity activity = app.get();
        System.out.println("\nTitle: " + activity.getTitle());
        for (Fragment page : activity.tabsPagerAdapter.fragments) {
            System.out.println("\n" + page.getClass().getSimpleName());
            if (page instanceof CurrentFragment)
                System.out.println("  Next-activity panel: " + page.getChildFragmentManager()
                        .findFragmentById(R.id.containerNextActivity).getClass().getSimpleName());
            List<TextView> texts = new ArrayList<>();
            collect(page.getView(), texts);
            for (int i = 1; i < texts.size(); i++)
                if (texts.get(i).getTag() != null)
                    System.out.println("  " + texts.get(i - 1).getText() + ": " + texts.get(i).getText());
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream png = new FileOutputStream("target/digidriver.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("\nScreen: target/digidriver.png");
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("\nLog (message 1: Bluetooth state 0 none, 1 connecting, 2 connected, 3 disconnecting;"
                + "\n 2: polling state 0 waiting, 1 ready, 2 prepare, 3 static data, 4 poll, 5 complete, 6 stopping;"
                + "\n 3: adapter kind; 4: connection lost):");
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.tag.startsWith("digiDriver") && !item.msg.matches("message [78] .*"))
                System.out.println("  " + item.msg + (item.throwable == null ? "" : ": " + item.throwable.getMessage()));
        app.pause().stop().destroy();
    }

    /** Bonds an adapter of this name, in range with its data file unless that is null, and enables Bluetooth. */
    static BluetoothDevice bond(String name, Path data) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        BluetoothDevice device = adapter.getRemoteDevice(String.format("00:00:00:00:00:%02X", bonded.size() + 1));
        shadowOf(device).setName(name);
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        shadowOf(adapter).setEnabled(true);
        if (data != null)
            StandInSocket.inRange.put(name, data);
        return device;
    }

    /** Bonds the adapter, stores it as the user's choice and starts the app. */
    static ActivityController<MainActivity> launch(String name, Path data) {
        BluetoothDevice device = bond(name, data);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(BluetoothSettingsFragment.PREF_PAIRED_DEVICE, device.getAddress() + "," + name).commit();
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> false, 100);
        return app;
    }

    /** Runs the main looper until done or the time is up; false if it is up. */
    static boolean waitFor(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean())
                return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** What the app shows for this identifier, on whichever page shows it ("" if none). */
    static String shown(MainActivity activity, byte[] identifier) {
        for (Fragment page : activity.tabsPagerAdapter.fragments) {
            View view = page.getView().findViewWithTag(ByteArray.toHexString(identifier, " "));
            if (view != null)
                return ((TextView) view).getText().toString();
        }
        return "";
    }

    private static void collect(View view, List<TextView> texts) {
        if (view instanceof TextView)
            texts.add((TextView) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
