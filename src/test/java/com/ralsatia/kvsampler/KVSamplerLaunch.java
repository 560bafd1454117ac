package com.ralsatia.kvsampler;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.ralsatia.kvsampler.stub.NativeEngine;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: Robolectric hosts KVSamplerActivity as a launcher would, with the file named by
 * -Dkvsampler.file, draws one frame and prints the calls that the engine stand-in received.
 * Run by: mvn -q test -Dtest=KVSamplerLaunch
 */
@RunWith( RobolectricTestRunner.class )
public class KVSamplerLaunch
{
	@Test public void launch()
	{
		// Without a mounted card, the activity shows its no-card dialog and exits.
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
		String file = System.getProperty( "kvsampler.file" );
		// Without the property, the activity starts as a launcher would, with no file.
		Intent intent = file == null ? new Intent( Intent.ACTION_MAIN ) : new Intent( Intent.ACTION_VIEW, Uri.fromFile( new File( file ) ) );
		ActivityController<KVSamplerActivity> controller = Robolectric.buildActivity( KVSamplerActivity.class, intent ).create().start().resume();

		// The GL thread does not draw under Robolectric, so its calls are made here
		KVSamplerRenderer renderer = ( (KVSamplerGLSurfaceView) shadowOf( controller.get() ).getContentView() ).renderer;
		renderer.onSurfaceCreated( null, null );
		renderer.onSurfaceChanged( null, 1280, 800 );
		renderer.onDrawFrame( null );

		// Pause and stop come before printing, so the calls they cause are printed too.
		controller.pause().stop();
		System.out.print( NativeEngine.calls() );
	}
}
