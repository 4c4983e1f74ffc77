package com.ralvofen.system;

/**
 * A failed exchange with the adapter or the vehicle unit.
 */
public class RalvofenException extends Exception {

	public static final int TIMEOUT_ERROR_CODE = 1;

	/** The bytes of the error reply, if any. */
	private final byte[] data;
	/**
	 * 0 for errors created without a code, TIMEOUT_ERROR_CODE for timeouts. data is null unless an
	 * error reply was passed.
	 */
	private final int code;

	public RalvofenException(String message) {
		this(message, null, 0);
	}

	public RalvofenException(String message, byte[] data) {
		this(message, data, 0);
	}

	public RalvofenException(String message, int code) {
		this(message, null, code);
	}

	private RalvofenException(String message, byte[] data, int code) {
		super(message);
		this.data = data;
		this.code = code;
	}
}
