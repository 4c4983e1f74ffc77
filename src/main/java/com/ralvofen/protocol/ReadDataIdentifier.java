/*
 * Two-byte identifiers of the vehicle unit's data, all starting with 0xF9, the high digit of the
 * second byte marking the group. Each serves twice: VehicleUnitProtocol.readDataByIdentifier puts
 * its two bytes after service 0x22 in a request, and ByteArray.toHexString(id, " ") turns it into
 * the Bundle key that MainActivity matches against view tags, so ActivityMode becomes "F9 15".
 */
package com.ralvofen.protocol;

/**
 * Identifiers read with ReadDataByIdentifier; their hex form ("F9 01") is the key of the value
 * in the data Bundle. Those that no request names are keys only.
 */
public final class ReadDataIdentifier {

	// Vehicle unit and adapter
	public static final byte[] TachographManufacturer = {(byte) 0xF9, 0x01};
	public static final byte[] NextCalibrationDate = {(byte) 0xF9, 0x02};
	public static final byte[] TachographPartNumber = {(byte) 0xF9, 0x03};
	public static final byte[] TachographSoftwareNumber = {(byte) 0xF9, 0x04};
	public static final byte[] VehicleRegistration = {(byte) 0xF9, 0x05};
	public static final byte[] SerialNumber = {(byte) 0xF9, 0x06};
	public static final byte[] FirmwareVersion = {(byte) 0xF9, 0x07};
	public static final byte[] LastAuthenticationDate = {(byte) 0xF9, 0x08};

	// Driver and activity
	public static final byte[] CardState = {(byte) 0xF9, 0x10};
	public static final byte[] DriverIdentification = {(byte) 0xF9, 0x11};
	public static final byte[] DriverName = {(byte) 0xF9, 0x12};
	/**
	 * The surname and the first names are keys of their own, besides the whole name.
	 */
	public static final byte[] DriverName_Surname = {(byte) 0xF9, 0x13};
	public static final byte[] DriverName_Firstnames = {(byte) 0xF9, 0x14};
	/**
	 * MainActivity reads it with getInt, so it has to arrive as an int; in the tests 0 selects the
	 * rest panel, 2 and 3 the drive-work one and 1 the unknown one. A missing reply to its request
	 * raises an error, unlike a missing DailyDrive.
	 */
	public static final byte[] ActivityMode = {(byte) 0xF9, 0x15};
	public static final byte[] Duration = {(byte) 0xF9, 0x16};
	public static final byte[] TimeRelatedStates = {(byte) 0xF9, 0x17};
	public static final byte[] ContinuousDrive = {(byte) 0xF9, 0x18};
	public static final byte[] CumulativeBreak = {(byte) 0xF9, 0x19};

	// Drive totals
	public static final byte[] DailyDrive = {(byte) 0xF9, 0x20};
	public static final byte[] WeeklyDrive = {(byte) 0xF9, 0x21};
	public static final byte[] TwoWeekDrive = {(byte) 0xF9, 0x22};
	public static final byte[] MaximumDailyDrive = {(byte) 0xF9, 0x23};
	public static final byte[] ExtendedDriveUsed = {(byte) 0xF9, 0x24};

	// Rest totals
	public static final byte[] CurrentRest = {(byte) 0xF9, 0x30};
	public static final byte[] RemainingBeforeDailyRest = {(byte) 0xF9, 0x31};
	public static final byte[] RemainingBeforeWeeklyRest = {(byte) 0xF9, 0x32};
	public static final byte[] MinimumDailyRest = {(byte) 0xF9, 0x33};
	public static final byte[] MinimumWeeklyRest = {(byte) 0xF9, 0x34};
	public static final byte[] ReducedRestUsed = {(byte) 0xF9, 0x35};
	public static final byte[] SREFormatReducedRestUsed = {(byte) 0xF9, 0x36};
	/**
	 * The three compensations are separate keys, so one can be empty while the others show.
	 */
	public static final byte[] WeeklyRestCompensation1 = {(byte) 0xF9, 0x37};
	public static final byte[] WeeklyRestCompensation2 = {(byte) 0xF9, 0x38};
	public static final byte[] WeeklyRestCompensation3 = {(byte) 0xF9, 0x39};

	// Next activity
	public static final byte[] RemainingDrive = {(byte) 0xF9, 0x40};
	public static final byte[] DurationOfNextBreakRest = {(byte) 0xF9, 0x41};
	public static final byte[] RemainingBreakRest = {(byte) 0xF9, 0x42};
	public static final byte[] DurationOfNextDrive = {(byte) 0xF9, 0x43};

	// Work totals
	public static final byte[] ContinuousWork = {(byte) 0xF9, 0x50};
	public static final byte[] ContinuousBreak = {(byte) 0xF9, 0x51};
	public static final byte[] CumulativeDailyWork = {(byte) 0xF9, 0x52};
	public static final byte[] CumulativeWeeklyWork = {(byte) 0xF9, 0x53};
	public static final byte[] CumulativeWTDBreak = {(byte) 0xF9, 0x54};

	// Driver data service and card
	public static final byte[] DDSEnabled = {(byte) 0xF9, 0x60};
	public static final byte[] DDSFormat = {(byte) 0xF9, 0x61};
	public static final byte[] TimeLeftToExpiredCard = {(byte) 0xF9, 0x62};
	public static final byte[] TimeLeftToDownloadCard = {(byte) 0xF9, 0x63};
	public static final byte[] Driver1CardExpiryDate = {(byte) 0xF9, 0x64};
	public static final byte[] Driver1CardNextMandatoryDownloadDate = {(byte) 0xF9, 0x65};
	/**
	 * Its reply comes in more than one length; the tests feed a 26-byte form as well as the stub
	 * file's.
	 */
	public static final byte[] VDOCounterValues = {(byte) 0xF9, 0x70};

	/**
	 * Holds constants only, so it can't be built.
	 */
	private ReadDataIdentifier() {
	}
}
