/*
 * Runs the camera screen. onResume opens the camera and registers the accelerometer and
 * magnetometer, surfaceChanged sizes the preview from CameraHandler and starts frames flowing into
 * queued buffers, and onPause stops any recording, unregisters and releases the camera, so
 * surfaceChanged relies on the camera that onResume opened. Each accelerometer reading is split
 * into a quarter-turn orientation and a smoothed leftover roll, which go to CameraHandler with
 * pitch and azimuth. Record toggles recording, and after a stop the button stays disabled until
 * CameraHandler calls onWriteFinished. Two-finger touches drive CameraZoomer, and the zoom is
 * carried from one pinch to the next.
 */
package com.quadatia.gopro;

import android.app.Activity;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bralanex.gopro.R;

import java.io.IOException;

/**
 * The app's start: the camera preview with Record and the Stabilize, Mirror and Sound check
 * boxes. It levels the recording from the sensors, zooms on a pinch and shows the banner ad.
 */
public class SteadyCamera extends Activity implements SurfaceHolder.Callback, SensorEventListener,
		View.OnClickListener, View.OnTouchListener, CompoundButton.OnCheckedChangeListener,
		CameraHandler.Listener, AdsConfigurator.BannerActivity {

	private static final int FRAME_RATE = 15;
	/**
	 * The camera delivers frames only into buffers queued with addCallbackBuffer, so this is how
	 * many frames can be in hand at once.
	 */
	private static final int PREVIEW_BUFFERS = 3;

	/**
	 * Package-private so that the tests can reach the handler and camera directly.
	 */
	CameraHandler _cameraHandler;
	Camera _camera;
	private CameraZoomer _zoomer;
	private SensorManager _sensorManager;
	/**
	 * The latest magnetometer reading, null until the first one arrives; until then pitch and
	 * azimuth are sent as 0.
	 */
	private float[] _geomagnetic;
	private Button _recordButton;
	private CheckBox _soundCheckBox;
	private VerticalProgressBar _progressBar;
	private ImageView _thumbnailView;
	private RelativeLayout _bannerView;
	/**
	 * The name returned by stopRecording, shown in the toast once writing finishes.
	 */
	private String _outputFileName;
	/**
	 * Finger spacing when the second finger went down; each move is measured against it.
	 */
	private float _startSpacing;
	private float _zoomRatio = 1;
	/**
	 * The zoom the last pinch ended at, clamped to 1 to 2; the next pinch multiplies from it.
	 */
	private float _lastZoomRatio = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		_recordButton = findViewById(R.id.record);
		_soundCheckBox = findViewById(R.id.sound);
		_progressBar = findViewById(R.id.progress);
		_thumbnailView = findViewById(R.id.thumbnail);
		_bannerView = findViewById(R.id.banner);
		SurfaceView preview = findViewById(R.id.preview);
		preview.getHolder().addCallback(this);
		preview.setOnTouchListener(this);
		_recordButton.setOnClickListener(this);
		((CheckBox) findViewById(R.id.stabilize)).setOnCheckedChangeListener(this);
		((CheckBox) findViewById(R.id.mirror)).setOnCheckedChangeListener(this);

		_sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		_zoomer = new CameraZoomer();
		_cameraHandler = new CameraHandler(this, FRAME_RATE);
		_cameraHandler.init();
		_cameraHandler.setListener(this);
		new AdsConfigurator(this).load();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Opened on every resume because onPause releases it.
		_camera = Camera.open();
		_sensorManager.registerListener(this, _sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_GAME);
		_sensorManager.registerListener(this, _sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
				SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	protected void onPause() {
		// Goes through the Stop path so a running recording is stopped before the camera is
		// released.
		if (_cameraHandler.isRecording())
			onClick(_recordButton);
		_sensorManager.unregisterListener(this);
		// The buffer callback is cleared before stopPreview and release.
		_camera.setPreviewCallbackWithBuffer(null);
		_camera.stopPreview();
		_camera.release();
		_camera = null;
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Camera.Parameters params = _camera.getParameters();
		// The size is only requested; the camera's parameters are read back and CameraHandler is
		// given the size the camera reports, which the buffers below are also sized from.
		params.setPreviewSize(_cameraHandler.getWidth(), _cameraHandler.getHeight());
		_camera.setParameters(params);
		params = _camera.getParameters();
		Camera.Size size = params.getPreviewSize();
		_cameraHandler.setSize(size.width, size.height);
		// CameraHandler gets both view angles; the tests set 60 and 45 degrees.
		_cameraHandler.setHorizontalCameraAngle(params.getHorizontalViewAngle());
		_cameraHandler.setVerticalCameraAngle(params.getVerticalViewAngle());
		try {
			_camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		_camera.setPreviewCallbackWithBuffer(_cameraHandler);
		for (int i = 0; i < PREVIEW_BUFFERS; i++)
			_camera.addCallbackBuffer(new byte[size.width * size.height * 3 / 2]);
		_camera.startPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void onClick(View v) {
		if (_cameraHandler.isRecording()) {
			// Stays disabled until onWriteFinished, so no new recording starts while the file is
			// being written.
			_recordButton.setEnabled(false);
			_recordButton.setText(R.string.record);
			_outputFileName = _cameraHandler.stopRecording();
		} else {
			// The Sound box is read only here, when recording starts.
			_cameraHandler.startRecording(_soundCheckBox.isChecked());
			_recordButton.setText(R.string.stop);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		// Only the mirror and stabilize boxes are registered with this listener, so any id other
		// than mirror means stabilize.
		if (button.getId() == R.id.mirror)
			_cameraHandler.setMirror(isChecked);
		else
			_cameraHandler.enableStabilization(isChecked);
	}

	@Override
	public void onWriteFinished() {
		_recordButton.setEnabled(true);
		_thumbnailView.setImageBitmap(_cameraHandler.getThumbnail());
		showToast(getString(R.string.saved, _outputFileName, _cameraHandler.getMeasuredFPS()), Toast.LENGTH_LONG);
	}

	/** Splits the turn about the camera's axis into a quarter turn and the roll left over. */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			// Copied because the framework may reuse the event's values array.
			_geomagnetic = event.values.clone();
			return;
		}
		float[] gravity = event.values;
		// Roll of gravity in the screen plane: upright (0, 9.81) gives 0 degrees, on its side
		// (9.81, 0) gives 90.
		float angle = (float) Math.toDegrees(Math.atan2(gravity[0], gravity[1]));
		// Nearest quarter turn: 100 gives round(1.11) = 1, so 90 with 10 left over; -130 gives
		// round(-1.44) = -1, so -90 with -40 left over.
		int quarter = Math.round(angle / 90) * 90;
		float pitch = 0;
		float azimuth = 0;
		float[] rotation = new float[9];
		// getRotationMatrix returns false when the readings give no usable matrix, and pitch and
		// azimuth then stay 0.
		if (_geomagnetic != null && SensorManager.getRotationMatrix(rotation, null, gravity, _geomagnetic)) {
			float[] values = SensorManager.getOrientation(rotation, new float[3]);
			azimuth = (float) Math.toDegrees(values[0]);
			pitch = (float) Math.toDegrees(values[1]);
		}
		// Adding 360 before the modulo keeps the orientation in 0 to 359: -90 becomes 270 and both
		// -180 and 180 become 180. The leftover roll goes through the Stabilizer's running
		// average.
		_cameraHandler.setOrientation((quarter + 360) % 360,
				_cameraHandler.getStabilizer().addAngle(angle - quarter), pitch, azimuth);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/** A pinch zooms from the zoom that the last pinch ended at. */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Single-finger touches are consumed without effect.
		if (event.getPointerCount() < 2)
			return true;
		float spacing = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
		switch (event.getActionMasked()) {
		// A further finger arriving starts the pinch.
		case MotionEvent.ACTION_POINTER_DOWN:
			_startSpacing = spacing;
			break;
		case MotionEvent.ACTION_MOVE:
			// Spreading from 100 to 150 px with a last zoom of 1 gives 1.5; the ratio is not
			// clamped here.
			_zoomRatio = spacing / _startSpacing * _lastZoomRatio;
			_zoomer.setCameraZoom(_zoomRatio, _camera, true);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Clamped only when it is stored, so a pinch that ended at 2.6 leaves the next one
			// starting from 2.
			_lastZoomRatio = Math.max(1, Math.min(2, _zoomRatio));
			break;
		}
		return true;
	}

	public VerticalProgressBar getProgressBar() {
		return _progressBar;
	}

	public void showToast(String text, int duration) {
		Toast.makeText(this, text, duration).show();
	}

	public static String getOutDir() {
		// A SteadyCamera folder under the public DCIM directory; the tests list it to find the
		// saved file.
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/SteadyCamera";
	}

	@Override
	public RelativeLayout getBannerView() {
		return _bannerView;
	}

	@Override
	public Activity getContext() {
		return this;
	}
}
