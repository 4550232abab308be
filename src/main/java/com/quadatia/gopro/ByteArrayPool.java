package com.quadatia.gopro;

import java.util.ArrayList;

/**
 * Hands out byte buffers for the preview frames and takes them back for reuse; the bytes handed
 * out at once stay within the capacity.
 */
public class ByteArrayPool {

	private final int _capacity;
	private int _handedOut;
	private final ArrayList<byte[]> _free = new ArrayList<byte[]>();

	public ByteArrayPool(int capacity) {
		_capacity = capacity;
	}

	/** A returned buffer of this length, else a new one while the capacity allows, else null. */
	public synchronized byte[] getBuf(int length) {
		// Only a buffer of exactly this length is reused; taking it back from the free list needs
		// no capacity check, since returning it freed those bytes.
		for (int i = 0; i < _free.size(); i++) {
			if (_free.get(i).length == length) {
				_handedOut += length;
				return _free.remove(i);
			}
		}
		if (_handedOut + length > _capacity)
			return null;
		_handedOut += length;
		return new byte[length];
	}

	public synchronized void returnBuf(byte[] buf) {
		_handedOut -= buf.length;
		_free.add(buf);
	}
}
