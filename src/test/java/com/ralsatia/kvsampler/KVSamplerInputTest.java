/*
 * Tests that key events, multi-touch events and renderer callbacks on KVSamplerActivity become the
 * expected NativeEngine call lines, in order. Keys go through the decor view's pre-IME dispatch,
 * touches through dispatchTouchEvent, and renderer callbacks are called directly with null GL
 * arguments.
 */
package com.ralsatia.kvsampler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.ralsatia.kvsampler.stub.NativeEngine;

import org.junit.Test;

public class KVSamplerInputTest extends KVSamplerTestBase
{
	private static void key( View target, int action, int code, int repeat )
	{
		// Down time and event time are 0; only the action, key code and repeat count vary.
		target.dispatchKeyEventPreIme( new KeyEvent( 0, 0, action, code, repeat ) );
	}

	@Test public void keysReachTheEngineWithItsCodes()
	{
		launch( new Intent( Intent.ACTION_MAIN ) );
		View decor = activity.getWindow().getDecorView();
		NativeEngine.calls();
		// Each key is pressed, repeated once and released, and the log has one down and one up per
		// key, so repeats are dropped. The codes become 67, 55, 8, 16 and 0 in turn.
		for ( int code : new int[] { KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_F1 } )
		{
			key( decor, KeyEvent.ACTION_DOWN, code, 0 );
			key( decor, KeyEvent.ACTION_DOWN, code, 1 );
			key( decor, KeyEvent.ACTION_UP, code, 0 );
		}
		assertEquals( "nativeOnKeyDown 67\nnativeOnKeyUp 67\nnativeOnKeyDown 55\nnativeOnKeyUp 55\nnativeOnKeyDown 8\nnativeOnKeyUp 8\n"
			+ "nativeOnKeyDown 16\nnativeOnKeyUp 16\nnativeOnKeyDown 0\nnativeOnKeyUp 0\n", NativeEngine.calls() );

		// A volume key is not consumed and makes no engine call, so the system can handle it.
		assertFalse( decor.dispatchKeyEventPreIme( new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP ) ) );
		assertEquals( "", NativeEngine.calls() );

		// Back, menu and search become nativeOnSystemKey 0, 1 and 3 on key down.
		key( decor, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0 );
		key( decor, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU, 0 );
		key( decor, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH, 0 );
		assertEquals( "nativeOnSystemKey 0\nnativeOnSystemKey 1\nnativeOnSystemKey 3\n", NativeEngine.calls() );
	}

	/**
	 * xy holds one x,y pair per pointer, in the same order as ids; the remaining obtain arguments
	 * are zero, with a precision of 1.
	 */
	private static MotionEvent touch( int action, int[] ids, int... xy )
	{
		MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[ ids.length ];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ ids.length ];
		for ( int i = 0; i < ids.length; i++ )
		{
			pointers[ i ] = new MotionEvent.PointerProperties();
			pointers[ i ].id = ids[ i ];
			coords[ i ] = new MotionEvent.PointerCoords();
			coords[ i ].x = xy[ 2 * i ];
			coords[ i ].y = xy[ 2 * i + 1 ];
		}
		return MotionEvent.obtain( 0, 0, action, ids.length, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0 );
	}

	@Test public void touchesReachTheEngineWithPointerIds()
	{
		launch( new Intent( Intent.ACTION_MAIN ) );
		NativeEngine.calls();
		int[] one = { 3 }, two = { 3, 7 }, second = { 7 };
		activity.dispatchTouchEvent( touch( MotionEvent.ACTION_DOWN, one, 10, 20 ) );
		// Pointer index 1 shifted into the action marks the second pointer, id 7, as the one going
		// down, so only it begins.
		activity.dispatchTouchEvent( touch( MotionEvent.ACTION_POINTER_DOWN | ( 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT ), two, 10, 20, 30, 40 ) );
		// A move reports every pointer in the event.
		activity.dispatchTouchEvent( touch( MotionEvent.ACTION_MOVE, two, 11, 21, 31, 41 ) );
		// No index is shifted, so index 0 (id 3) is the pointer that ends.
		activity.dispatchTouchEvent( touch( MotionEvent.ACTION_POINTER_UP, two, 11, 21, 31, 41 ) );
		activity.dispatchTouchEvent( touch( MotionEvent.ACTION_UP, second, 32, 42 ) );
		activity.dispatchTouchEvent( touch( MotionEvent.ACTION_DOWN, second, 50, 60 ) );
		// Cancel yields nativeResetTouches and no end call for id 7.
		activity.dispatchTouchEvent( touch( MotionEvent.ACTION_CANCEL, second, 50, 60 ) );
		assertEquals( "nativeTouchBegin 3 10 20\nnativeTouchBegin 7 30 40\nnativeTouchWhile 3 11 21\nnativeTouchWhile 7 31 41\n"
			+ "nativeTouchEnd 3 11 21\nnativeTouchEnd 7 32 42\nnativeTouchBegin 7 50 60\nnativeResetTouches\n", NativeEngine.calls() );
	}

	@Test public void rendererForwardsFramesAndRunsTheirCommands()
	{
		launch( new Intent( Intent.ACTION_MAIN ) );
		KVSamplerRenderer renderer = glView().renderer;
		NativeEngine.calls();
		renderer.onSurfaceCreated( null, null );
		renderer.onSurfaceChanged( null, 800, 480 );
		renderer.onDrawFrame( null );
		// Queued between frames, so the second nativeRender hands it back and the activity runs
		// it, which gives landscape.
		NativeEngine.queueCommand( 0x400 );
		renderer.onDrawFrame( null );
		assertEquals( "nativeInitGraphics\nnativeResize 800 480\nnativeRender\nnativeRender\n", NativeEngine.calls() );
		assertEquals( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation() );
	}
}
