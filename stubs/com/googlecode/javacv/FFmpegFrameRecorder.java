/*
 * Replacement for the old com.googlecode.javacv FFmpegFrameRecorder, which no reachable registry
 * serves: only the members that CameraHandler and AudioHandler call, each handed on to
 * org.bytedeco.javacv.FFmpegFrameRecorder, which does the encoding.
 */
package com.googlecode.javacv;

import com.googlecode.javacv.cpp.opencv_core.IplImage;

import java.nio.Buffer;

public class FFmpegFrameRecorder {

	private final org.bytedeco.javacv.FFmpegFrameRecorder _recorder;

	public FFmpegFrameRecorder(String filename, int imageWidth, int imageHeight, int audioChannels) {
		_recorder = new org.bytedeco.javacv.FFmpegFrameRecorder(filename, imageWidth, imageHeight, audioChannels);
	}

	public void setFormat(String format) {
		_recorder.setFormat(format);
	}

	public void setVideoQuality(double quality) {
		_recorder.setVideoQuality(quality);
	}

	public void setSampleRate(int sampleRate) {
		_recorder.setSampleRate(sampleRate);
	}

	public long getTimestamp() {
		return _recorder.getTimestamp();
	}

	public void setTimestamp(long timestamp) {
		_recorder.setTimestamp(timestamp);
	}

	public void start() throws FrameRecorder.Exception {
		try {
			_recorder.start();
		} catch (org.bytedeco.javacv.FrameRecorder.Exception e) {
			throw new FrameRecorder.Exception(e);
		}
	}

	public void stop() throws FrameRecorder.Exception {
		try {
			_recorder.stop();
		} catch (org.bytedeco.javacv.FrameRecorder.Exception e) {
			throw new FrameRecorder.Exception(e);
		}
	}

	public void release() throws FrameRecorder.Exception {
		try {
			_recorder.release();
		} catch (org.bytedeco.javacv.FrameRecorder.Exception e) {
			throw new FrameRecorder.Exception(e);
		}
	}

	public boolean record(IplImage image, int pixelFormat) throws FrameRecorder.Exception {
		try {
			return _recorder.recordImage(image.width, image.height, image.depth, image.nChannels,
					image.widthStep, pixelFormat, image.getByteBuffer());
		} catch (org.bytedeco.javacv.FrameRecorder.Exception e) {
			throw new FrameRecorder.Exception(e);
		}
	}

	/** The samples come at the rate last set, which may differ from the rate the stream opened with. */
	public boolean record(Buffer... samples) throws FrameRecorder.Exception {
		try {
			return _recorder.recordSamples(_recorder.getSampleRate(), _recorder.getAudioChannels(), samples);
		} catch (org.bytedeco.javacv.FrameRecorder.Exception e) {
			throw new FrameRecorder.Exception(e);
		}
	}
}
