/*
 * Finds an audio capture setup the device accepts and streams the recorded PCM samples into an
 * FFmpegFrameRecorder on a background thread. init() must run before start(): it searches for a
 * configuration and builds the runnable. start() does nothing when no configuration was found;
 * otherwise it sets the recorder's sample rate and launches the thread. The thread forwards each
 * nonempty read to the recorder until stop() clears the volatile flag, then releases its
 * AudioRecord, and stop() joins the thread.
 */
package com.quadatia.gopro;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.googlecode.javacv.FFmpegFrameRecorder;
import com.googlecode.javacv.FrameRecorder;

import java.nio.ShortBuffer;

public class AudioHandler {
	
	private final static String TAG = "AudioHandler";
	
	/**
	 * Candidates are listed in preference order. The search nests source outermost and rate
	 * innermost, so it tries CAMCORDER, stereo, default encoding at 44100 Hz first, out of 3*2*3*6
	 * = 108 combinations in all.
	 */
	private final static int[] SOURCES = new int[] {MediaRecorder.AudioSource.CAMCORDER, MediaRecorder.AudioSource.MIC, MediaRecorder.AudioSource.DEFAULT};
	private static final int[] CHANNELS = new int[] {AudioFormat.CHANNEL_IN_STEREO, AudioFormat.CHANNEL_IN_MONO};
	private static final int[] ENCODINGS = new int[] {AudioFormat.ENCODING_DEFAULT, AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT};
	private static final int[] RATES = new int[] {44100, 22050, 32000, 16000, 11025, 8000};

    /**
     * searchConfiguration mutates one instance through every combination and returns it at the
     * first one that passes the test.
     */
    private static class ConfigSet
    {
    	int _audioSource;
    	int _audioRateInHz;
    	int _channelConfiguration;
    	int _encoding;
    }
    
	private ConfigSet _config;
	
	public void init()
	{
		_config = searchConfiguration();
		audioRecordRunnable = new AudioRecordRunnable();
	}
	
	public void start(FFmpegFrameRecorder recorder)
	{
		if (_config != null)
		{
	        // The sample rate is set before the thread starts, so the encoder expects the same
	        // rate the capture uses.
	        recorder.setSampleRate(_config._audioRateInHz);
	        _recorder = recorder;
	        audioThread = new Thread(audioRecordRunnable);
	        runAudioThread = true;
	        audioThread.start();
		}
	}
	
	public void stop()
	{
		runAudioThread = false;
		// With the recorder reference gone, any read that finishes after this point is dropped
		// instead of recorded.
		_recorder = null;
        if (audioThread != null) {
            try {
                // Waiting here ensures the AudioRecord has been stopped and released before stop()
                // returns.
                audioThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
	}
    
    public ConfigSet searchConfiguration()
    {
    	ConfigSet result = new ConfigSet();
    	
    	for (int i=0; i<SOURCES.length; i++)
    	{
    		result._audioSource = SOURCES[i];
    		for (int c=0; c<CHANNELS.length; c++)
    		{
    			result._channelConfiguration = CHANNELS[c];
    			for (int e=0; e<ENCODINGS.length; e++)
    			{
    				result._encoding = ENCODINGS[e];
		    		for (int r=0; r<RATES.length; r++)
		    		{
		    			result._audioRateInHz = RATES[r];
		    			
		    			if (testConfiguration(result))
		    			{
		    				return result;
		    			}
		    		}
    			}
    		}
    	}
    	
    	return null;
    }
    
    public boolean testConfiguration(ConfigSet configSet)
    {
        try {
            int bufferSize = AudioRecord.getMinBufferSize(
                    configSet._audioRateInHz,
                    configSet._channelConfiguration,
                    configSet._encoding);

            // getMinBufferSize returns a negative error code for combinations the device rejects,
            // so any value of zero or below fails the test.
            if (bufferSize <= 0) {
                return false;
            }

            audioRecord = new AudioRecord(
            		configSet._audioSource,
                    configSet._audioRateInHz,
                    configSet._channelConfiguration,
                    configSet._encoding,
                    bufferSize);
            // A construction that throws, or an object left uninitialized, counts as unsupported.
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                return true;
            }

        } catch (Throwable t) {
        }

        return false;
    }
	
	class AudioRecordRunnable implements Runnable {

		@Override
		public void run() {
            // Raised to urgent-audio priority so reads keep pace with the hardware and samples
            // aren't lost.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            // Audio
            int bufferSize;
            short[] audioData;

            int bufferReadResult;

            bufferSize = AudioRecord.getMinBufferSize( _config._audioRateInHz, _config._channelConfiguration, _config._encoding);
            audioRecord = new AudioRecord(_config._audioSource, _config._audioRateInHz, _config._channelConfiguration, _config._encoding, bufferSize);

            // The array has one short per byte of the minimum buffer size, for example 3584 shorts
            // for 3584 bytes, which is twice the minimum in bytes.
            audioData = new short[bufferSize];

            Log.d(TAG, "audioRecord.startRecording()");
            audioRecord.startRecording();

            /* ffmpeg_audio encoding loop */
            while (runAudioThread) {
            	bufferReadResult = audioRecord.read(audioData, 0, audioData.length);
            	// A local copy is taken so that stop() nulling the field between the check and the
            	// call cannot cause a null dereference.
            	FFmpegFrameRecorder recorder = _recorder;
            	// read returns zero or a negative error code when it delivers no samples, and
            	// wrapping with bufferReadResult passes only the samples actually read.
            	if (bufferReadResult > 0 && recorder != null)
            	{
            		try {
    					recorder.record(ShortBuffer.wrap(audioData, 0, bufferReadResult));
    				} catch (FrameRecorder.Exception e) {
    					Log.v(TAG,e.getMessage());
    					e.printStackTrace();
    				}
                }
            }
            Log.v(TAG,"AudioThread Finished, release audioRecord");

            /* encoding finish, release recorder */
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;

                Log.v(TAG,"audioRecord released");
            }
		}
	}

	private Thread audioThread;
    volatile boolean runAudioThread = true;
    private AudioRecord audioRecord;
    private AudioRecordRunnable audioRecordRunnable;
    private FFmpegFrameRecorder _recorder;
    
    /**
     * Depends on init() having found a configuration. A mono or default mask gives 1, stereo gives
     * 2, and any other mask gives 0.
     */
    public int getChannels()
    {
    	int result = 0;
    	
    	switch (_config._channelConfiguration)
		{
			case AudioFormat.CHANNEL_IN_DEFAULT:
			case AudioFormat.CHANNEL_IN_MONO:
				result = 1;
				break;
			case AudioFormat.CHANNEL_IN_STEREO:
				result = 2;
				break;

		}
    	
    	return result;
    }

}
