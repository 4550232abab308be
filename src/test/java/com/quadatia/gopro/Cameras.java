package com.quadatia.gopro;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;

import com.bralanex.gopro.R;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSurfaceView;

/** Starts SteadyCamera with a camera that reports view angles, and records frames through it. */
final class Cameras {

	static final int WIDTH = 320;
	static final int HEIGHT = 240;

	static SteadyCamera start() {
		SteadyCamera activity = Robolectric.buildActivity(SteadyCamera.class).setup().get();
		// surfaceChanged hands these view angles to the handler; without zoom-supported,
		// CameraZoomer leaves the zoom alone, as ZoomTest shows.
		Camera.Parameters params = activity._camera.getParameters();
		params.set("horizontal-view-angle", "60");
		params.set("vertical-view-angle", "45");
		params.set("zoom-supported", "true");
		params.set("max-zoom", "30");
		params.set("zoom", "0");
		activity._camera.setParameters(params);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.preview))
				.getFakeSurfaceHolder();
		// Calling the callbacks by hand runs surfaceChanged, which sets the preview size and
		// starts the preview.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
		}
		return activity;
	}

	/** An NV21 frame: luma yTop in the top half and yBottom below, and one chroma pair throughout. */
	static byte[] frame(int yTop, int yBottom, int first, int second) {
		int size = WIDTH * HEIGHT;
		// NV21 holds width*height luma bytes, then half as many interleaved chroma bytes, V before
		// U; 320x240 gives 115200.
		byte[] frame = new byte[size * 3 / 2];
		for (int i = 0; i < size; i++)
			frame[i] = (byte) (i < size / 2 ? yTop : yBottom);
		for (int i = size; i < frame.length; i += 2) {
			frame[i] = (byte) first;
			frame[i + 1] = (byte) second;
		}
		return frame;
	}

	/** Presses Record, feeds the frames to the preview callback, presses Stop and waits for the file. */
	static void record(SteadyCamera activity, byte[]... frames) throws InterruptedException {
		Button record = (Button) activity.findViewById(R.id.record);
		record.performClick();
		for (byte[] frame : frames) {
			shadowOf(activity._camera).invokePreviewCallback(frame);
			// 66 ms is about one frame at the activity's 15 fps; the sleep gives other threads
			// real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(66));
			Thread.sleep(30);
		}
		record.performClick();
		// Waits up to 30 s for onWriteFinished to enable the button again.
		for (int i = 0; i < 3000 && !record.isEnabled(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
