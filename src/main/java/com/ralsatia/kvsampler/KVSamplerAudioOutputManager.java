package com.ralsatia.kvsampler;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Build;

/**
 * Chooses between the Java AudioTrack loop and the native OpenSL ES output and keeps them from
 * running together.
 */
class KVSamplerAudioOutputManager
{
	private boolean useOpenSL;
	private KVSamplerAudioOutputLoop outputLoop;
	private boolean started;
	private int bufferFrames;

	// JNI methods that call C code in libkvsampler.so
	private static native void setNumBuffersSL( int n );
	private static native void setPlayStateSL( boolean play );
	private static native void startSL();
	private static native void shutdownSL();
	
	public static native void wantResample( boolean wantResample );
	private static native void nativeSetLatency( int buffer );
	private static native void nativeSetProcessBufferSize( int buffer );
	private static native void nativeCanUseOpenSL( boolean canUse );
	
	public KVSamplerAudioOutputManager()
	{
		useOpenSL = false;
		outputLoop = null;
		started = false;
		bufferFrames = 256;
		
		// for JNI implementation this is highest minimum that will ever be used
		nativeSetLatency( AudioTrack.getMinBufferSize( 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT ) / 4 );
		
		// Also let native side know if it wants to attempt OpenSL ES for output
		nativeCanUseOpenSL( supportsOpenSL() );
	}

	public static void setProcessBuffer( int frames )
	{
		nativeSetProcessBufferSize( frames );
	}

	private static boolean supportsOpenSL()
	{
		// OpenSL ES was introduced in Android 2.3
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

    public final void start()
	{
		if ( ! started )
		{
			if ( useOpenSL )
			{
				// OpenSL always runs with 256-frame blocks; only the block count is set by
				// setBufferSize.
				nativeSetProcessBufferSize( 256 );
				nativeSetLatency( 256 );

				// start
				startSL();
			}
			else
			{
				// tell native layer max possible latency
				nativeSetLatency( AudioTrack.getMinBufferSize( 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT ) / 4 );
				
				// start audio loop
				outputLoop = new KVSamplerAudioOutputLoop();
				outputLoop.setBufferFrames( bufferFrames );
				outputLoop.start();
			}
			started = true;
		}
	}
    
	public final void setBufferSize( int choice )
	{
		if ( useOpenSL )
		{
			// restrict to 256 frame buffers
			// choice == 0: 4 buffers
			// choice == 1: 8 buffers
			// choice == 2: 16 buffers 
			// choice == 3: 32 buffers
			bufferFrames = 256;
			// Any choice other than 0 to 3 keeps 6 buffers.
			int buffers = 6;
			switch (choice)
			{
			case 0: buffers=4; break;
			case 1: buffers=8; break;
			case 2: buffers=16; break;
			case 3: buffers=32; break;
			}
			setNumBuffersSL( buffers );
		}
		else
		{
			// choice == 0: 128 frame buffers
			// choice == 1: 256 frame buffers (default)
			// choice == 2: 1024 frame buffers
			// choice == 3: 4096 frame buffers
			switch (choice)
			{
			case 0: bufferFrames=128; break;
			case 1: bufferFrames=256; break;
			case 2: bufferFrames=1024; break;
			case 3: bufferFrames=4096; break;
			}
			
			if ( outputLoop != null )
				outputLoop.setBufferFrames( bufferFrames );
		}
	}

    public final void setPaused( boolean paused )
	{
		if ( useOpenSL )
			setPlayStateSL( ! paused );
		else
		{
			// Requires start() to have run on the Java path, since outputLoop is null until then.
			outputLoop.writeEnabled = ! paused;
			// set lower priority during suspend
			outputLoop.setPriority( paused ? Thread.NORM_PRIORITY : Thread.MAX_PRIORITY );
		}
	}
	
    public final void stop()
	{
		if ( started )
		{
			if ( useOpenSL )
				shutdownSL();
			else
				outputLoop.running = false;
			started = false;
		}
	}
    
    public final void setUseOpenSL( boolean wantUse )
	{
    	if ( supportsOpenSL() )
    	{
    		// Switching while running stops the old backend, swaps the flag, then starts and
    		// unpauses the new one.
    		if ( useOpenSL != wantUse && started )
    		{
    			// restart output with the other backend
    			stop();
    			useOpenSL = wantUse;
    			start();
    			setPaused( false );
    		}
    		useOpenSL = wantUse;
    	}
	}
};
