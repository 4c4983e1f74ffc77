package com.ralvofen.protocol;

/**
 * KWP2000 requests to the vehicle unit over the K-Line: header, payload length, payload, checksum.
 */
public final class VehicleUnitProtocol {

	/**
	 * Format byte (length in its own byte), target (the tester) and source (the vehicle unit).
	 */
	public static final byte[] ResponseHeader = {(byte) 0x80, (byte) 0xF0, (byte) 0xEE};
	/**
	 * The same bytes as ResponseHeader with target and source swapped: to EE, from F0.
	 */
	private static final byte[] RequestHeader = {(byte) 0x80, (byte) 0xEE, (byte) 0xF0};

	private VehicleUnitProtocol() {
	}

	public static byte[] startCommunications() {
		return frame(RequestHeader, (byte) 0x81);
	}

	public static byte[] startDiagnostic() {
		return frame(RequestHeader, (byte) 0x10, (byte) 0x81);
	}

	public static byte[] readDataByIdentifier(byte[] identifier) {
		// Only the first two bytes are sent; every ReadDataIdentifier constant is two bytes long.
		return frame(RequestHeader, (byte) 0x22, identifier[0], identifier[1]);
	}

	public static byte[] frame(byte[] header, byte... payload) {
		byte[] packet = new byte[header.length + payload.length + 2];
		System.arraycopy(header, 0, packet, 0, header.length);
		// One length byte, so a payload can hold at most 255 bytes. Example: identifier F9 15
		// gives 80 EE F0 03 22 F9 15 91.
		packet[header.length] = (byte) payload.length;
		System.arraycopy(payload, 0, packet, header.length + 1, payload.length);
		packet[packet.length - 1] = Packet.checksum(packet, packet.length - 1);
		return packet;
	}
}
