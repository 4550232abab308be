package com.quadatia.gopro;

/**
 * Moves a position a tenth of the way toward each offset it is given, so a quick shake is
 * cancelled while a slow pan drifts back to the centre.
 */
public class PictureMover {

	private float _x;
	private float _y;

	public void setCurrentOffset(float x, float y) {
		// From 0 toward 100 this gives 10, then 19, then 27.1; each call closes a tenth of the gap
		// that is left.
		_x += (x - _x) / 10;
		_y += (y - _y) / 10;
	}

	public float getX() {
		return _x;
	}

	public float getY() {
		return _y;
	}
}
