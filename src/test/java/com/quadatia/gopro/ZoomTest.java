/*
 * Tests pinch zoom with a camera whose maximum zoom is 30. Spreading two fingers from 100 to 150
 * px through the preview view ends at zoom 15. Calling CameraZoomer directly leaves a camera
 * without zoom support alone, and on a supporting camera 1.5 gives 15 while 3 and 0.5 clamp to 30
 * and 0.
 */
package com.quadatia.gopro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.bralanex.gopro.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZoomTest {

	/**
	 * Two pointers with ids 0 and 1 on one horizontal line at x 50 and 50 + spacing, so the
	 * spacing is their distance.
	 */
	private static MotionEvent fingers(int action, float spacing) {
		MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		properties[1].id = 1;
		MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		coords[0].x = 50;
		coords[1].x = 50 + spacing;
		return MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void spreadingTheFingersByHalfZoomsHalfway() throws InterruptedException {
		SteadyCamera activity = Cameras.start();
		View preview = activity.findViewById(R.id.preview);
		// Pointer index 1 going down is the second finger, which stores 100 as the start spacing;
		// the move to 150 gives a ratio of 1.5.
		preview.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100));
		preview.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 150));
		// CameraZoomer times its 400 ms animation by the wall clock.
		for (int i = 0; i < 12; i++) {
			// Twelve rounds of 40 ms advance both real and looper time by 480 ms, past the
			// animation.
			Thread.sleep(40);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
		}
		assertEquals(15, activity._camera.getParameters().getZoom());
	}

	@Test
	public void zoomerSetsAtOnceClampsAndLeavesCamerasWithoutZoom() {
		Camera camera = Camera.open();
		Camera.Parameters params = camera.getParameters();
		// Without zoom support the call must leave the zoom at 0.
		params.set("zoom-supported", "false");
		params.set("max-zoom", "30");
		params.setZoom(0);
		camera.setParameters(params);
		CameraZoomer zoomer = new CameraZoomer();
		zoomer.setCameraZoom(1.5f, camera, false);
		assertEquals(0, camera.getParameters().getZoom());

		params.set("zoom-supported", "true");
		camera.setParameters(params);
		zoomer.setCameraZoom(1.5f, camera, false);
		assertEquals(15, camera.getParameters().getZoom());
		// Ratios beyond the range clamp: 3 gives the maximum of 30, and 0.5 gives 0.
		zoomer.setCameraZoom(3, camera, false);
		assertEquals(30, camera.getParameters().getZoom());
		zoomer.setCameraZoom(0.5f, camera, false);
		assertEquals(0, camera.getParameters().getZoom());
	}
}
