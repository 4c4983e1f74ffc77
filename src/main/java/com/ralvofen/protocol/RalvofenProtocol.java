package com.ralvofen.protocol;

/**
 * Commands to the adapter. Commands and replies share one frame:
 * 0x55, command or reply code, data length (UInt16), data, checksum.
 */
public final class RalvofenProtocol {

	private RalvofenProtocol() {
	}

	public static byte[] acknowledge() {
		return frame((byte) 0x01);
	}

	/**
	 * Selects the adapter's port, 'K' for the K-Line.
	 */
	public static byte[] configurePort(byte[] port) {
		return frame((byte) 0x02, port);
	}

	/**
	 * Leaves command mode: from then on the adapter passes K-Line frames through.
	 */
	public static byte[] exitCommandMode() {
		return frame((byte) 0x03);
	}

	/**
	 * Reads a block of the adapter's configuration: 1 the serial number, 3 the vehicle and last driver.
	 */
	public static byte[] configRead(byte block) {
		return frame((byte) 0x10, block);
	}

	public static byte[] firmwareVersion() {
		return frame((byte) 0x11);
	}

	public static byte[] currentStatus(byte type) {
		return frame((byte) 0x12, type);
	}

	/**
	 * Example: frame(0x10, 0x01) is 55 10 00 01 01 67; the checksum covers the header and the
	 * data.
	 */
	public static byte[] frame(byte code, byte... data) {
		byte[] packet = new byte[data.length + 5];
		packet[0] = 0x55;
		packet[1] = code;
		// The length is big-endian; data longer than 65535 bytes would have its length cut to the
		// low 16 bits.
		packet[2] = (byte) (data.length >> 8);
		packet[3] = (byte) data.length;
		System.arraycopy(data, 0, packet, 4, data.length);
		packet[packet.length - 1] = Packet.checksum(packet, packet.length - 1);
		return packet;
	}
}
