/*
 * Tests the levelling pieces. A phone lying on its side gives a sideways orientation, and Mirror
 * flips a recorded frame top to bottom. VideoUtils.getImageOffset finds the shift between two
 * crops of one texture. PictureMover and Stabilizer are checked with worked numbers.
 */
package com.quadatia.gopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.CheckBox;

import com.bralanex.gopro.R;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class LevellingTest {

	@Test
	public void phoneOnItsSideLevelsToOrientation90() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// Added before start so that onResume's getDefaultSensor finds it and registers the
		// activity.
		shadowOf(sensors).addSensor(accelerometer);
		SteadyCamera activity = Cameras.start();
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] {9.81f, 0, 0}).build());
		// At 90 degrees the sides swap, so the rotated width is the frame height, 240.
		assertEquals(Cameras.HEIGHT, activity._cameraHandler.getRotatedWidth());
	}

	@Test
	public void mirrorDrawsTheBrightTopHalfAtTheBottom() throws Exception {
		SteadyCamera activity = Cameras.start();
		((CheckBox) activity.findViewById(R.id.mirror)).performClick();
		// Luma 235 on top and 16 below, with neutral chroma 128, gives a bright top half over a
		// dark one.
		Cameras.record(activity, Cameras.frame(235, 16, 128, 128));
		Bitmap thumbnail = activity._cameraHandler.getThumbnail();
		// The 320x240 frame fills rows 40 to 279 of the 320x320 square.
		assertTrue(Color.green(thumbnail.getPixel(160, 240)) > 200);
		assertTrue(Color.green(thumbnail.getPixel(160, 80)) < 50);
	}

	@Test
	public void imageOffsetFindsTheShiftBetweenTwoFrames() {
		int width = 64;
		int height = 48;
		// Ten pixels larger each way so that crops taken at offsets up to 5 fit.
		int[] texture = new int[(width + 10) * (height + 10)];
		Random random = new Random(1);
		for (int i = 0; i < texture.length; i++)
			texture[i] = 0xff000000 | random.nextInt(256) * 0x010101;
		int[] frame1 = new int[width * height];
		int[] frame2 = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				frame1[y * width + x] = texture[(y + 5) * (width + 10) + x + 5];
				// frame1 is cut at (5, 5) and frame2 at (2, 3), so the expected shift is (5 - 2, 5
				// - 3) = (3, 2).
				frame2[y * width + x] = texture[(y + 3) * (width + 10) + x + 2];
			}
		}
		assertEquals(new Point(3, 2), new VideoUtils().getImageOffset(frame1, frame2, width, height, 5, 5));
	}

	@Test
	public void moverClosesATenthOfTheGapAndSettles() {
		PictureMover mover = new PictureMover();
		mover.setCurrentOffset(100, -50);
		// 0 + (100 - 0) / 10 = 10, then 10 + (100 - 10) / 10 = 19.
		assertEquals(10, mover.getX(), 1e-4);
		assertEquals(-5, mover.getY(), 1e-4);
		mover.setCurrentOffset(100, -50);
		assertEquals(19, mover.getX(), 1e-4);
		for (int i = 0; i < 200; i++)
			mover.setCurrentOffset(100, -50);
		// Each step leaves 0.9 of the gap, and after 202 steps 100 * 0.9^202 is negligible.
		assertEquals(100, mover.getX(), 1e-3);
		assertEquals(-50, mover.getY(), 1e-3);
	}

	@Test
	public void stabilizerAveragesRecentRollsAndForgetsOnReset() {
		Stabilizer stabilizer = new Stabilizer();
		assertEquals(10, stabilizer.addAngle(10), 1e-4);
		// The average of 10 and 20.
		assertEquals(15, stabilizer.addAngle(20), 1e-4);
		for (int i = 0; i < 20; i++)
			stabilizer.addAngle(-4);
		// By now all ten slots hold -4.
		assertEquals(-4, stabilizer.addAngle(-4), 1e-4);
		stabilizer.reset();
		// Reset zeroes the count, so only the new 7 is averaged even though old values stay in the
		// array.
		assertEquals(7, stabilizer.addAngle(7), 1e-4);
	}
}
