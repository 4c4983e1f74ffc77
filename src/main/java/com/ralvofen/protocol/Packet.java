package com.ralvofen.protocol;

/**
 * Checksums of adapter and K-Line frames: the sum of the bytes before the checksum, modulo 256.
 */
public final class Packet {

	private Packet() {
	}

	public static byte checksum(byte[] packet, int length) {
		int sum = 0;
		for (int i = 0; i < length; i++)
			sum += packet[i];
		// The cast keeps the low 8 bits, which is the sum modulo 256 even with signed bytes: 55 A0
		// 00 00 sums to F5.
		return (byte) sum;
	}

	/**
	 * True when the last byte of the packet is the checksum of the bytes before it.
	 */
	public static boolean CheckChecksum(byte[] packet) {
		// An empty packet yields false instead of an index error.
		return packet.length > 0 && checksum(packet, packet.length - 1) == packet[packet.length - 1];
	}
}
