/*
 * Tests sound. Ticking Sound puts a stereo audio stream into the recording. Under Robolectric,
 * AudioHandler's search for a working configuration settles on camcorder source, 16-bit PCM, 22050
 * Hz stereo, and getChannels follows the stored channel setting.
 */
package com.quadatia.gopro;

import static org.junit.Assert.assertEquals;

import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.widget.CheckBox;

import com.bralanex.gopro.R;

import java.io.File;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {

	@Test
	public void soundCheckedRecordsAnAudioStream() throws Exception {
		// Each read fills the requested samples with a sine of amplitude 8000, 0.06 radians per
		// sample.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
				for (int i = 0; i < size; i++)
					audioData[offset + i] = (short) (8000 * Math.sin((offset + i) * 0.06));
				try {
					// The 20 ms sleep paces reads roughly like real capture.
					Thread.sleep(20);
				} catch (InterruptedException e) {
					// An interrupted read reports no samples.
					return 0;
				}
				return size;
			}
		});
		SteadyCamera activity = Cameras.start();
		((CheckBox) activity.findViewById(R.id.sound)).setChecked(true);
		byte[] grey = Cameras.frame(128, 128, 128, 128);
		Cameras.record(activity, grey, grey, grey);

		File[] files = new File(SteadyCamera.getOutDir()).listFiles();
		try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(files[0])) {
			grabber.start();
			// Two channels, matching the stereo configuration the search picks.
			assertEquals(2, grabber.getAudioChannels());
		}
	}

	@Test
	public void searchSkipsRefusedConfigurationsAndChannelsFollowTheChoice() {
		AudioHandler handler = new AudioHandler();
		handler.init();
		// Reads private fields by name, so renaming them in AudioHandler breaks this test.
		Object config = ReflectionHelpers.getField(handler, "_config");
		// Robolectric refuses ENCODING_DEFAULT's minimum buffer size, and an AudioRecord whose
		// buffer is no whole number of stereo frames (44100 Hz); 22050 Hz stereo works.
		assertEquals(MediaRecorder.AudioSource.CAMCORDER, (int) ReflectionHelpers.getField(config, "_audioSource"));
		assertEquals(AudioFormat.ENCODING_PCM_16BIT, (int) ReflectionHelpers.getField(config, "_encoding"));
		assertEquals(22050, (int) ReflectionHelpers.getField(config, "_audioRateInHz"));
		assertEquals(AudioFormat.CHANNEL_IN_STEREO, (int) ReflectionHelpers.getField(config, "_channelConfiguration"));
		assertEquals(2, handler.getChannels());
		// Changing only this field changes the answer, so the channel count is derived from the
		// configuration on each call.
		ReflectionHelpers.setField(config, "_channelConfiguration", AudioFormat.CHANNEL_IN_MONO);
		assertEquals(1, handler.getChannels());
	}
}
