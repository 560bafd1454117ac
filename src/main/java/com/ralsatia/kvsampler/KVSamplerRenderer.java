/*
 * Forwards the GLSurfaceView renderer callbacks to the native library and translates touch events
 * into per-pointer begin, move and end calls. onDrawFrame runs on the GL thread. Any non-zero
 * value from the native render is passed to the activity's handleCommand there, so at most one
 * command is handled per frame. Touch coordinates are truncated to whole pixels, and a cancel
 * resets all touches.
 */
package com.ralsatia.kvsampler;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class KVSamplerRenderer implements GLSurfaceView.Renderer
{
	public KVSamplerActivity activity;

	// /////////////////////////////////////////////////////////////////////////
    // JNI methods that call C code in libkvsampler.so
	private static native void nativeInitGraphics();
	private static native void nativeResize( int w, int h );
	private static native int nativeRender();
	private static native void nativeTouchBegin( int id, int x, int y );
	private static native void nativeTouchWhile( int id, int x, int y );
	private static native void nativeTouchEnd( int id, int x, int y );
	private static native void nativeResetTouches();

	static public void handleTouch( MotionEvent event )
	{	
		// For multitouch all the touch messages come via this method, we just have to figure out what's what.
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		try {
			switch( action )
			{
			case MotionEvent.ACTION_MOVE:
			{
				int n = event.getPointerCount();
				for ( int i = 0; i < n; ++i )
					nativeTouchWhile( event.getPointerId( i ), (int)event.getX( i ), (int)event.getY( i ) );
				break;
			}
			case MotionEvent.ACTION_DOWN:
				nativeTouchBegin( event.getPointerId( 0 ), (int)event.getX( 0 ), (int)event.getY( 0 ) );
				break; 
				
			case MotionEvent.ACTION_POINTER_DOWN: 
			{
				// Shifting the whole action gives the pointer index. For a second finger down the
				// action is 0x0105, and 0x0105 >> 8 = 1.
				final int index = event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
				nativeTouchBegin( event.getPointerId( index ), (int)event.getX( index ), (int)event.getY( index ) );
				break; 
			}
			case MotionEvent.ACTION_UP:
				nativeTouchEnd( event.getPointerId( 0 ), (int)event.getX( 0 ), (int)event.getY( 0 ) );
				break; 
				
			case MotionEvent.ACTION_POINTER_UP: 
			{
				final int index = event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
				nativeTouchEnd( event.getPointerId( index ), (int)event.getX( index ), (int)event.getY( index ) );
				break; 
			}

			case MotionEvent.ACTION_CANCEL:
				nativeResetTouches();
				break; 
				
            default:
            	break;
			}
		}
		catch ( Exception e )
		{
			// invalid pointer indices are ignored
		} 
		
	}    
    
	// /////////////////////////////////////////////////////////////////////////
	// Renderer callbacks, forwarded to the native layer
	@Override public void onDrawFrame( GL10 gl )
	{
		// Draws the frame and returns 0 when there is no command for the activity.
		int cmd = nativeRender();
		if ( cmd != 0 )
			activity.handleCommand( cmd );
	}	

	@Override public void onSurfaceChanged( GL10 gl, int width, int height )
	{
		nativeResize( width, height );
	}

	// Called when the surface is created or recreated.
	private GL10 gl;
	@Override public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		this.gl = gl;
		// Native graphics are set up again each time the surface is recreated.
		nativeInitGraphics();
	}
	
	public KVSamplerRenderer( KVSamplerActivity a )
	{
		activity = a;
	}
}
