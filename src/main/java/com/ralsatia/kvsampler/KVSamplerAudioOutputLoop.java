/*
 * Plays 16-bit stereo audio at 44100 Hz through a streaming AudioTrack. Each pass of the thread
 * has the native library fill the buffer, then writes it to the track. setBufferFrames must run
 * before start so that the buffer exists. Clearing running ends the loop and releases the track.
 */
package com.ralsatia.kvsampler;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

class KVSamplerAudioOutputLoop extends Thread
{
	private AudioTrack 	track;
	private int 		minBufferSize;
	private byte[] 		buffer;
	private int 		frameBytes;
	private volatile boolean loopExited;
	public volatile boolean running;
	public volatile boolean writeEnabled;
	
	KVSamplerAudioOutputLoop()
	{
		minBufferSize = AudioTrack.getMinBufferSize( 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT );
		track = new AudioTrack( AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM );
		loopExited = false;
		// Running from the start, so that a stop that comes before run() is not overwritten.
		running = true;
		writeEnabled = false;
	}
	
	private static native void nativeProcess( byte[] buffer );
	
	public final void setBufferFrames( int newFrames )
	{
		// wait for the loop to stop writing
		boolean resume = true;
		if ( isAlive() )
		{
			resume = writeEnabled;
			loopExited = false;
			writeEnabled = false;
			// Waits until the loop reports it is idle, so the buffer is never replaced during a
			// write. The wait is skipped before start because the loop would never report.
			while ( ! loopExited )
				;
		}
		
		// set params
		frameBytes = Math.min( newFrames * 4, minBufferSize );
		buffer = new byte[ frameBytes ];
		
		// tell native layer
		KVSamplerAudioOutputManager.setProcessBuffer( frameBytes / 4 );
		
		// start again, unless output was paused
		writeEnabled = resume;
	} 

	@Override public void run()
	{
		loopExited = false;
		if ( track != null )
		{
			track.play();
			
			while ( running )
			{
				if ( ! writeEnabled )
				{
					loopExited = true;
					try { 
						sleep( 10 ); 
					} catch (Exception e) {
					}
					continue;
				}
				nativeProcess( buffer );
				track.write( buffer, 0, frameBytes );
			}
		
			track.stop();
			track.release();
		}
	}
}
