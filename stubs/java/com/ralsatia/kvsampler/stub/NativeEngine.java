/*
 * Control of the engine stand-in (stubs/kvsampler.c), for the tests and the start: not part of
 * the app. It loads the same library as the activity, so both see one engine.
 */
package com.ralsatia.kvsampler.stub;

public final class NativeEngine
{
	static
	{
		System.loadLibrary( "kvsampler" );
	}

	/** Queues a command for nativeConsumeReturnCode or nativeRender to hand back. */
	public static native void queueCommand( int command );

	/** The calls received since the last call of this, a line each, then forgets them. */
	public static native String calls();

	public static native void setBackgroundAudio( boolean on );
	public static native void setExportedTrack( String path );
	public static native void setSongURL( String url );

	private NativeEngine()
	{
	}
}
