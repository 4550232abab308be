/*
 * Replacement for the old com.googlecode.javacv FrameRecorder, which no reachable registry serves:
 * only its nested Exception, which the app catches and which carries org.bytedeco's errors.
 */
package com.googlecode.javacv;

public class FrameRecorder {

	public static class Exception extends java.lang.Exception {
		public Exception(Throwable cause) {
			super(cause.getMessage(), cause);
		}
	}
}
