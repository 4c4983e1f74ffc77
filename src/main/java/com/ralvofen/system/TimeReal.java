package com.ralvofen.system;

import java.util.Date;

/**
 * A time as seconds since 1970-01-01 00:00 UTC.
 */
public class TimeReal {

	private final long seconds;

	public TimeReal(long seconds) {
		this.seconds = seconds;
	}

	public Date toDate() {
		// Multiplied as a long, so second counts up to 2^32 - 1 don't overflow.
		return new Date(seconds * 1000);
	}
}
