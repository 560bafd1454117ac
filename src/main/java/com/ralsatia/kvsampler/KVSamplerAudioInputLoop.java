/*
 * Captures mono 16-bit microphone audio at 44100 Hz on its own thread and passes each full
 * 512-byte block to the native library. The activity creates, starts and drops the thread and
 * drives it through three volatile flags. Setting running to false ends the loop, and the thread
 * then releases the recorder. While either active or recording is false, it sleeps in 10 ms steps
 * without reading. detectMicrophone checks the system feature and tries a trial open, tells the
 * native side the result and returns it.
 */
package com.ralsatia.kvsampler;

import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

class KVSamplerAudioInputLoop extends Thread
{
	private AudioRecord	recorder;
	private int 		bufferSize;
	public boolean 		idle;
	public volatile boolean recording;
	/**
	 * Set to false to end the thread; there is no way to restart it, so a new object is made
	 * instead.
	 */
	public volatile boolean running;
	/**
	 * Lifecycle switch, false while the activity is paused; reads happen only when it and
	 * recording are both true.
	 */
	public volatile boolean active;
	byte[]				buffer;
	
	KVSamplerAudioInputLoop()
	{
		int frequency = 44100;
		int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
		int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
		int minBufferSize = AudioRecord.getMinBufferSize( frequency, channelConfiguration, audioEncoding );

		recorder = new AudioRecord( MediaRecorder.AudioSource.VOICE_RECOGNITION, frequency, channelConfiguration, audioEncoding, minBufferSize );

		// 512 bytes are 256 16-bit mono samples, about 5.8 ms of sound at 44100 Hz.
		bufferSize = 512;
				
		buffer = new byte[ bufferSize ]; // 16 bit samples
		recording = false;
		running = true;
		active = false;
		idle = false;
	}
	
	private static boolean canOpenMicrophone() 
	{
	    try 
	    {
			final int frequency = 44100;
			final int channel = AudioFormat.CHANNEL_IN_MONO;
			final int format = AudioFormat.ENCODING_PCM_16BIT;
			int buffsize = AudioRecord.getMinBufferSize( frequency, channel, format );

			// buffsize is -2 AUDIORECORD_ERROR_BAD_VALUE if it cannot obtain a microphone
			if (buffsize != AudioRecord.ERROR_BAD_VALUE) 
			{
			    AudioRecord testRecorder = new AudioRecord( MediaRecorder.AudioSource.VOICE_RECOGNITION, frequency, channel, format, buffsize );
			    // Only a recorder that reaches STATE_INITIALIZED counts as a working microphone;
			    // an IllegalArgumentException from the constructor gives false.
			    if ( testRecorder.getState() == AudioRecord.STATE_INITIALIZED ) 
			    {
			        testRecorder.release();
			        return true;
			    }
			}
	    } 
	    catch (IllegalArgumentException e) 
	    {
	    }

    	return false;
	}

	public static boolean detectMicrophone( KVSamplerActivity a ) 
	{
		boolean hasMicrophone = a.getPackageManager().hasSystemFeature( PackageManager.FEATURE_MICROPHONE );

		// Also try a quick open to see if it works
		if ( hasMicrophone )
		{
			hasMicrophone = canOpenMicrophone();
		}
		
		nativeHasMicrophone( hasMicrophone );
		return hasMicrophone;
	}

	// /////////////////////////////////////////////////////////////////////////
	// JNI methods that call C code in libkvsampler.so
	private static native void nativeWriteInput( byte[] buffer );
	private static native void nativeHasMicrophone( boolean state );

	// /////////////////////////////////////////////////////////////////////////
	// Recording thread
	@Override public void run()
	{
		// A recorder that failed to initialise makes the thread end at once, without ever
		// recording.
		if ( recorder == null || recorder.getState() == AudioRecord.STATE_UNINITIALIZED )
			return;

		Log.d( "KVSampler", "Starting REC thread, active = " + active + " recording = " + recording + " running = " + running );
		
		recorder.startRecording();
		
		while ( running )
		{
			if ( ! active || ! recording )
			{
				idle = true;
				try {
					sleep( 10 );
				} catch (Exception e) {
				}
				continue;
			}
			// Only a whole block is passed on; a short read or an error code would leave stale
			// bytes in the buffer.
			if ( recorder.read( buffer, 0, bufferSize ) == bufferSize )
				nativeWriteInput( buffer );
		}

		recorder.stop();
		recorder.release();
		recorder = null;

		Log.d( "KVSampler", "Audio thread stopping" );
	}
};
