/*
 * Full-screen OpenGL ES 2 view that hosts the renderer and routes input to native code. Touch
 * events go unchanged to the renderer's static handler. Back, menu and search presses go to the
 * activity's system-key call. Other keys are translated to the native key numbering before
 * key-down and key-up calls, and keys without a mapping are sent as 0.
 */
package com.ralsatia.kvsampler;

import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;

class KVSamplerGLSurfaceView extends GLSurfaceView
{
	KVSamplerActivity activity;
	KVSamplerRenderer renderer;

	public KVSamplerGLSurfaceView( KVSamplerActivity a )
	{
		super( a );
		// Must come before setRenderer so that an OpenGL ES 2 context is created.
		setEGLContextClientVersion( 2 );

		activity = a;
		renderer = new KVSamplerRenderer( a );
		setRenderer( renderer );				

		// Focus is needed for key events to reach this view.
		setFocusableInTouchMode(true);
		// (for getting hardware keys, eg. back)
		requestFocus();
	}

	// /////////////////////////////////////////////////////////////////////////
	private static int mapKeyCode( int keyCode )
	{
		// Relies on the letter and digit key codes being contiguous, so KEYCODE_C gives 65 + 2 =
		// 67 and KEYCODE_7 gives 48 + 7 = 55.
		if ( keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z )
			keyCode = 65 + ( keyCode - KeyEvent.KEYCODE_A );
		else if ( keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9 )
			keyCode = 48 + ( keyCode - KeyEvent.KEYCODE_0 );
		else
		{
			switch ( keyCode )
			{
			case KeyEvent.KEYCODE_DEL:
				keyCode = 8;
				break;
			case KeyEvent.KEYCODE_ENTER:
				keyCode = 13;
				break;
			case KeyEvent.KEYCODE_SPACE:
				keyCode = 32;
				break;
			case KeyEvent.KEYCODE_PAGE_UP:
				keyCode = 33;
				break;
			case KeyEvent.KEYCODE_PAGE_DOWN:
				keyCode = 34;
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				keyCode = 38;
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				keyCode = 40;
				break;
			case KeyEvent.KEYCODE_MINUS:
				keyCode = 189;
				break;
			case KeyEvent.KEYCODE_EQUALS:
				keyCode = 187;
				break;
			case KeyEvent.KEYCODE_GRAVE:
				keyCode = 192;
				break;
			case KeyEvent.KEYCODE_LEFT_BRACKET:
				keyCode = 219;
				break;
			case KeyEvent.KEYCODE_RIGHT_BRACKET:
				keyCode = 221;
				break;
			case KeyEvent.KEYCODE_SEMICOLON:
				keyCode = 186;
				break;
			case KeyEvent.KEYCODE_COMMA:
				keyCode = 188;
				break;
			case KeyEvent.KEYCODE_PERIOD:
				keyCode = 190;
				break;
			case KeyEvent.KEYCODE_SLASH:
			case KeyEvent.KEYCODE_NUMPAD_DIVIDE: 
				keyCode = 191;
				break;
			case KeyEvent.KEYCODE_ESCAPE:
			case KeyEvent.KEYCODE_BACK:
				keyCode = 27;
				break;

			case KeyEvent.KEYCODE_SHIFT_LEFT: 
			case KeyEvent.KEYCODE_SHIFT_RIGHT:
				keyCode = 16;
				break;
			// Unlisted keys become 0 and are still passed on by the key handler.
			default: 
				keyCode = 0;
				break;
			}
		}
		return keyCode;
	}
	
	@Override public boolean dispatchKeyEventPreIme( KeyEvent event )
	{
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		boolean handled = false;
		
		// Runs before any input method sees the key. Back, menu and search on key-down are
		// reported but not consumed, so normal dispatch still gets them.
		if ( action == KeyEvent.ACTION_DOWN )
		{
			// Process special 'system-wide' keys to push into c code
			if ( keyCode == KeyEvent.KEYCODE_BACK )
			{
				KVSamplerActivity.nativeOnSystemKey( 0 );
			}
			else if ( keyCode == KeyEvent.KEYCODE_MENU )
			{
				KVSamplerActivity.nativeOnSystemKey( 1 );
			}
			else if ( keyCode == KeyEvent.KEYCODE_SEARCH )
			{
				KVSamplerActivity.nativeOnSystemKey( 3 );
			}

			// volume keys are left to the system
			else if ( keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_MUTE )
			{
				// Process 'normal' keys push into c code, ignoring auto-repeat
				if ( event.getRepeatCount() == 0 )
				{
					keyCode = mapKeyCode( keyCode );
					nativeOnKeyDown( keyCode );
					handled = true;
				}
			}
		}
		else if ( action == KeyEvent.ACTION_UP )
		{
			// Every key-up is mapped, sent and consumed, including system and volume keys.
			keyCode = mapKeyCode( keyCode );
			nativeOnKeyUp( keyCode );
			handled = true;
		}

		return handled;
	}
	
	// /////////////////////////////////////////////////////////////////////////
	// JNI methods that call C code in libkvsampler.so
	public static native void nativeOnKeyDown( int key );
	public static native void nativeOnKeyUp( int key );

	// /////////////////////////////////////////////////////////////////////////
	// Main screen input
	@Override public boolean dispatchTouchEvent( MotionEvent event )
	{
		KVSamplerRenderer.handleTouch( event );
		return true;
	}
};
