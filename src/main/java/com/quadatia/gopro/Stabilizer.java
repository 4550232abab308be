package com.quadatia.gopro;

/** Smooths the roll readings: a running average of the recent ones. */
public class Stabilizer {

	private static final int READINGS = 10;

	private final float[] _angles = new float[READINGS];
	private int _count;
	private int _next;

	/** Adds a roll reading and returns the average of the recent ones. */
	public synchronized float addAngle(float angle) {
		_angles[_next] = angle;
		_next = (_next + 1) % READINGS;
		if (_count < READINGS)
			_count++;
		float sum = 0;
		// Once ten readings are in, every slot is recent, so summing from slot 0 is right whatever
		// _next is.
		for (int i = 0; i < _count; i++)
			sum += _angles[i];
		return sum / _count;
	}

	public synchronized void reset() {
		_count = 0;
		_next = 0;
	}
}
