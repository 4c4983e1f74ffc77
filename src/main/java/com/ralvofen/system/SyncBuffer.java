package com.ralvofen.system;

import java.util.ArrayDeque;

/**
 * Byte queue filled by one thread and read by another.
 */
public class SyncBuffer {

	private final ArrayDeque<Byte> bytes = new ArrayDeque<>();

	/**
	 * Bytes are boxed one at a time. The lock keeps a reader from seeing a partly appended block.
	 */
	public synchronized void appendBytes(byte[] data, int length) {
		for (int i = 0; i < length; i++)
			bytes.add(data[i]);
	}

	public synchronized void clear() {
		bytes.clear();
	}

	public synchronized int getLength() {
		return bytes.size();
	}

	/**
	 * Removes and returns the oldest byte.
	 */
	public synchronized byte getByte() {
		// Throws NoSuchElementException when empty, so readers check getLength first.
		return bytes.remove();
	}
}
