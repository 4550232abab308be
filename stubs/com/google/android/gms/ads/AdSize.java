/*
 * Stand-in for the ads SDK's AdSize (an ad service is not rebuilt): the banner's size in dp.
 */
package com.google.android.gms.ads;

public class AdSize {

	public static final AdSize BANNER = new AdSize(320, 50);

	final int _width;
	final int _height;

	private AdSize(int width, int height) {
		_width = width;
		_height = height;
	}
}
