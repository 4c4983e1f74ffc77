/*
 * Robolectric tests that the values polled from each stub data file end up, converted, on their
 * pages: DIGIBLU adapters with several manufacturer texts and reply formats, and DIGIDLEX adapters
 * with two status reply types. Each test launches through polled, which waits until the activity
 * mode is shown, then reads views with StartApp.shown and compares text; an empty string means the
 * value was left out. Variants come from data, which copies a stub file with some request lines
 * replaced or removed.
 */
package com.ralvofen.digidriver;

import static com.ralvofen.digidriver.StartApp.launch;
import static com.ralvofen.digidriver.StartApp.shown;
import static com.ralvofen.digidriver.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvofen.protocol.ReadDataIdentifier;
import com.ralvofen.system.ByteArray;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The values of the stub data files on their pages, for each device kind and maker.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInSocket.class)
public class StandInTest {

    /** A 26-byte VDO counter: the 32-byte one of digiblu.txt without compensations, status 10. */
    static final String VDO_26 = "00 3C 00 00 00 2D 00 1E 00 00 01 0E 00 00 02 30 02 94 00 00 09 C4 0E 10 00 10";

    /**
     * Replaced when a test polls twice, so that test must close the first app itself.
     */
    private ActivityController<MainActivity> app;

    /**
     * A copy of a stub data file with these lines in place of those of the same request; a line
     * without " = " drops its request.
     */
    static Path data(String file, String... lines) throws IOException {
        List<String> data = new ArrayList<>(Files.readAllLines(Paths.get("stubs", file)));
        for (String line : lines) {
            // The request is the text before " =", so "22 F9 64" removes the line starting "22 F9
            // 64 =" and, having no " = ", adds nothing back.
            data.removeIf(l -> l.startsWith(line.split(" =")[0] + " ="));
            if (line.contains(" = "))
                data.add(line);
        }
        // A temp file, so the stub itself is never changed and each call gets its own copy.
        Path copy = Files.createTempFile(file, "");
        Files.write(copy, data);
        return copy;
    }

    /** Hex of ASCII text padded with spaces to length bytes. */
    static String text(String text, int length) {
        // %-Ns pads on the right but never cuts, so text("INTELLIC", 16) gives 8 letters and 8
        // spaces as 16 hex pairs, while a longer text gives more than length bytes.
        return ByteArray.toHexString(String.format("%-" + length + "s", text).getBytes(StandardCharsets.US_ASCII), " ");
    }

    /** Starts the app on this adapter and data and waits for the first poll's values. */
    private MainActivity polled(String device, Path data) {
        app = launch(device, data);
        // Waits up to 30 s for the activity mode to be shown.
        assertTrue(waitFor(() -> !shown(app.get(), ReadDataIdentifier.ActivityMode).isEmpty(), 30000));
        return app.get();
    }

    private static String date(String instant) {
        // Expected dates use the platform's date format for the app context, so they match
        // whatever locale the run uses.
        return android.text.format.DateFormat.getDateFormat(RuntimeEnvironment.getApplication()).format(Date.from(Instant.parse(instant)));
    }

    @After
    public void close() {
        // Closes the app of the last polled call.
        app.pause().stop().destroy();
    }

    @Test
    public void digiBluStoneridgeFormat1WithWorkValues() throws IOException {
        // The stub file unchanged.
        MainActivity activity = polled("DIGIBLU_0001", Paths.get("stubs/digiblu.txt"));
        assertEquals("DIGIBLU_0001", activity.getTitle());
        assertEquals("Stoneridge Electronics", shown(activity, ReadDataIdentifier.TachographManufacturer));
        assertEquals(date("2027-03-15T12:00:00Z"), shown(activity, ReadDataIdentifier.NextCalibrationDate));
        assertEquals("2400.1234567", shown(activity, ReadDataIdentifier.TachographPartNumber));
        assertEquals("AB12 CDE", shown(activity, ReadDataIdentifier.VehicleRegistration).trim());
        assertEquals("DB123456789012", shown(activity, ReadDataIdentifier.DriverIdentification));
        assertEquals("JOHN", shown(activity, ReadDataIdentifier.DriverName_Firstnames).trim());
        assertEquals("3600", shown(activity, ReadDataIdentifier.TwoWeekDrive));
        assertEquals("720", shown(activity, ReadDataIdentifier.MinimumDailyRest));
        assertEquals("1", shown(activity, ReadDataIdentifier.ReducedRestUsed));
        assertEquals("2100", shown(activity, ReadDataIdentifier.CumulativeWeeklyWork));
        assertEquals("30", shown(activity, ReadDataIdentifier.TimeLeftToExpiredCard));
    }

    @Test
    public void digiBluStoneridgeFormat0InHoursWithoutWorkValues() throws IOException {
        // Replies 0B and 2D to the minimum rests, 11 and 45, show as 660 and 2700, sixty times as
        // much; with format 00, ContinuousWork stays empty.
        MainActivity activity = polled("DIGIBLU_0001", data("digiblu.txt",
                "22 F9 60 = 62 F9 60 05", "22 F9 61 = 62 F9 61 00", "22 F9 33 = 62 F9 33 0B", "22 F9 34 = 62 F9 34 2D"));
        assertEquals("660", shown(activity, ReadDataIdentifier.MinimumDailyRest));
        assertEquals("2700", shown(activity, ReadDataIdentifier.MinimumWeeklyRest));
        assertEquals("2", shown(activity, ReadDataIdentifier.ReducedRestUsed));
        assertEquals("", shown(activity, ReadDataIdentifier.ContinuousWork));
    }

    @Test
    public void digiBluIntellic() throws IOException {
        // A 16-byte manufacturer text with no leading 01 byte, unlike the 35-byte ones that start
        // with 01.
        MainActivity activity = polled("DIGIBLU_0001", data("digiblu.txt", "22 F9 01 = 62 F9 01 " + text("INTELLIC", 16)));
        assertEquals("INTELLIC", shown(activity, ReadDataIdentifier.TachographManufacturer));
        assertEquals("10", shown(activity, ReadDataIdentifier.MaximumDailyDrive));
        assertEquals("2700", shown(activity, ReadDataIdentifier.MinimumWeeklyRest));
        assertEquals(date("2029-06-30T12:00:00Z"), shown(activity, ReadDataIdentifier.Driver1CardExpiryDate));
        assertEquals(date("2027-01-10T12:00:00Z"), shown(activity, ReadDataIdentifier.Driver1CardNextMandatoryDownloadDate));
        // With this manufacturer the card dates show while TimeLeftToExpiredCard stays empty.
        assertEquals("", shown(activity, ReadDataIdentifier.TimeLeftToExpiredCard));
        // Closed here because the next polled call replaces app.
        app.pause().stop().destroy();

        // The card expiry answered 7F 22 31: left out, and polling goes on
        activity = polled("DIGIBLU_0001", data("digiblu.txt", "22 F9 01 = 62 F9 01 " + text("INTELLIC", 16), "22 F9 64"));
        // Only the dropped card expiry is empty; the next download date still shows.
        assertEquals("", shown(activity, ReadDataIdentifier.Driver1CardExpiryDate));
        assertEquals(date("2027-01-10T12:00:00Z"), shown(activity, ReadDataIdentifier.Driver1CardNextMandatoryDownloadDate));
    }

    @Test
    public void digiBluContinentalWithCompensations() throws IOException {
        // A 35-byte text after a 01 byte; with this manufacturer the next-activity and
        // compensation values show.
        MainActivity activity = polled("DIGIBLU_0001", data("digiblu.txt", "22 F9 01 = 62 F9 01 01 " + text("Continental", 35)));
        assertEquals("60", shown(activity, ReadDataIdentifier.RemainingDrive));
        assertEquals("45", shown(activity, ReadDataIdentifier.DurationOfNextBreakRest));
        assertEquals("660", shown(activity, ReadDataIdentifier.MinimumDailyRest));
        assertEquals("60", shown(activity, ReadDataIdentifier.WeeklyRestCompensation1));
        // The second compensation is left out while the first and third show.
        assertEquals("", shown(activity, ReadDataIdentifier.WeeklyRestCompensation2));
        assertEquals("120", shown(activity, ReadDataIdentifier.WeeklyRestCompensation3));
        assertEquals("1", shown(activity, ReadDataIdentifier.ExtendedDriveUsed));
        assertEquals("2", shown(activity, ReadDataIdentifier.ReducedRestUsed));
    }

    @Test
    public void digiBluSiemensShortCounter() throws IOException {
        // The counter reply is swapped for the 26-byte VDO_26.
        MainActivity activity = polled("DIGIBLU_0001", data("digiblu.txt",
                "22 F9 01 = 62 F9 01 01 " + text("Siemens", 35), "22 F9 70 = 62 F9 70 " + VDO_26));
        assertEquals("3600", shown(activity, ReadDataIdentifier.MinimumWeeklyRest));
        assertEquals("", shown(activity, ReadDataIdentifier.WeeklyRestCompensation1));
        assertEquals("2", shown(activity, ReadDataIdentifier.ExtendedDriveUsed));
        assertEquals("9", shown(activity, ReadDataIdentifier.MaximumDailyDrive));
        assertEquals("1", shown(activity, ReadDataIdentifier.ReducedRestUsed));
    }

    @Test
    public void digiDlexStatusType1() throws IOException {
        // The title comes from message 9's device_name.
        MainActivity activity = polled("DIGIDLEX_0001", Paths.get("stubs/digidlex.txt"));
        assertEquals("DIGIDLEX_0001", activity.getTitle());
        assertEquals("DLX0001234", shown(activity, ReadDataIdentifier.SerialNumber));
        assertEquals("XY34 ZZZ", shown(activity, ReadDataIdentifier.VehicleRegistration).trim());
        // Only the start is compared, as the shown text carries more after the date.
        assertTrue(shown(activity, ReadDataIdentifier.LastAuthenticationDate).startsWith(date("2026-12-01T08:30:00Z")));
        assertEquals("MUELLER", shown(activity, ReadDataIdentifier.DriverName_Surname).trim());
        assertEquals("1.08 S", shown(activity, ReadDataIdentifier.FirmwareVersion));
        assertEquals("45", shown(activity, ReadDataIdentifier.CurrentRest));
        assertEquals("3200", shown(activity, ReadDataIdentifier.TwoWeekDrive));
        assertEquals("900", shown(activity, ReadDataIdentifier.RemainingBeforeDailyRest));
        assertEquals("2", shown(activity, ReadDataIdentifier.ExtendedDriveUsed));
    }

    @Test
    public void digiDlexStatusType3WithVDOCounter() throws IOException {
        // The "12 11" reply becomes A0 11 03, 18 zero bytes, 14 status bytes and VDO_26, 61 bytes
        // in all.
        MainActivity activity = polled("DIGIDLEX_0001", data("digidlex.txt", "12 11 = A0 11 03" + " 00".repeat(18)
                + " 00 00 2D 00 00 00 00 F0 06 40 0C 80 00 2D " + VDO_26));
        assertEquals("30", shown(activity, ReadDataIdentifier.RemainingBreakRest));
        assertEquals("270", shown(activity, ReadDataIdentifier.DurationOfNextDrive));
        assertEquals("560", shown(activity, ReadDataIdentifier.RemainingBeforeDailyRest));
        assertEquals("9", shown(activity, ReadDataIdentifier.MaximumDailyDrive));
        // CurrentRest, shown for status type 1, is empty for type 3.
        assertEquals("", shown(activity, ReadDataIdentifier.CurrentRest));
    }
}
