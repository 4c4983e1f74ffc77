/*
 * Pins the byte-decoding helpers to worked inputs: unsigned big-endian numbers, code-page and
 * padded strings, two date layouts and hex text.
 */
package com.ralvofen.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.time.Instant;

public class ByteArrayTest {

	/**
	 * Narrows each int so that values above 0x7F can be written plainly.
	 */
	private static byte[] bytes(int... values) {
		byte[] data = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			data[i] = (byte) values[i];
		return data;
	}

	@Test
	public void numbersAreUnsignedBigEndian() {
		byte[] data = bytes(0xFF, 0x12, 0x34, 0x56, 0xFF);
		assertEquals(255, ByteArray.toUInt8(data, 0));
		assertEquals(0x1234, ByteArray.toUInt16(data, 1));
		assertEquals(0x123456, ByteArray.toUInt32(data, 1, 3));
		// With a leading FF the value stays positive, so the four-byte result needs a long.
		assertEquals(0xFF123456L, ByteArray.toUInt32(data, 0, 4));
		assertArrayEquals(bytes(0x34, 0x56), ByteArray.subbyte(data, 2, 2));
	}

	@Test
	public void stringsFollowTheirCodePageAndIA5DropsPadding() {
		// The range's first byte picks the code page and counts in the length: page 1 reads 0xFC
		// as ü, page 2 reads 0xB1 as ą.
		assertEquals("Müller ", ByteArray.toString(bytes(0, 1, 'M', 0xFC, 'l', 'l', 'e', 'r', ' '), 1, 8));
		assertEquals("ąb", ByteArray.toString(bytes(2, 0xB1, 'b'), 0, 3));
		assertEquals("DB12", ByteArray.toIA5String(bytes('D', 'B', '1', '2', ' ', 0, 0), 0, 7));
		// Only spaces and zeros leave the empty string.
		assertEquals("", ByteArray.toIA5String(bytes(' ', ' ', 0), 0, 3));
	}

	@Test
	public void datesReadFMSAndTimeRealLayouts() {
		// 10 s, 30 min, 12 h, March, day 57 (the 15th), 2027
		assertEquals(Instant.parse("2027-03-15T12:30:10Z"), ByteArray.toFMSDate(bytes(0, 40, 30, 12, 3, 57, 42), 1).toInstant());
		// days 1 to 4 are the 1st
		assertEquals(Instant.parse("1985-01-01T00:00:00Z"), ByteArray.toFMSDate(bytes(0, 0, 0, 1, 4, 0), 0).toInstant());
		// The four bytes from offset 1, 0x6B0E8588, are 1796113800 seconds since 1970.
		assertEquals(Instant.parse("2026-12-01T08:30:00Z"), ByteArray.toTimeReal(bytes(0, 0x6B, 0x0E, 0x85, 0x88), 1).toDate().toInstant());
	}

	@Test
	public void hexIsUpperCaseWithSeparator() {
		assertEquals("F9 0B", ByteArray.toHexString(bytes(0xF9, 0x0B), " "));
		// Offset 1 and length 2 skip the leading 7F.
		assertEquals("22 31", ByteArray.toHexString(bytes(0x7F, 0x22, 0x31), 1, 2, " "));
	}
}
