package com.ralsatia.kvsampler;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Loads a second copy of the engine stand-in, so it has a class, and so a JVM, of its own: the
 * native methods that were not yet bound may bind to either copy afterwards.
 */
public class KVSamplerLibraryFallbackTest extends KVSamplerTestBase
{
	@Test public void missingLibraryIsExtractedFromTheApk() throws Exception
	{
		File apk = File.createTempFile( "kvsampler", ".apk" );
		apk.deleteOnExit();
		try ( ZipOutputStream zip = new ZipOutputStream( new FileOutputStream( apk ) ) )
		{
			// The library bytes are read from java.library.path and packed into a temporary APK.
			zip.putNextEntry( new ZipEntry( "lib/any/libkvsampler.so" ) );
			zip.write( Files.readAllBytes( new File( System.getProperty( "java.library.path" ), "libkvsampler.so" ).toPath() ) );
		}
		ShadowPackageManager pm = shadowOf( RuntimeEnvironment.getApplication().getPackageManager() );
		// The extraction reads whatever APK sourceDir names.
		pm.getInternalMutablePackageInfo( "com.ralsatia.kvsampler" ).applicationInfo.sourceDir = apk.getPath();
		KVSamplerActivity.libraryMissing = true;
		launch( new Intent( Intent.ACTION_MAIN ) );

		File copy = new File( activity.getFilesDir(), "libkvsampler_alt.so" );
		assertTrue( copy.length() > 0 );
		// /proc/self/maps lists the files mapped into the process, so this proves that the copy
		// was loaded, not just written. It holds only on Linux.
		assertTrue( new String( Files.readAllBytes( new File( "/proc/self/maps" ).toPath() ) ).contains( copy.getPath() ) );
	}
}
