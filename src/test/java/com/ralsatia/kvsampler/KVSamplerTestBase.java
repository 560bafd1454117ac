package com.ralsatia.kvsampler;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.ralsatia.kvsampler.stub.NativeEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Builds KVSamplerActivity as the host would, on a mounted card, against the engine stand-in, and
 * ends it after each test so that its audio threads stop.
 */
@RunWith( RobolectricTestRunner.class )
public abstract class KVSamplerTestBase
{
	ActivityController<KVSamplerActivity> controller;
	KVSamplerActivity activity;

	@Before public void mountCard()
	{
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
		// Drops calls left by earlier tests, so each test's log starts empty.
		NativeEngine.calls();
	}

	KVSamplerActivity launch( Intent intent )
	{
		// setup() runs create, start, postCreate, resume and visible.
		controller = Robolectric.buildActivity( KVSamplerActivity.class, intent ).setup();
		activity = controller.get();
		return activity;
	}

	KVSamplerGLSurfaceView glView()
	{
		return (KVSamplerGLSurfaceView) shadowOf( activity ).getContentView();
	}

	@After public void close()
	{
		// Reset first: with background audio on, output would go on through the stop that close
		// performs.
		NativeEngine.setBackgroundAudio( false );
		if ( controller != null )
			controller.close();
	}
}
