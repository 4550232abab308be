/*
 * Records video from camera preview frames, turning each frame by the device orientation and
 * sensor roll and optionally shifting it to offset measured motion. onPreviewFrame copies each
 * NV21 frame into a pooled buffer together with the current sensor angles and elapsed time, queues
 * it, and posts FrameHandlerJob to a dedicated looper thread. That job drains the queue oldest
 * first. It decodes each frame to ARGB, draws it into a square bitmap and hands the pixels to an
 * FFmpegFrameRecorder with a microsecond timestamp. stopRecording lets the job encode the backlog,
 * then stops the recorder and audio and notifies the Listener on the UI thread.
 */
package com.quadatia.gopro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.googlecode.javacv.FFmpegFrameRecorder;
import com.googlecode.javacv.cpp.opencv_core;

import java.io.File;
import java.util.LinkedList;
import java.util.NoSuchElementException;

public class CameraHandler implements Camera.PreviewCallback {
	
	private boolean _isRecording = false;
	private Paint _paint;
	private volatile FFmpegFrameRecorder _recorder;
	private SteadyCamera _activity;
	private String _outputFileName;
	private Listener _listener;
	private int _orientation;
	private Matrix _matrix;

	private float _sensorRollAngle;
	private Bitmap _thumbnail;

	private AudioHandler _audioHandler;

	private ByteArrayPool _framesPool;
	/**
	 * Frames waiting for the decoder thread: the camera thread adds at the front and the job
	 * removes from the back, so frames are encoded in arrival order. Every access locks on the
	 * list itself.
	 */
	LinkedList <FrameInfo> _inFrameInfo = new LinkedList<CameraHandler.FrameInfo>();
	
	private opencv_core.IplImage _frameImage = null;

	private Bitmap	_bitmapToSave;

	private long _firstFrameTime;

	private long _lastFrameTime;

	private int _frameCounter;

	private float _sensorVerticalAngle;

	private float _sensorHorizontalAngle;
	
	private Stabilizer _stabilizer = new Stabilizer();

	/**
	 * A default of 1 keeps the pixels-per-angle divisions in drawDataToBitmap defined before
	 * setHorizontalCameraAngle or setVerticalCameraAngle is called.
	 */
	private float _horizontalCameraAngle = 1;
	private float _verticalCameraAngle	= 1;
	
	int _recordedFrames;
	int[] _decodedPixels;
	
	private VideoUtils _videoUtils = new VideoUtils();
	
	private Point _offset;
	
	/**
	 * Running sum of the image offsets found by stabilization since recording started;
	 * startRecording resets it to zero.
	 */
	float _shiftX = 0;
	float _shiftY = 0;
	
	float _stableX = 0;
	float _stableY = 0;
	private boolean _enableStabilization;
	
	public int[]	_prevImageData;
	
	/**
	 * -1 marks that no sensor-derived pixel position has been seen yet, so the first difference
	 * computed from it comes out as 0.
	 */
	float _prevVertical = -1;
	float _prevHorizontal = -1;
	PictureMover _mover = new PictureMover();
	private int _width = 320;
	private int _height = 240;

	
	public CameraHandler(final SteadyCamera activity, int framerate) {
		_paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		_audioHandler = new AudioHandler();
		_activity = activity;
		_framesPool = new ByteArrayPool(1024 * 1024 * 5);
		
		// Frame decoding and encoding run on this thread; its mHandler is null until the thread's
		// run has prepared the looper.
		_decoderLooper = new LooperThread();
		_decoderLooper.setPriority(Thread.MAX_PRIORITY);
		_decoderLooper.start();

	}
	
	
	
	public void init() {
		_audioHandler.init();
	}
	
	public Bitmap getThumbnail() {
		return _thumbnail;
	}
	
	private void initRecorder(boolean audioEnabled) {		
		int size = getGravityLockSize();

		// Four 8-bit channels match the ARGB_8888 bitmap byte for byte, so copyPixelsToBuffer can
		// fill this image directly.
		_frameImage = opencv_core.IplImage.create(size, size, opencv_core.IPL_DEPTH_8U, 4);
		
		int audioChannels = 0;
		// Zero audio channels gives a video-only file when audio is off.
		if (audioEnabled)
			audioChannels = _audioHandler.getChannels();
		String outDir = SteadyCamera.getOutDir();
		File dirFile = new File(outDir);
		dirFile.mkdirs();
		// The file is named after the start time in milliseconds, so each recording gets a new
		// file.
		_outputFileName = outDir + "/" + Long.toString(System.currentTimeMillis()) + ".mp4";
		
		_recorder = new FFmpegFrameRecorder(_outputFileName, size, size, audioChannels);
		_recorder.setFormat("mp4");
		_recorder.setVideoQuality(1);
	}
	
	public void setSize(int width, int height) {
		_width = width;
		_height = height;
	}
	
	public void setOrientation(int orientation, float rollAngle, float verticalAngle, float horizontalAngle) {
		_orientation = orientation;
		_sensorRollAngle = rollAngle;
		_sensorVerticalAngle = verticalAngle;
		_sensorHorizontalAngle = horizontalAngle;
	}
	
	public void setMirror(boolean isChecked) {
		if (isChecked) {
			// _matrix is used only as a mirror flag: non-null makes drawing flip vertically and
			// reverses the sign of the roll correction.
			_matrix = new Matrix();
		} else {
			_matrix = null;
		}
	}
	
	// decode Y, U, and V values on the NV21 (YCrCb_420_SP) preview buffer, whose chroma pairs hold V before U
	public void decodeYUV(int[] out, byte[] fg, int width, int height)
	  throws NullPointerException, IllegalArgumentException {
	  int sz = width*height;
	  if(out == null)
	    throw new NullPointerException("buffer out is null");
	  if(out.length < sz)
	    throw new IllegalArgumentException("buffer out size "+out.length+" < minimum "+sz);
	  if(fg == null)
	    throw new NullPointerException("buffer 'fg' is null");
	  // An NV21 buffer holds width*height luma bytes followed by half as many interleaved chroma
	  // bytes, so 320x240 needs at least 115200 bytes.
	  if(fg.length < sz*3/2)
	    throw new IllegalArgumentException("buffer fg size "+fg.length+" < minimum "+sz*3/2);
	  int i, j;
	  int Y, Cr = 0, Cb = 0;
	  for(j = 0; j < height; j++) {
	    int pixPtr = j * width;
	    final int jDiv2 = j >> 1;
	    for(i = 0; i < width; i++) {
	      // Java bytes are signed; adding 256 restores luma to 0..255.
	      Y = fg[pixPtr]; if(Y < 0) Y += 256;
	      // Each 2x2 pixel block shares one chroma pair, so chroma is read on even columns and
	      // reused for the following odd column.
	      if((i & 0x1) != 1) {
	        // Chroma row j/2 starts at sz + (j/2)*width, and pair i/2 lies two bytes per pair into
	        // it: for j=3, i=5 and width=320 this is 76800 + 320 + 4 = 77124.
	        final int cOff = sz + jDiv2 * width + (i >> 1) * 2;
	       Cr = fg[cOff];
	       // Maps the signed byte to a value centred on zero: 0..127 gives -128..-1 and -128..-1
	       // gives 0..127.
	       if(Cr < 0) Cr += 128; else Cr -= 128;
	       Cb = fg[cOff + 1];
	       if(Cb < 0) Cb += 128; else Cb -= 128;
	      }
	      // Shift sums approximate the BT.601 factors without multiplying: R adds 1.40625*Cr, G
	      // subtracts 0.34375*Cb and 0.71875*Cr, B adds 1.765625*Cb, and each channel is clamped
	      // to 0..255.
	      int R = Y + Cr + (Cr >> 2) + (Cr >> 3) + (Cr >> 5);
	      if(R < 0) R = 0; else if(R > 255) R = 255;
	      int G = Y - (Cb >> 2) - (Cb >> 4) - (Cb >> 5) - (Cr >> 1) - (Cr >> 3) - (Cr >> 4) - (Cr >> 5);
	      if(G < 0) G = 0; else if(G > 255) G = 255;
	      int B = Y + Cb + (Cb >> 1) + (Cb >> 2) + (Cb >> 6);
	      if(B < 0) B = 0; else if(B > 255) B = 255;
	      // Packs an ARGB colour, as Canvas.drawBitmap reads the array.
	      out[pixPtr++] = 0xff000000 + (R << 16) + (G << 8) + B;
	    }
	  }
	}
	/**
	 * Frame size after orientation is applied: 90 and 270 degrees swap width and height.
	 */
	public int getRotatedWidth() {
		if (_orientation == 90 || _orientation == 270)
			return _height;
		return _width;
	}
	
	public int getRotatedHeight() {
		if (_orientation == 90 || _orientation == 270)
			return _width;
		return _height;
	}
	
	public int getWidth() {
		return _width;
	}
	
	public int getHeight() {
		return _height;
	}
	/**
	 * Element-by-element copy; dst must be at least as long as src.
	 */
	void copyBuffers(byte[] src, byte[] dst) {
		for (int i = 0; i < src.length; i++) {
			dst[i] = src[i];
		}
	}
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		
		// Frames are counted whether or not recording is on, so getMeasuredFPS reflects the
		// preview rate since the last reset.
		_frameCounter++;
		if (_firstFrameTime == 0)
			_firstFrameTime = System.currentTimeMillis();
		_lastFrameTime = System.currentTimeMillis();
		
		if (_isRecording) {
			// If the pool allocation runs out of memory, buffer stays null and the frame is
			// dropped, though it still counts toward the measured rate.
			byte[] buffer = null;
			try {
				buffer = _framesPool.getBuf(data.length);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			if (buffer != null) {
				// The camera reuses data once it is handed back below, so the frame has to be
				// copied before it is queued.
				copyBuffers(data, buffer);
				FrameInfo frameInfo = new FrameInfo();
				frameInfo._data = buffer;
				// Sensor angles are captured now, so each frame is later drawn with the
				// orientation it was taken at rather than the one current when it is decoded.
				frameInfo._rollAngle = _sensorRollAngle;
				frameInfo._verticalAngle = _sensorVerticalAngle;
				frameInfo._horizontalAngle = _sensorHorizontalAngle;
				frameInfo._time = _lastFrameTime - _firstFrameTime;
				frameInfo._stabEnabled = _enableStabilization;
				
				synchronized (_inFrameInfo) {
					_inFrameInfo.addFirst(frameInfo);
				}
				
				// One job run is posted per frame: the first run drains everything queued, and
				// later runs find the queue empty and return.
				_decoderLooper.mHandler.post(_handleFrame);
			}
		}
		
		// Hands the buffer back to the camera's callback-buffer queue for the next preview frame.
		camera.addCallbackBuffer(data);
	}
	
	public void startRecording(boolean audioEnabled) {
		_isRecording = true;
		_recordedFrames = 0;
		// No progress bar is attached during recording; the job reports progress only while the
		// backlog is written after stopRecording.
		_activity.getProgressBar().setMax(0);
		_activity.getProgressBar().setProgress(0);
		_handleFrame.setProgressBar(null);
		_bitmapToSave = null;
		_thumbnail = null;
		_shiftX = 0;
		_shiftY = 0;
		_stableX = 0;
		_stableY=0;
		_prevVertical = -1;
		_prevHorizontal = -1;
		initRecorder(audioEnabled);
		// Restarts frame timing, so the first frame queued after this point gets time 0.
		reset();
		try {
			_recorder.start();
		} catch (com.googlecode.javacv.FrameRecorder.Exception e) {
			e.printStackTrace();
		}
		// The audio handler writes into the same recorder as the video frames.
		if (audioEnabled)
			_audioHandler.start(_recorder);
	}
	
	public void reset() {
		_firstFrameTime = 0;
		_lastFrameTime = 0;
		_frameCounter = 0;
		_stabilizer.reset();
	}
	
	public int getMeasuredFPS() {
		float interval = _lastFrameTime - _firstFrameTime;
		// Frames per second over the interval since reset, rounded: 150 frames in 10000 ms gives
		// 15. With no interval yet it falls back to 15.
		return interval == 0 ? 15 : (int) (0.5f + _frameCounter * 1000 / interval);
	}
	
	public String stopRecording() {
		if (!_isRecording)
			return null;
		_isRecording = false;
		
		int size;
		synchronized (_inFrameInfo) {
			size = _inFrameInfo.size();
		}
		// The backlog size becomes the progress bar maximum; the job counts from 1 up to it as it
		// encodes the remaining frames.
		_activity.getProgressBar().setMax(size);
		_handleFrame.setProgressBar(_activity.getProgressBar());
		
		// Runs on the decoder thread once the queue is empty. The listener must have been set, as
		// it is called on the UI thread without a null check.
		_handleFrame.setOnFinished(new Runnable() {
			
			@Override
			public void run() {
				if (_recorder != null) {
					try {
						_audioHandler.stop();
						_recorder.stop();
						_recorder.release();
						notifyMediaScanner();
					} catch (final com.googlecode.javacv.FrameRecorder.Exception e) {
						e.printStackTrace();
					}
					_recorder = null;
				}
				_activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						_listener.onWriteFinished();
					}
				});
			}

			private void notifyMediaScanner() {
				String filepaths[] = {_outputFileName};
				String mimetypes[] = {"mp4"};
				try {
					MediaScannerConnection.scanFile(_activity, filepaths , mimetypes , null);					
				} catch (Throwable t) {
					t.printStackTrace();
				}
				
			}
		
		});
		// Posted after onFinished is set, so this run finalises the file once the backlog is
		// encoded.
		_decoderLooper.mHandler.post(_handleFrame);
		// The file name is returned at once, before encoding has finished.
		return _outputFileName;
	}
	
	public boolean isRecording() {
		return _isRecording;
	}
	
	static class FrameInfo {
		byte[] _data;
		float _rollAngle;
		float _verticalAngle;
		float _horizontalAngle;
		long _time;
		boolean _stabEnabled;
	}
	
	class FrameHandlerJob implements Runnable {
		VerticalProgressBar _progressBar;
		long _prevFrameTime = -1;

		Runnable _onFinished = null;
		
		public void setProgressBar(VerticalProgressBar progressBar) {
			_progressBar = progressBar;
		}
		
		public void setOnFinished(Runnable onFinished) {
			_onFinished = onFinished;
		}
		
		@Override
		public void run() {
			
			int frameIndex = 1;
			android.os.Process
					.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
			
			// An empty queue still triggers onFinished, which covers a stop that comes after every
			// frame was already encoded.
			synchronized (_inFrameInfo) {
				if (_inFrameInfo.size() == 0) {
					if (_onFinished != null) {
						_onFinished.run();
						// Cleared so that runs still queued from earlier frames do not finish the
						// recording a second time.
						_onFinished = null;
					}
					
					return;
				}
			}
			
			try {
				while (true) {
					FrameInfo frameData;
					synchronized (_inFrameInfo) {
						// removeLast throws NoSuchElementException on an empty list, and the catch
						// below turns that into the end of the loop.
						frameData = _inFrameInfo.removeLast();
					}
					if (frameData == null)
						break;
					handleData(frameData);
					// The pool buffer is returned only after its frame has been encoded.
					_framesPool.returnBuf(frameData._data);
					final int progress = frameIndex;

					if (_progressBar != null) {
						_progressBar.post(new Runnable() {
							@Override
							public void run() {
								_progressBar.setProgress(progress);
							}
						});
					}

					frameIndex++;
				}
			} catch (NoSuchElementException e) {}
			
			if (_onFinished != null) {
				_onFinished.run();
				_onFinished = null;
			}
		}
		
		public void handleData(FrameInfo frameInfo) {
			// Sized to the NV21 byte length, which is 1.5 times the pixel count, so it passes
			// decodeYUV's size check; it is reallocated when the frame size changes.
			if ( _decodedPixels == null || _decodedPixels.length != frameInfo._data.length)
				_decodedPixels = new int[frameInfo._data.length];
		  decodeYUV(_decodedPixels, frameInfo._data, _width, _height);
			try {
				float angle = _orientation;
				int dx = 0, dy = 0;
				if (_orientation == 90 || _orientation == 270) {
					dx = (_width - _height) / 2;
					dy = (_height - _width) / 2;
				} 

				int size = getGravityLockSize();
				if (_bitmapToSave == null) {
					_bitmapToSave = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
				}

				// Centres the frame in the square output: 320x240 gives size 320, x = 0 and y =
				// 40.
				int x = (size - _width) / 2;
				int y = (size - _height) / 2;

				// Roll is subtracted when mirrored and added otherwise, matching the vertical flip
				// applied in drawDataToBitmap.
				if (_matrix != null) {
					angle -= frameInfo._rollAngle;
				} else {
					angle += frameInfo._rollAngle;
				}
				drawDataToBitmap(_decodedPixels, _bitmapToSave, x, y, angle, frameInfo);
				// Only the first frame drawn after startRecording becomes the thumbnail, kept as a
				// copy so later drawing does not alter it.
				if (_thumbnail == null) {
					_thumbnail = _bitmapToSave.copy(Bitmap.Config.ARGB_8888, false);
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				_activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						_activity.showToast("Skipping frames. Not enough memory.", Toast.LENGTH_SHORT);
					}

	  		});
		 		return;
			}
			_bitmapToSave.copyPixelsToBuffer(_frameImage.getByteBuffer());

			try {
					// Frame time is in milliseconds and the recorder timestamp in microseconds;
					// the timestamp is only ever moved forward here.
					long t = 1000 * frameInfo._time;
					if (t > _recorder.getTimestamp()) {
						_recorder.setTimestamp(t);
					}
				_recorder.record(_frameImage, 28);
			} catch (com.googlecode.javacv.FrameRecorder.Exception e) {
				e.printStackTrace();
			}

			_recordedFrames++;
		}

		public void drawDataToBitmap(int[] dataToDraw, Bitmap bitmapToSave, int x,
				int y, float angle, FrameInfo frameInfo) {
			if (bitmapToSave == null)
				return;
			
			// Pixels per unit of sensor angle, used to turn angle changes into a pixel search
			// range.
			float angleToX = getRotatedWidth() / _verticalCameraAngle;
			float angleToY = getRotatedHeight() / _horizontalCameraAngle;
			
			if (frameInfo._stabEnabled) {
				float maxOffsetVer = 0;
				float maxOffsetHor = 0;
				// The first stabilized frame only stores its pixels; offsets are measured from the
				// second frame on.
				if (_prevImageData == null) {
					_prevImageData = new int[dataToDraw.length];				
				} else {
					float newVertical = frameInfo._verticalAngle * angleToY;
					if (_prevVertical == -1)
						_prevVertical = newVertical;
					// The change in sensor angle, converted to pixels, bounds how far
					// getImageOffset searches between this frame and the previous one.
					maxOffsetVer = (newVertical - _prevVertical);
					_prevVertical = newVertical;
					
					float newHor = frameInfo._horizontalAngle * angleToX;
					if (_prevHorizontal == -1)
						_prevHorizontal = newHor;
					maxOffsetHor = newHor - _prevHorizontal;
					_prevHorizontal = newHor;
					
					_offset = _videoUtils.getImageOffset(dataToDraw, _prevImageData, _width, _height, (int) Math.abs(maxOffsetVer), (int) Math.abs(maxOffsetHor));
					Log.d("CameraHandler", "X: " + _offset.y + " : " + newHor + " Y: " + _offset.x + " : " + newVertical + " MaxOffsetX: " + maxOffsetHor + " MaxOffsetY: " + maxOffsetVer);
					// Offsets accumulate, and the canvas below is shifted by the total minus the
					// mover's position.
					_shiftX += _offset.x;
					_shiftY += _offset.y;
					_mover.setCurrentOffset(_shiftX, _shiftY);
				}
				// Kept for comparison with the next frame.
				for (int i = 0; i < dataToDraw.length; i++) {
					_prevImageData[i] = dataToDraw[i];
				}
			}
			
			Canvas canvas = new Canvas(bitmapToSave);
			// Quarter-alpha black over the reused bitmap darkens, rather than clears, what earlier
			// frames left where the current frame does not reach.
			_paint.setColor(0x40000000);
			canvas.drawPaint(_paint);
			_paint.setColor(0xFF000000);

			// Canvas calls compose so that the last applies first: the frame is shifted by the
			// stabilization offset, rotated about its centre, flipped if mirrored, then placed at
			// (x, y).
			canvas.translate(x, y);
			if (_matrix != null) {
				canvas.scale(1, -1, _width / 2, _height / 2);
			}
			canvas.rotate(angle, _width / 2, _height / 2);
			canvas.translate(_shiftX - _mover.getX(), _shiftY - _mover.getY());
			// Draws the ARGB array with a row stride of _width and no alpha.
			canvas.drawBitmap(dataToDraw, 0, _width, 0, 0, _width, _height, false, _paint);

		}
	}
	
	/**
	 * Runs a looper so that posted jobs execute one at a time on this thread.
	 */
	static class LooperThread extends Thread {
		public Handler mHandler;

		public void run() {
			Looper.prepare();

			mHandler = new Handler();

			Looper.loop();
		}
	}
	
	interface Listener {
		public void onWriteFinished();
	}

	public void setListener(Listener listener) {
		_listener = listener;
	}
	
	FrameHandlerJob _handleFrame = new FrameHandlerJob();
	LooperThread _decoderLooper;
	
	/**
	 * Side of the square output: the longer frame dimension, so a frame turned 90 degrees still
	 * fits.
	 */
	private int getGravityLockSize() {
		return Math.max(_width, _height);
	}
	
	public void setHorizontalCameraAngle(float angle) {
		_horizontalCameraAngle = angle; 
	}
	
	public void setVerticalCameraAngle(float angle) {
		_verticalCameraAngle = angle;
	}
	
	public Stabilizer getStabilizer() {
		return _stabilizer;
	}



	public void enableStabilization(boolean enabled) {
		_enableStabilization = enabled;
		
	}
}
