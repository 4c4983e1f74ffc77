/*
 * Robolectric tests that the app survives bad exchanges: wrong, missing or broken replies, a reply
 * left pending, an adapter that can't be reached or is replaced, and a socket that can't be made.
 * fails launches on a data file edited with StandInTest.data, optionally writes an extra frame
 * into the socket, and waits for the expected error followed by "message 2 1". Order in the log is
 * checked with loggedAfter.
 */
package com.ralvofen.digidriver;

import static com.ralvofen.digidriver.StandInTest.data;
import static com.ralvofen.digidriver.StandInTest.text;
import static com.ralvofen.digidriver.StartApp.bond;
import static com.ralvofen.digidriver.StartApp.launch;
import static com.ralvofen.digidriver.StartApp.shown;
import static com.ralvofen.digidriver.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.preference.PreferenceManager;

import com.ralvofen.protocol.ReadDataIdentifier;
import com.ralvofen.protocol.VehicleUnitProtocol;
import com.ralvofen.system.RalvofenException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.Predicate;

/**
 * Failed connections, wrong replies and missing values, each ending as the service sets out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInSocket.class)
public class FaultsTest {

    /**
     * Source of the expected strings, so the tests follow the resources rather than fixed text.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** True once this log line came after the first log item that matches. */
    private static boolean loggedAfter(Predicate<ShadowLog.LogItem> first, String line) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // The matching item itself is part of the range searched, and an empty or unmatched log
        // gives false.
        for (int i = 0; i < logs.size(); i++)
            if (first.test(logs.get(i)))
                return logs.subList(i, logs.size()).stream().anyMatch(item -> item.msg.equals(line));
        return false;
    }

    private static boolean logged(String line) {
        // Any item starts the range, so the whole log is searched.
        return loggedAfter(item -> true, line);
    }

    /** Starts the app on a changed data file and waits for the error and the new start from READY. */
    private static void fails(String device, Path data, String error, Runnable meanwhile) {
        // Cleared first, so lines from an earlier case or test can't satisfy the wait.
        ShadowLog.clear();
        ActivityController<MainActivity> app = launch(device, data);
        meanwhile.run();
        // The error must be a logged RalvofenException with exactly this message, and "message 2
        // 1" must come at or after it.
        assertTrue(error, waitFor(() -> loggedAfter(item -> item.throwable instanceof RalvofenException
                && error.equals(item.throwable.getMessage()), "message 2 1"), 30000));
        // Each case closes its app, so the next one launches a fresh activity and service.
        app.pause().stop().destroy();
    }

    /** Writes a frame to the socket once the app asks for its static data. */
    private static Runnable inject(byte[] frame) {
        return () -> {
            // Waits for "message 2 3", so the frame is written only after that point of the
            // exchange.
            assertTrue(waitFor(() -> logged("message 2 3"), 10000));
            try {
                Thread.sleep(300);
                // The bytes go into the input of the newest StandInSocket, where the app reads
                // them as received data.
                StandInSocket.last.getInputStreamFeeder().write(frame);
                StandInSocket.last.getInputStreamFeeder().flush();
            } catch (IOException | InterruptedException e) {
                throw new AssertionError(e);
            }
        };
    }

    @Test
    public void wrongRepliesRaiseTheirErrorAndPollingStartsAgain() throws IOException {
        Runnable none = () -> { };
        // Each row holds an adapter, a data file with one request's reply replaced or removed, the
        // expected error text and what to do meanwhile. An AE reply puts the two bytes after it
        // into the text, or "00 00" when there are none; A5 isn't recognised; no reply times out.
        // The injected frame ends in 0x00, but Packet.checksum of 55 A0 00 00 is 0xF5. On DIGIBLU,
        // removing "10 81" (startDiagnostic's payload) times out, and removing "22 F9 15" gives
        // the negative response 7F 22 31.
        Object[][] cases = {
                {"DIGIDLEX_0001", data("digidlex.txt", "10 01 = AE"), context.getString(R.string.errCommandError, "00 00"), none},
                {"DIGIDLEX_0001", data("digidlex.txt", "10 01 = AE 12 34"), context.getString(R.string.errCommandError, "12 34"), none},
                {"DIGIDLEX_0001", data("digidlex.txt", "10 01 = A5"), context.getString(R.string.errCommandReplyNotRecognised), none},
                {"DIGIDLEX_0001", data("digidlex.txt", "10 01"), context.getString(R.string.errAcknowledgeTimeout), none},
                {"DIGIDLEX_0001", data("digidlex.txt", "10 01"), context.getString(R.string.errChecksumFailure),
                        inject(new byte[] {0x55, (byte) 0xA0, 0x00, 0x00, 0x00})},
                {"DIGIBLU_0001", data("digiblu.txt", "10 81"), context.getString(R.string.errTachographTimeout), none},
                {"DIGIBLU_0001", data("digiblu.txt", "22 F9 15"), context.getString(R.string.errTachographNegativeResponse, "7F 22 31"), none},
        };
        for (Object[] c : cases)
            fails((String) c[0], (Path) c[1], (String) c[2], (Runnable) c[3]);
    }

    @Test
    public void pendingRepliesAreAwaitedAndOptionalValuesLeftOut() throws IOException {
        // The manufacturer read first answers 7F 22 78 and its real reply is injected later;
        // DailyDrive's request is removed.
        ActivityController<MainActivity> app = launch("DIGIBLU_0001", data("digiblu.txt", "22 F9 01 = 7F 22 78", "22 F9 20"));
        inject(VehicleUnitProtocol.frame(VehicleUnitProtocol.ResponseHeader,
                StandInSocket.hex("62 F9 01 01 " + text("Stoneridge late", 35)))).run();
        assertTrue(waitFor(() -> !shown(app.get(), ReadDataIdentifier.ActivityMode).isEmpty(), 20000));
        assertEquals("Stoneridge late", shown(app.get(), ReadDataIdentifier.TachographManufacturer));
        // DailyDrive's missing reply leaves its view empty while WeeklyDrive still shows, and no
        // RalvofenException is logged.
        assertEquals("", shown(app.get(), ReadDataIdentifier.DailyDrive));
        assertEquals("1800", shown(app.get(), ReadDataIdentifier.WeeklyDrive));
        assertTrue(ShadowLog.getLogs().stream().noneMatch(item -> item.throwable instanceof RalvofenException));
        app.pause().stop().destroy();
    }

    @Test
    public void connectionsThatFailOrAreLost() {
        ActivityController<MainActivity> app = launch("DIGIBLU_0009", null); // bonded, not in range
        // A failed connect shows bluetooth_connection_failed and logs "message 1 0".
        assertTrue(waitFor(() -> context.getString(R.string.bluetooth_connection_failed).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(logged("message 1 0"));
        app.pause().stop().destroy();

        app = launch("DIGIDLEX_0001", Paths.get("stubs/digidlex.txt"));
        MainActivity activity = app.get();
        assertTrue(waitFor(() -> "DIGIDLEX_0001".equals(activity.getTitle()), 10000));
        // A second adapter is bonded and stored as the choice in the same "address,name" form.
        String other = bond("DIGIBLU_0002", Paths.get("stubs/digiblu.txt")).getAddress() + ",DIGIBLU_0002";
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(BluetoothSettingsFragment.PREF_PAIRED_DEVICE, other).commit();
        ShadowLog.clear();
        // Pausing and resuming reruns onResume, which sees a choice other than pairedDevice and
        // connects to it.
        app.pause().resume();
        long lost = System.currentTimeMillis();
        assertTrue(waitFor(() -> "DIGIBLU_0002".equals(activity.getTitle()), 10000));
        // The new title appears no sooner than 2 s after the switch.
        assertTrue(System.currentTimeMillis() - lost >= 2000);
        assertTrue(loggedAfter(item -> item.msg.equals("message 4 0"), "message 1 0"));
        app.pause().stop().destroy();
    }

    /** A platform on which the hidden insecure RFCOMM socket can't be made. */
    @Implements(BluetoothDevice.class)
    public static class NoInsecureSocket extends ShadowBluetoothDevice {
        /**
         * Throws for any port.
         */
        @Implementation
        protected BluetoothSocket createInsecureRfcommSocket(int port) throws IOException {
            throw new IOException("no insecure RFCOMM socket");
        }
    }

    @Test
    @Config(shadows = NoInsecureSocket.class)
    public void aSocketThatCannotBeMadeFailsTheConnection() {
        // Without a socket the connect fails with the same toast as an unreachable adapter.
        ActivityController<MainActivity> app = launch("DIGIBLU_0001", Paths.get("stubs/digiblu.txt"));
        assertTrue(waitFor(() -> context.getString(R.string.bluetooth_connection_failed).equals(ShadowToast.getTextOfLatestToast()), 10000));
        app.pause().stop().destroy();
        // This run passes only if closing mid-connect throws nothing.
        launch("DIGIBLU_0001", Paths.get("stubs/digiblu.txt")).pause().stop().destroy(); // closed while connecting
    }
}
