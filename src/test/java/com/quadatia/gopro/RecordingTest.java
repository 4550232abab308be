/*
 * Tests recording and its helpers. Five frames fed through the activity come out as one square
 * 320x320 MP4 without audio, handed to the media scanner, with a thumbnail and red dominating the
 * first frame's centre. ByteArrayPool is checked for capacity and reuse, and
 * CameraHandler.decodeYUV for colour values and for missing or short input.
 */
package com.quadatia.gopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Color;

import java.io.File;
import java.nio.ByteBuffer;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

	@Test
	public void recordAndStopSavesTheFramesAsMp4() throws Exception {
		SteadyCamera activity = Cameras.start();
		// In NV21 the chroma pair is V then U, so Y 100, V 200, U 100 is reddish: R about 201 and
		// B about 50.
		byte[] red = Cameras.frame(100, 100, 200, 100);
		Cameras.record(activity, red, red, red, red, red);

		File[] files = new File(SteadyCamera.getOutDir()).listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().endsWith(".mp4"));
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(files[0].getPath()));
		assertNotNull(activity._cameraHandler.getThumbnail());
		try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(files[0])) {
			grabber.start();
			assertEquals(Cameras.WIDTH, grabber.getImageWidth());
			// The height equals the width: the output is square.
			assertEquals(Cameras.WIDTH, grabber.getImageHeight());
			assertEquals(0, grabber.getAudioChannels());
			grabber.setPixelFormat(avutil.AV_PIX_FMT_RGB24);
			Frame frame = grabber.grabImage();
			ByteBuffer rgb = (ByteBuffer) frame.image[0];
			// RGB24 has three bytes per pixel, so the centre (160, 160) sits at 160 * stride + 160
			// * 3 = 160 * (stride + 3).
			int centre = Cameras.WIDTH / 2 * (frame.imageStride + 3);
			assertTrue((rgb.get(centre) & 0xff) - (rgb.get(centre + 2) & 0xff) > 100);
			int frames = 1;
			while (grabber.grabImage() != null)
				frames++;
			// Five frames fed, five frames recorded.
			assertEquals(5, frames);
		}
	}

	@Test
	public void poolRefusesPastCapacityAndReusesReturnedBuffers() {
		ByteArrayPool pool = new ByteArrayPool(100);
		byte[] first = pool.getBuf(60);
		assertNotNull(first);
		// 60 + 60 = 120 would pass the capacity of 100.
		assertNull(pool.getBuf(60));
		pool.returnBuf(first);
		// The returned buffer comes back as the same object, and the count drops back to 0 and
		// rises to 60 again.
		assertSame(first, pool.getBuf(60));
		assertNotNull(pool.getBuf(40));
		// 60 + 40 = 100 is allowed, but one more byte makes 101.
		assertNull(pool.getBuf(1));
	}

	@Test
	public void decodeYuvGivesGreyAndColouredPixels() {
		CameraHandler handler = new CameraHandler(null, 15);
		int[] out = new int[4];
		// Six bytes for 2x2: four luma bytes and one VU pair; all 128 decodes to opaque mid-grey.
		handler.decodeYUV(out, new byte[] {(byte) 128, (byte) 128, (byte) 128, (byte) 128, (byte) 128, (byte) 128}, 2, 2);
		for (int pixel : out)
			assertEquals(0xff808080, pixel);
		// Y 100, V 200 and U 100: R = Y + 1.402 V' = 201, G = Y - 0.344 U' - 0.714 V' = 58,
		// B = Y + 1.772 U' = 50 (U' = -28, V' = 72).
		handler.decodeYUV(out, new byte[] {100, 100, 100, 100, (byte) 200, 100}, 2, 2);
		for (int pixel : out) {
			assertEquals(201, Color.red(pixel), 1);
			assertEquals(58, Color.green(pixel), 1);
			assertEquals(50, Color.blue(pixel), 1);
		}
	}

	@Test
	public void decodeYuvRejectsMissingOrShortBuffers() {
		CameraHandler handler = new CameraHandler(null, 15);
		int[] out = new int[4];
		try {
			handler.decodeYUV(out, null, 2, 2);
			fail();
		} catch (NullPointerException expected) {
		}
		try {
			// Four bytes are short of the six a 2x2 frame needs.
			handler.decodeYUV(out, new byte[4], 2, 2);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
