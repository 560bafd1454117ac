/*
 * Runs the sampler's Android activity around a native library. onCreate loads the library,
 * extracting a copy from the APK when the normal load fails, and passes the OS version, APK path,
 * storage root, screen size and microphone state to it. It then creates the native machines.
 * handleCommand turns integer codes from the native side into intents, orientation, audio and
 * recording changes; the codes come both from the drain in onCreate and from each frame rendered
 * on the GL thread. The lifecycle callbacks start, pause and stop the audio output manager and the
 * microphone input thread, and leave output running when the native side reports background audio.
 */
package com.ralsatia.kvsampler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class KVSamplerActivity extends Activity
{
	/**
	 * Created in onCreate only after the native machines exist; onPause and onResume pass the
	 * lifecycle on to it.
	 */
	private GLSurfaceView glView;
	/**
	 * Points at the live activity from onCreate until onDestroy, and is null before and after.
	 */
	static public KVSamplerActivity instance;
	/**
	 * Created in onCreate before any command is handled, because handleCommand and the lifecycle
	 * callbacks use it without a null check.
	 */
	KVSamplerAudioOutputManager audioOutput;
	/**
	 * Null whenever no input thread exists; onStart, onStop and the 0x80000 command create or drop
	 * it, so each use here checks for null first.
	 */
	KVSamplerAudioInputLoop audioInput;
	/**
	 * Last recording request from the native side; on legacy tablets it alone decides whether an
	 * input thread is kept.
	 */
	private boolean recordRequested;
	private boolean immersive;
	/**
	 * True for the device models matched in onCreate; for them onStart only makes an input thread
	 * while recording is requested.
	 */
	private boolean legacyTablet;
	/**
	 * Result of detectMicrophone; onStart never starts an input thread while it is false.
	 */
	public boolean hasMicrophone;
	/**
	 * External storage path ending in a slash, so relative paths such as the sample folder can be
	 * appended directly.
	 */
	String rootPath;
	/**
	 * Set by the static block when the normal library load fails; onCreate then loads a copy taken
	 * from the APK.
	 */
	static public boolean libraryMissing = false;

	static
	{
		try
		{
			System.loadLibrary( "kvsampler" );
		}
		catch ( UnsatisfiedLinkError e )
		{
			// onCreate tries to load a copy extracted from the APK instead
			libraryMissing = true;
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// JNI methods that call C code in libkvsampler.so
	private static native void nativeCreateMachines();
	private static native void nativeGetSongURL( byte[] pathBuf );
	private static native int nativeSetPrefs( int pref, int value );
	private static native int nativeConsumeReturnCode();
	private static native void nativeSetRootPath( String s );
	private static native void nativeSetAPKPath( String s );
	private static native void nativeSetScreenSize( int mm );
	private static native void nativeOnQuickSave();
	private static native void nativeLoadWAV( String s );
	private static native boolean nativeBGAudio();
	/**
	 * Its return value is used as the number of bytes of path written into buf.
	 */
	private static native int nativeGetExportedTrackName( byte[] buf );
	private static native void nativeSetLaunchFile( String s );
	private static native void nativeSetOSVersion( int SDKVersion );
	/**
	 * Package-private so the surface view can forward the back, menu and search keys.
	 */
	static native boolean nativeOnSystemKey(int code);

	
	/**
	 * Check if the main memory card is mounted or not, and warn the user if not present.
	 */
	private void checkSdCard()
	{
		String sdState = Environment.getExternalStorageState();
		// The only button is Exit, wired to ExitDialogListener, so the user can only leave the app
		// from this dialog.
		if(! Environment.MEDIA_MOUNTED.equals(sdState) )
			new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.nosdcard)
			.setPositiveButton( R.string.exit, new ExitDialogListener( this ) ).show();

	}

	// /////////////////////////////////////////////////////////////////////////
	// Handles commands returned by the native layer
	public final void handleCommand( int command )
	{
		// Exact command values first, then the flag bits
		if ( command == 16 )
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/user/ExampleSamplerChannel/videos")));
		else if ( command == 128 )
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://sampler-vendor.example/docs/KVSampler/v3_1_0/index.html")));
		else if ( command == 32 )
			startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse("http://users.isp.example/developer/KVSamplerPurchaseHelp.html")) );
		else if ( command == 64 )
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=\"KVSampler content pack\"")));
		else if ( command == 8388608 )
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.sampler-vendor.example/KVSampler/skins")));
		else if ( command == 4 )
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ralsatia.KVSamplerkey")));
		else if ( command != 8 )
		{
			// Orientation flag: when no bit below 0x400 is set the screen locks to landscape, so
			// 0x400 gives landscape and 0x401 leaves the orientation unspecified.
			if ( (command & 0x400) != 0 )
			{
				if ( (command & 0x3ff) == 0 )
					setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
				else
					setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED );
			}
			else if ( (command & 0x200) == 0 )
			{
				// Reached only when bit 0x200 is clear, so a command with 0x200 set and no 0x400
				// does nothing. The buffer choice sits in the low byte, so 0x102 calls
				// setBufferSize(2).
				if ( (command & 0x100) != 0 )
					audioOutput.setBufferSize(command & 0xff);
				else if ( (command & 0x40000) != 0 )
				{
					// OpenSL is chosen only when the bits below 0x40000 equal exactly 1: 0x40001
					// selects it, while 0x40000 or 0x40003 select the AudioTrack loop.
					audioOutput.setUseOpenSL((command & 0x3ffff) == 1 );
				}
				else if ( (command & 0x1000) != 0 )
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.sampler-vendor.example")));
				else if ( (command & 0x2000) != 0 )
				{
					// MediaScannerConnection.scanFile needs API level 8, so older systems skip the
					// scan.
					if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO )
					{
						try
						{
							// The native side reports how many bytes of this 1024-byte buffer hold
							// the exported file's path. The scan adds that file to the media
							// store, and any exception is ignored.
							byte[] pathBuf = new byte[ 1024 ];
							int pathLen = nativeGetExportedTrackName( pathBuf );
							MediaScannerConnection.scanFile
							(
								this,
								new String[] { new String( pathBuf, 0, pathLen ) },
								null,
								null
							);
						}
						catch ( Exception e )
						{
						}
					}
				}
				else if ( (command & 0x4000) != 0 )
				{
					// Any bit below 0x4000 turns recording on, so 0x4001 starts it and 0x4000
					// stops it. The thread sees the volatile flag on its next pass.
					if ( hasMicrophone && audioInput != null )
						audioInput.recording = ((command & 0x3fff) != 0);
				}
				else if ( (command & 0x80000) != 0 )
				{
					// Same rule as recording: any bit below 0x80000 means recording is requested.
					recordRequested = ((command & 0x7ffff) != 0);
					if ( legacyTablet )
					{
						// Dropping the thread lets it leave its loop and release the recorder. A
						// thread made here is marked active at once instead of waiting for
						// onResume.
						if ( ! recordRequested && audioInput != null )
						{
							audioInput.running = false;
							audioInput = null;
						}
						else if ( recordRequested && audioInput == null )
						{
							audioInput = new KVSamplerAudioInputLoop();
							audioInput.setPriority(Thread.MAX_PRIORITY - 1);
							audioInput.start();
							audioInput.active = true;
						}
					}
				}
				else if ( command == 1048576 )
				{
					// The native side writes a zero-terminated URL into the 256-byte buffer; the
					// zeros after it are trimmed off.
					byte[] pathBuf = new byte[ 256 ];
					// The buffer is freshly zeroed, so the zero bytes after the URL are what trim
					// removes.
					nativeGetSongURL( pathBuf );
					startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( new String( pathBuf ).trim() ) ) );
				}
				else if ( command == 2097152 )
					runOnUiThread( new TtsLauncher(this) );
				else if ( command <= 3 && ( command & 2 ) != 0 )
					runOnUiThread( new ScreenOnSetter(this, command & 1) );
				else if ( command == 33554432 )
					finish();
			}
		}

	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		Log.d( "KVSampler", "requestCode = " + requestCode + " resultCode = " + resultCode );
		// Only request code 0 with a successful result and returned data is handled; every result
		// still reaches the superclass.
		if ( data != null && requestCode == 0 && resultCode == RESULT_OK )
		{
			// It's a load audio request and something was returned:
			Bundle extras = data.getExtras();
			// The returned name is relative to KVSampler/samples/ under rootPath; without an
			// output_file extra nothing is loaded.
			String outFile = extras.getString( "output_file" );
			if ( outFile != null )
			{
				Log.d( "KVSampler", "output_file = " + outFile );
				nativeLoadWAV( rootPath + "KVSampler/samples/" + outFile );
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override protected void onCreate( Bundle savedInstanceState )
    {
    	// Runs first because every later step in onCreate calls into the native library.
    	if (libraryMissing) 
    	{
			ApplicationInfo ai;
			PackageManager pm = getPackageManager();
			
			try 
			{
				// If the package cannot be found, start-up aborts with a RuntimeException.
				ai = pm.getApplicationInfo("com.ralsatia.kvsampler", 0);
			} 
			catch (PackageManager.NameNotFoundException e) 
			{
				e.printStackTrace();
				throw new RuntimeException("Unable to locate KVSampler libraries, please uninstall then re-install app.");
			}
    		
			// extract the native library from the APK and load that copy
			File libfile = null;
			try 
			{
				libfile = new File(getFilesDir() + "/libkvsampler_alt.so");
				// An existing extracted copy is reused until the APK is newer than it, as after an
				// update.
				if ( ! libfile.exists() || libfile.lastModified() < new File( ai.sourceDir ).lastModified() )
				{
		            FileInputStream fin = new FileInputStream(ai.sourceDir);
		            ZipInputStream zin = new ZipInputStream(new BufferedInputStream(fin));
		            ZipEntry entry;
		            // Every entry whose name contains the library name is written to the same
		            // file, so with several matches the last one in the archive is kept.
		            while ((entry = zin.getNextEntry()) != null) 
		            {
		                if (entry.getName().contains("libkvsampler.so")) 
		                {
		                    FileOutputStream fout = new FileOutputStream(libfile.getPath());
		                    int size;
		                    byte[] buffer = new byte[4096];
		                    while ((size = zin.read(buffer)) != -1)
		                        fout.write(buffer, 0, size);
	
		                    // Close the streams
		                    fout.close();
		                    zin.closeEntry();
		                }
		            }
		            zin.close();
				}

				// Loads whichever copy is on disk, fresh or reused. An IOException skips this
				// load, and start-up goes on after printing the trace.
				System.load( libfile.getPath() );
			} 
			catch (IOException e) 
			{
	            e.printStackTrace();
			}
    	}

    	instance = this;

    	// Create the audio output manager
    	audioOutput = new KVSamplerAudioOutputManager();

    	// Default buffer size choice
    	audioOutput.setBufferSize( 0 );

		// From API 17 the system reports its output rate. At 48000 Hz the native side is told to
		// resample, because the AudioTrack loop plays at 44100 Hz.
		if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 )
		{
			AudioManager am = (AudioManager) getSystemService( Context.AUDIO_SERVICE );
			String outputSampleRate = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
			if( outputSampleRate != null && outputSampleRate.equals("48000") )
				KVSamplerAudioOutputManager.wantResample( true );
		}

    	// Setup the display before allowing the app to take over the screen
		nativeSetOSVersion( android.os.Build.VERSION.SDK_INT );
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        
		// Tell native layer about the microphone
		hasMicrophone = KVSamplerAudioInputLoop.detectMicrophone( this );
        
		// Special handling for some older tablet models
        recordRequested = false;
        legacyTablet = false;
        // Matches by substring, so any model name containing one of these strings counts; such
        // devices also set native preference 7 to 1.
        if ( Build.MODEL.contains("A700") || Build.MODEL.contains("A210") || Build.MODEL.contains("A510") || Build.MODEL.contains("TF101") )
        {
        	legacyTablet = true;
        	nativeSetPrefs( 7, 1 );
        }
        
        // Give native layer the path to APK
		ApplicationInfo ai;
		PackageManager pm = getPackageManager();
		try 
		{
			ai = pm.getApplicationInfo("com.ralsatia.kvsampler", 0);
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
			throw new RuntimeException("Unable to locate assets, aborting...");
		}
		// Looked up again because the lookup above only runs when the library was missing.
		nativeSetAPKPath( ai.sourceDir );

		// Only shows a dialog; start-up continues whether or not storage is mounted.
		checkSdCard();
		
		rootPath = Environment.getExternalStorageDirectory().getPath() + "/";
		nativeSetRootPath( rootPath );
		DisplayMetrics dm = getResources().getDisplayMetrics();
		float xi = dm.widthPixels / dm.xdpi;
		float yi = dm.heightPixels / dm.ydpi;
		// The diagonal is in thousandths of an inch. For example, 1280x800 pixels at 160 dpi gives
		// 8 and 5 inches, sqrt(64 + 25) ≈ 9.434, and 9433 is passed.
		nativeSetScreenSize( (int)( FloatMath.sqrt( xi * xi + yi * yi ) * 1000 ) );

		// Create the native machines and handle any commands they return
		nativeCreateMachines();
		// Each queued code is handled in order until the native side returns 0; handleCommand
		// relies on audioOutput, created above.
		int ret = nativeConsumeReturnCode();
		while ( ret != 0 )
		{
			handleCommand( ret );
			ret = nativeConsumeReturnCode();
		}
		
		// Now we're ready to run the app
		super.onCreate( savedInstanceState );

		// Create the GL surface view that hosts the native renderer
        glView = new KVSamplerGLSurfaceView( this );

        setContentView( glView );

    	// Handle the path to a file to import from file manager
        Intent launchIntent = getIntent();
        // A file opened from a file manager arrives as the intent's data URI, and only its path
        // part is passed on. onNewIntent does the same for an activity that already exists.
        if ( launchIntent != null )
        {
        	Uri launchData = launchIntent.getData();
        	if ( launchData != null )
            	nativeSetLaunchFile( launchData.getPath() );
        }
        
       	getPreferences( MODE_PRIVATE );
    }
    
    @Override protected void onDestroy()
    {
        // Cleared so nothing reaches a destroyed activity through the static field.
        instance = null;
        super.onDestroy();
    }
    
	@Override protected void onNewIntent( Intent newIntent )
	{
		if ( newIntent != null )
		{
	    	Uri launchData = newIntent.getData();
	    	if ( launchData != null )
	        	nativeSetLaunchFile( launchData.getPath() );
		}
	}   
    
    @Override protected void onPause() 
    {
		// Pause audio output unless background audio is enabled in the preferences
    	if ( !  nativeBGAudio() )
    		audioOutput.setPaused( true );
    	
    	// Keep the input thread but idle it at a lower priority
    	if ( hasMicrophone && audioInput != null )
    	{
    		// The recorder stays started, but while inactive the thread stops reading and sleeps.
    		audioInput.active = false;
    		audioInput.setPriority( Thread.NORM_PRIORITY );
    	}
    	
    	glView.onPause();
    	
    	super.onPause();
    }
    
    @Override protected void onResume() 
    {
        // Checked again because storage can be unmounted while the app is in the background.
        checkSdCard();

    	// Always unpaused, including when background audio left output running during the pause.
    	audioOutput.setPaused( false );

    	if ( hasMicrophone && audioInput != null )
    	{
    		// Restores the priority lowered in onPause before reads resume.
    		audioInput.setPriority( Thread.MAX_PRIORITY - 1 );
    		audioInput.active = true;
    	}

    	glView.onResume();
    	super.onResume();
    }

    @Override protected void onStart()
    {
    	// Does nothing while output is already started, as it is after onStop left it playing for
    	// background audio.
    	audioOutput.start();
    	
    	// Start the input thread if recording is possible
    	final boolean recordCapable = hasMicrophone && ( ! legacyTablet || recordRequested );
    	// A new thread starts inactive; onResume, which follows onStart, marks it active.
    	if ( recordCapable && audioInput == null )
    	{
    		audioInput = new KVSamplerAudioInputLoop();
    		audioInput.setPriority( Thread.MAX_PRIORITY - 1 );
    		audioInput.start();
    	}
    	else if ( ! recordCapable )
    		audioInput = null;
                        
    	super.onStart();
    }

    @Override protected void onStop()
    {
    	// Asks the native side to save before the app may be killed in the background.
    	nativeOnQuickSave();
    	// With background audio the output keeps playing past onStop, so the next onStart finds it
    	// already started.
    	if ( ! nativeBGAudio() )
    		audioOutput.stop();
    	// The thread ends at its next loop check and releases the recorder itself; onStart makes
    	// a new one.
    	if ( hasMicrophone && audioInput != null )
    	{
    		audioInput.running = false;
    		audioInput = null;
    	}
    	super.onStop();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied each time the window regains focus on KitKat or later; the navigation bar is
        // hidden as well only when immersive is true.
        if ( hasFocus && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
        	glView.setSystemUiVisibility( View.SYSTEM_UI_FLAG_FULLSCREEN
        			| (immersive ? View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : 0)
        	);
    }

}
