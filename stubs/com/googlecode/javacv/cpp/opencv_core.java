/*
 * Replacement for the old com.googlecode.javacv.cpp.opencv_core, which no reachable registry
 * serves: only IplImage and IPL_DEPTH_8U, an image of bytes whose pixels the recorder encodes.
 */
package com.googlecode.javacv.cpp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class opencv_core {

	public static final int IPL_DEPTH_8U = 8;

	public static class IplImage {
		public final int width;
		public final int height;
		public final int depth;
		public final int nChannels;
		public final int widthStep;
		private final ByteBuffer _buffer;

		private IplImage(int width, int height, int depth, int channels) {
			this.width = width;
			this.height = height;
			this.depth = depth;
			nChannels = channels;
			// Rows get no padding here, unlike OpenCV, which aligns each row to 4 bytes.
			widthStep = width * channels * depth / 8;
			_buffer = ByteBuffer.allocateDirect(widthStep * height).order(ByteOrder.nativeOrder());
		}

		public static IplImage create(int width, int height, int depth, int channels) {
			return new IplImage(width, height, depth, channels);
		}

		/** The pixel buffer, positioned at 0 on every call. */
		public ByteBuffer getByteBuffer() {
			_buffer.clear();
			return _buffer;
		}
	}
}
