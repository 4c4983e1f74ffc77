/*
 * Checks the adapter and K-Line frame bytes against checksums worked out by hand.
 */
package com.ralvofen.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProtocolTest {

	@Test
	public void adapterReplyChecksumIsTheSumOfTheBytesBefore() {
		// 55+A0+00+01+07 sums to FD, so a last byte of FD passes and FC fails.
		assertTrue(Packet.CheckChecksum(new byte[] {0x55, (byte) 0xA0, 0x00, 0x01, 0x07, (byte) 0xFD}));
		assertFalse(Packet.CheckChecksum(new byte[] {0x55, (byte) 0xA0, 0x00, 0x01, 0x07, (byte) 0xFC}));
		// 55+10+00+01+03 gives the checksum 69.
		assertArrayEquals(new byte[] {0x55, 0x10, 0x00, 0x01, 0x03, 0x69}, RalvofenProtocol.configRead((byte) 0x03));
	}

	@Test
	public void kLineFramesCarryLengthAndChecksum() {
		// Length 03 counts the payload 22 F9 01, and the bytes before the checksum sum to 0x37D,
		// whose low byte is 7D.
		assertArrayEquals(new byte[] {(byte) 0x80, (byte) 0xEE, (byte) 0xF0, 0x03, 0x22, (byte) 0xF9, 0x01, 0x7D},
				VehicleUnitProtocol.readDataByIdentifier(ReadDataIdentifier.TachographManufacturer));
		assertArrayEquals(new byte[] {(byte) 0x80, (byte) 0xEE, (byte) 0xF0, 0x01, (byte) 0x81, (byte) 0xE0},
				VehicleUnitProtocol.startCommunications());
	}
}
