/*
 * Tests KVSamplerActivity under Robolectric. Each test launches it through
 * KVSamplerTestBase.launch and drives it with commands, either passed to handleCommand or queued
 * with NativeEngine.queueCommand before launch. It then checks the activity's state (orientation,
 * window flags, started intents, dialogs) and the exact call log from NativeEngine.calls. Because
 * calls() forgets what it returns, calling it just to discard the log makes later equality checks
 * cover only what follows.
 */
package com.ralsatia.kvsampler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.ralsatia.kvsampler.stub.NativeEngine;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPackageManager;

public class KVSamplerActivityTest extends KVSamplerTestBase
{
	private static final String SONG = "/sdcard/KVSampler/songs/beat.kvs";

	/**
	 * The expected nativeSetScreenSize value below is asserted under these screen qualifiers, so
	 * changing them can change that line.
	 */
	@Test @Config( qualifiers = "w480dp-h640dp-mdpi" )
	public void startTellsTheEngineAndRunsItsCommands()
	{
		// Queued before launch, so one of the two nativeConsumeReturnCode calls made during start
		// hands it back and the activity runs it; screenCommandsAndFocus shows that 0x400 gives
		// the landscape orientation asserted below.
		NativeEngine.queueCommand( 0x400 );
		launch( new Intent( Intent.ACTION_VIEW, Uri.parse( "file://" + SONG ) ) );

		String root = Environment.getExternalStorageDirectory().getPath() + "/";
		// Checked with contains because other calls surround this block, but these calls must
		// arrive in exactly this order. The root path ends in "/", and the launch file is set only
		// after the machines are created.
		assertTrue( NativeEngine.calls().contains( "nativeSetOSVersion 35\nnativeHasMicrophone 0\n"
			+ "nativeSetAPKPath " + activity.getApplicationInfo().sourceDir + "\nnativeSetRootPath " + root
			+ "\nnativeSetScreenSize 5000\nnativeCreateMachines\nnativeConsumeReturnCode\nnativeConsumeReturnCode\n"
			+ "nativeSetLaunchFile " + SONG + "\n" ) );
		assertEquals( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation() );
		assertTrue( shadowOf( activity ).getContentView() instanceof KVSamplerGLSurfaceView );
		int flags = activity.getWindow().getAttributes().flags;
		assertTrue( ( flags & WindowManager.LayoutParams.FLAG_FULLSCREEN ) != 0 );
		assertTrue( ( flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON ) != 0 );
	}

	@Test public void fileOpenedWhileRunningGoesToTheEngine()
	{
		launch( new Intent( Intent.ACTION_MAIN ) );
		// Under ACTION_MAIN no launch file is set, and this calls() also clears the log so the
		// equality below sees only what newIntent caused.
		assertFalse( NativeEngine.calls().contains( "nativeSetLaunchFile" ) );
		controller.newIntent( new Intent( Intent.ACTION_VIEW, Uri.parse( "file://" + SONG ) ) );
		// Exact equality proves that a VIEW intent arriving while running produces this one call
		// and nothing else.
		assertEquals( "nativeSetLaunchFile " + SONG + "\n", NativeEngine.calls() );
	}

	@Test public void pageCommandsOpenTheirOwnAddresses()
	{
		launch( new Intent( Intent.ACTION_MAIN ) );
		ShadowActivity shadow = shadowOf( activity );
		Set<Uri> pages = new HashSet<>();
		// Each of these seven commands must start exactly one ACTION_VIEW activity; collecting the
		// URIs into a set and expecting size 7 proves every address differs.
		for ( int command : new int[] { 16, 128, 32, 64, 8388608, 4, 0x1000 } )
		{
			activity.handleCommand( command );
			Intent page = shadow.getNextStartedActivity();
			assertEquals( Intent.ACTION_VIEW, page.getAction() );
			pages.add( page.getData() );
		}
		assertEquals( 7, pages.size() );

		// Command 8 starts no activity at all.
		activity.handleCommand( 8 );
		assertNull( shadow.getNextStartedActivity() );

		// Command 1048576 opens whatever song URL the engine reports, not a fixed address.
		NativeEngine.setSongURL( "http://songs.example/beat.kvs" );
		activity.handleCommand( 1048576 );
		assertEquals( Uri.parse( "http://songs.example/beat.kvs" ), shadow.getNextStartedActivity().getData() );
	}

	@Test public void screenCommandsAndFocus()
	{
		launch( new Intent( Intent.ACTION_MAIN ) );
		activity.handleCommand( 0x400 );
		assertEquals( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation() );
		activity.handleCommand( 0x401 );
		assertEquals( ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation() );

		// Command 2 clears FLAG_KEEP_SCREEN_ON and command 3 sets it again.
		activity.handleCommand( 2 );
		assertEquals( 0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		activity.handleCommand( 3 );
		assertTrue( ( activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON ) != 0 );

		// Gaining window focus must set SYSTEM_UI_FLAG_FULLSCREEN on the GL view, not only on the
		// window.
		controller.windowFocusChanged( true );
		assertTrue( ( glView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN ) != 0 );

		activity.handleCommand( 33554432 );
		assertTrue( activity.isFinishing() );
	}

	@Test public void exportedTrackIsScanned()
	{
		launch( new Intent( Intent.ACTION_MAIN ) );
		NativeEngine.setExportedTrack( "/sdcard/KVSampler/export/beat.wav" );
		// Command 0x2000 hands the engine's exported path to the media scanner; Set.of requires
		// exactly that one path.
		activity.handleCommand( 0x2000 );
		assertEquals( Set.of( "/sdcard/KVSampler/export/beat.wav" ), ShadowMediaScannerConnection.getSavedPaths() );
	}

	@Test public void ttsToolRoundTrip()
	{
		launch( new Intent( Intent.ACTION_MAIN ) );
		ShadowActivity shadow = shadowOf( activity );
		// With the tool not installed, the command only opens a VIEW address for the tool's
		// package instead of starting it.
		activity.handleCommand( 2097152 );
		assertEquals( Uri.parse( "market://details?id=com.polynomialc.vocality.tts" ), shadow.getNextStartedActivity().getData() );

		ComponentName tool = new ComponentName( "com.polynomialc.vocality.tts", "com.polynomialc.vocality.tts.Main" );
		ShadowPackageManager pm = shadowOf( activity.getPackageManager() );
		// Registering the tool with a MAIN/LAUNCHER filter lets the package manager resolve it, so
		// the same command now starts it for a result.
		pm.addActivityIfNotPresent( tool );
		IntentFilter launcher = new IntentFilter( Intent.ACTION_MAIN );
		launcher.addCategory( Intent.CATEGORY_LAUNCHER );
		pm.addIntentFilterForActivity( tool, launcher );
		activity.handleCommand( 2097152 );

		ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
		String samples = Environment.getExternalStorageDirectory().getPath() + "/KVSampler/samples/";
		// The tool is started with request code 0, the custom action and an output_folder that is
		// the samples directory ending in "/".
		assertEquals( 0, started.requestCode );
		assertEquals( tool, started.intent.getComponent() );
		assertEquals( "com.ralsatia.THIRDPARTYTOOL", started.intent.getAction() );
		assertEquals( samples, started.intent.getStringExtra( "output_folder" ) );

		// Discards earlier calls so the final equality also proves that the cancelled result
		// loaded nothing.
		NativeEngine.calls();
		shadow.receiveResult( started.intent, Activity.RESULT_CANCELED, new Intent().putExtra( "output_file", "no.wav" ) );
		// Each receiveResult needs a fresh started intent, so the command is issued again before
		// the RESULT_OK round.
		activity.handleCommand( 2097152 );
		started = shadow.getNextStartedActivityForResult();
		shadow.receiveResult( started.intent, Activity.RESULT_OK, new Intent().putExtra( "output_file", "voice.wav" ) );
		// The loaded path is the samples folder joined with the returned output_file name.
		assertEquals( "nativeLoadWAV " + samples + "voice.wav\n", NativeEngine.calls() );
	}

	@Test public void missingCardDialogExits()
	{
		// Overrides the mounted state set by the base class; it must be set before launch, because
		// the check happens while starting.
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_REMOVED );
		launch( new Intent( Intent.ACTION_MAIN ) );
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals( activity.getString( R.string.nosdcard ), shadowOf( dialog ).getTitle() );
		dialog.getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
		// The button click posts its handling to the main looper, so the looper must be idled
		// before finishing can be observed.
		shadowOf( Looper.getMainLooper() ).idle();
		assertTrue( activity.isFinishing() );
	}
}
