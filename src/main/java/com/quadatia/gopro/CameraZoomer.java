/*
 * Turns a spacing value, clamped to 1..2, into a camera zoom level and applies it either at once
 * or in steps posted to a Handler about every 40 ms over 400 ms. setCameraZoom stores the target
 * and starts the stepping runnable when none is running, and each step writes the zoom through
 * setCameraInternal.
 */
package com.quadatia.gopro;

import android.hardware.Camera;
import android.os.Handler;

/** Changes the camera zoom smoothly over a short animation. */
public class CameraZoomer {
	private static final int ANIM_PERIOD = 1000 / 25; // 25 fps
	private int _currentZoom = 0;
	private int _requestedZoom = 0;
	private long _animTime = 400;
	private long _prevFrameTime;
	private boolean _finished = true;
	private Camera _camera;
	AnimatedZoomRunnable _worker = new AnimatedZoomRunnable();
	private Handler _handler = new Handler();

	public void setCameraZoom(float spacing, Camera camera, boolean smoothSwitch) {
		if (camera == null)
			return;
		
		Camera.Parameters params = camera.getParameters();
		if (params == null)
			return;
		
		if (!params.isZoomSupported())
			return;
		
		if (spacing > 2)
			spacing = 2;
		if (spacing < 1)
			spacing = 1;
		
		// Spacing 1 maps to no zoom and 2 to full zoom, e.g. 1.5 with max 30 gives 15.
		int zoom = (int) (0.5f + (spacing - 1) * params.getMaxZoom());

		// Skips calls that would not change the target zoom level.
		if (Math.abs(_requestedZoom - zoom) < 1)
			return;
		
		_requestedZoom = zoom;
		_camera = camera;
		
		if (!smoothSwitch) {
			setCameraInternal(_requestedZoom);
		}
		else {
			// A running animation picks up the new target on its next step, so only one runnable
			// is in flight at a time.
			if (_finished) {
				_finished = false;
				_prevFrameTime = System.currentTimeMillis();
				_handler.post(_worker);
			}
		}
	}

	private void setCameraInternal(int zoom) {
		Camera.Parameters params = _camera.getParameters();
		if (params == null)
			return;
		
		params.setZoom(zoom);
		
		try {
			_camera.setParameters(params);
			// _currentZoom changes only if the camera accepted the parameters.
			_currentZoom = zoom;
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	class AnimatedZoomRunnable implements Runnable {
		@Override
		public void run() {
			long currentTime = System.currentTimeMillis();
			long passedTime = currentTime - _prevFrameTime;
			float progress;
			// Each step interpolates from the latest _currentZoom rather than the starting level,
			// so the zoom eases toward the target; once 400 ms have passed the target is set
			// exactly.
			if (passedTime >= _animTime) {
				_finished = true;
				progress = 1;
				setCameraInternal((int) ((_requestedZoom - _currentZoom) * progress + _currentZoom));
			} else {
				progress = ((float) passedTime) / _animTime;
				setCameraInternal((int) ((_requestedZoom - _currentZoom) * progress + _currentZoom));
				_handler.postDelayed(this, ANIM_PERIOD);
			}
		}
	}
}
