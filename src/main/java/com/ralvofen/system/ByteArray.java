package com.ralvofen.system;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Conversions of the tachograph's big-endian data.
 */
public final class ByteArray {

	private ByteArray() {
	}

	public static int toUInt8(byte[] data, int offset) {
		return data[offset] & 0xFF;
	}

	public static int toUInt16(byte[] data, int offset) {
		// Two bytes give at most 65535, so the cast to int never loses bits.
		return (int) toUInt32(data, offset, 2);
	}

	/**
	 * Reads length bytes (at most 4) as one unsigned number.
	 */
	public static long toUInt32(byte[] data, int offset, int length) {
		long value = 0;
		for (int i = 0; i < length; i++)
			value = (value << 8) | (data[offset + i] & 0xFF);
		return value;
	}

	/**
	 * Reads a code-paged string: the first byte is the ISO 8859 part number, the rest the text.
	 */
	public static String toString(byte[] data, int offset, int length) {
		Charset charset;
		try {
			// Part byte 1 gives "ISO-8859-1". A part number with no known charset, such as 0,
			// throws an IllegalArgumentException subtype and falls back to Latin-1.
			charset = Charset.forName("ISO-8859-" + toUInt8(data, offset));
		} catch (IllegalArgumentException e) {
			charset = StandardCharsets.ISO_8859_1;
		}
		// length includes the code-page byte, so the text is length - 1 bytes.
		return new String(data, offset + 1, length - 1, charset);
	}

	/**
	 * Reads an ASCII string without its padding.
	 */
	public static String toIA5String(byte[] data, int offset, int length) {
		// trim drops spaces and control characters, NUL included, at both ends.
		return new String(data, offset, length, StandardCharsets.US_ASCII).trim();
	}

	public static String toHexString(byte[] data, String separator) {
		return toHexString(data, 0, data.length, separator);
	}

	public static String toHexString(byte[] data, int offset, int length, String separator) {
		StringBuilder hex = new StringBuilder();
		for (int i = offset; i < offset + length; i++) {
			// The separator goes only between bytes: F9 15 with " " gives "F9 15".
			if (i > offset)
				hex.append(separator);
			// Formatter treats a negative Byte as unsigned, so 0xF9 prints as "F9", not
			// "FFFFFFF9".
			hex.append(String.format("%02X", data[i]));
		}
		return hex.toString();
	}

	public static byte[] subbyte(byte[] data, int offset, int length) {
		return Arrays.copyOfRange(data, offset, offset + length);
	}

	/**
	 * Reads an FMS Time/Date (UTC): seconds (0.25 s a bit), minutes, hours, month,
	 * day (0.25 day a bit, 1 to 4 is the 1st) and year (offset 1985).
	 */
	public static Date toFMSDate(byte[] data, int offset) {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Without clear, the milliseconds of the current time would remain in the result.
		calendar.clear();
		// Calendar months start at 0. Day byte 60 gives (60 + 3) / 4 = 15. Quarter seconds are cut
		// off by the / 4.
		calendar.set(toUInt8(data, offset + 5) + 1985, toUInt8(data, offset + 3) - 1, (toUInt8(data, offset + 4) + 3) / 4,
				toUInt8(data, offset + 2), toUInt8(data, offset + 1), toUInt8(data, offset) / 4);
		return calendar.getTime();
	}

	/**
	 * Reads a TimeReal: 4 bytes, seconds since 1970-01-01 UTC.
	 */
	public static TimeReal toTimeReal(byte[] data, int offset) {
		// Read into a long so values of 2^31 and above stay positive.
		return new TimeReal(toUInt32(data, offset, 4));
	}
}
