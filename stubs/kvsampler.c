/*
 * Stand-in for libkvsampler.so, the sampler engine and its GLES renderer, which is not rebuilt here.
 * It implements the 34 native methods that the app's classes declare, lists each call it receives
 * (but the per-block audio calls nativeProcess and nativeWriteInput) as a line "name arg...", keeps
 * a queue of commands for nativeConsumeReturnCode and nativeRender, the preferences, and the latest
 * input block, which nativeProcess plays on both channels. NativeEngine (stubs/java) controls it.
 * All state sits behind one mutex, as the audio, input and UI threads call at once.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define APP( name ) Java_com_ralsatia_kvsampler_##name
#define MAX_COMMANDS 256

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *calls;
static size_t callsLength, callsCapacity;
static int commands[ MAX_COMMANDS ];
static int commandsHead, commandsCount;
static int prefs[ 64 ];
static jboolean backgroundAudio;
static char exportedTrack[ 1024 ];
static char songURL[ 1024 ];
static jbyte *input;
static jsize inputLength;

static void logCall( const char *format, ... )
{
	va_list args;
	char line[ 1200 ];
	va_start( args, format );
	int n = vsnprintf( line, sizeof( line ) - 1, format, args );
	va_end( args );
	if ( n > (int)sizeof( line ) - 2 )
		n = sizeof( line ) - 2;
	line[ n++ ] = '\n';
	pthread_mutex_lock( &lock );
	if ( callsLength + n + 1 > callsCapacity )
	{
		callsCapacity = ( callsLength + n + 1 ) * 2;
		calls = realloc( calls, callsCapacity );
	}
	memcpy( calls + callsLength, line, n );
	callsLength += n;
	calls[ callsLength ] = 0;
	pthread_mutex_unlock( &lock );
}

static void logString( JNIEnv *env, const char *name, jstring s )
{
	const char *chars = (*env)->GetStringUTFChars( env, s, NULL );
	logCall( "%s %s", name, chars );
	(*env)->ReleaseStringUTFChars( env, s, chars );
}

static int takeCommand( void )
{
	int command = 0;
	pthread_mutex_lock( &lock );
	if ( commandsCount > 0 )
	{
		command = commands[ commandsHead ];
		commandsHead = ( commandsHead + 1 ) % MAX_COMMANDS;
		commandsCount--;
	}
	pthread_mutex_unlock( &lock );
	return command;
}

/* Copies s into the Java buffer, zero-terminated when there is room, and returns its length. */
static jint copyOut( JNIEnv *env, jbyteArray buf, const char *s )
{
	pthread_mutex_lock( &lock );
	jsize n = strlen( s );
	jsize size = (*env)->GetArrayLength( env, buf );
	if ( n > size )
		n = size;
	(*env)->SetByteArrayRegion( env, buf, 0, n, (const jbyte *)s );
	if ( n < size )
		(*env)->SetByteArrayRegion( env, buf, n, 1, (const jbyte *)"" );
	pthread_mutex_unlock( &lock );
	return n;
}

/* ---- KVSamplerActivity ---- */
JNIEXPORT void JNICALL APP( KVSamplerActivity_nativeCreateMachines )( JNIEnv *env, jclass c )
{
	logCall( "nativeCreateMachines" );
}

JNIEXPORT void JNICALL APP( KVSamplerActivity_nativeGetSongURL )( JNIEnv *env, jclass c, jbyteArray buf )
{
	logCall( "nativeGetSongURL" );
	copyOut( env, buf, songURL );
}

JNIEXPORT jint JNICALL APP( KVSamplerActivity_nativeSetPrefs )( JNIEnv *env, jclass c, jint pref, jint value )
{
	logCall( "nativeSetPrefs %d %d", pref, value );
	pthread_mutex_lock( &lock );
	int old = prefs[ pref & 63 ];
	prefs[ pref & 63 ] = value;
	pthread_mutex_unlock( &lock );
	return old;
}

JNIEXPORT jint JNICALL APP( KVSamplerActivity_nativeConsumeReturnCode )( JNIEnv *env, jclass c )
{
	logCall( "nativeConsumeReturnCode" );
	return takeCommand();
}

JNIEXPORT void JNICALL APP( KVSamplerActivity_nativeSetRootPath )( JNIEnv *env, jclass c, jstring s )
{
	logString( env, "nativeSetRootPath", s );
}

JNIEXPORT void JNICALL APP( KVSamplerActivity_nativeSetAPKPath )( JNIEnv *env, jclass c, jstring s )
{
	logString( env, "nativeSetAPKPath", s );
}

JNIEXPORT void JNICALL APP( KVSamplerActivity_nativeSetScreenSize )( JNIEnv *env, jclass c, jint size )
{
	logCall( "nativeSetScreenSize %d", size );
}

JNIEXPORT void JNICALL APP( KVSamplerActivity_nativeOnQuickSave )( JNIEnv *env, jclass c )
{
	logCall( "nativeOnQuickSave" );
}

JNIEXPORT void JNICALL APP( KVSamplerActivity_nativeLoadWAV )( JNIEnv *env, jclass c, jstring s )
{
	logString( env, "nativeLoadWAV", s );
}

JNIEXPORT jboolean JNICALL APP( KVSamplerActivity_nativeBGAudio )( JNIEnv *env, jclass c )
{
	logCall( "nativeBGAudio" );
	return backgroundAudio;
}

JNIEXPORT jint JNICALL APP( KVSamplerActivity_nativeGetExportedTrackName )( JNIEnv *env, jclass c, jbyteArray buf )
{
	logCall( "nativeGetExportedTrackName" );
	return copyOut( env, buf, exportedTrack );
}

JNIEXPORT void JNICALL APP( KVSamplerActivity_nativeSetLaunchFile )( JNIEnv *env, jclass c, jstring s )
{
	logString( env, "nativeSetLaunchFile", s );
}

JNIEXPORT void JNICALL APP( KVSamplerActivity_nativeSetOSVersion )( JNIEnv *env, jclass c, jint version )
{
	logCall( "nativeSetOSVersion %d", version );
}

JNIEXPORT jboolean JNICALL APP( KVSamplerActivity_nativeOnSystemKey )( JNIEnv *env, jclass c, jint code )
{
	logCall( "nativeOnSystemKey %d", code );
	return JNI_TRUE;
}

/* ---- KVSamplerAudioOutputLoop: each 16-bit mono input sample on both stereo channels ---- */
JNIEXPORT void JNICALL APP( KVSamplerAudioOutputLoop_nativeProcess )( JNIEnv *env, jclass c, jbyteArray buf )
{
	jsize size = (*env)->GetArrayLength( env, buf );
	jbyte *out = calloc( size > 0 ? size : 1, 1 );
	pthread_mutex_lock( &lock );
	jsize samples = inputLength / 2;
	for ( jsize frame = 0; samples > 0 && frame < size / 4; frame++ )
	{
		const jbyte *sample = input + 2 * ( frame % samples );
		memcpy( out + 4 * frame, sample, 2 );
		memcpy( out + 4 * frame + 2, sample, 2 );
	}
	pthread_mutex_unlock( &lock );
	(*env)->SetByteArrayRegion( env, buf, 0, size, out );
	free( out );
}

/* ---- KVSamplerRenderer ---- */
JNIEXPORT void JNICALL APP( KVSamplerRenderer_nativeInitGraphics )( JNIEnv *env, jclass c )
{
	logCall( "nativeInitGraphics" );
}

JNIEXPORT void JNICALL APP( KVSamplerRenderer_nativeResize )( JNIEnv *env, jclass c, jint w, jint h )
{
	logCall( "nativeResize %d %d", w, h );
}

JNIEXPORT jint JNICALL APP( KVSamplerRenderer_nativeRender )( JNIEnv *env, jclass c )
{
	logCall( "nativeRender" );
	return takeCommand();
}

JNIEXPORT void JNICALL APP( KVSamplerRenderer_nativeTouchBegin )( JNIEnv *env, jclass c, jint id, jint x, jint y )
{
	logCall( "nativeTouchBegin %d %d %d", id, x, y );
}

JNIEXPORT void JNICALL APP( KVSamplerRenderer_nativeTouchWhile )( JNIEnv *env, jclass c, jint id, jint x, jint y )
{
	logCall( "nativeTouchWhile %d %d %d", id, x, y );
}

JNIEXPORT void JNICALL APP( KVSamplerRenderer_nativeTouchEnd )( JNIEnv *env, jclass c, jint id, jint x, jint y )
{
	logCall( "nativeTouchEnd %d %d %d", id, x, y );
}

JNIEXPORT void JNICALL APP( KVSamplerRenderer_nativeResetTouches )( JNIEnv *env, jclass c )
{
	logCall( "nativeResetTouches" );
}

/* ---- KVSamplerGLSurfaceView ---- */
JNIEXPORT void JNICALL APP( KVSamplerGLSurfaceView_nativeOnKeyDown )( JNIEnv *env, jclass c, jint key )
{
	logCall( "nativeOnKeyDown %d", key );
}

JNIEXPORT void JNICALL APP( KVSamplerGLSurfaceView_nativeOnKeyUp )( JNIEnv *env, jclass c, jint key )
{
	logCall( "nativeOnKeyUp %d", key );
}

/* ---- KVSamplerAudioInputLoop ---- */
JNIEXPORT void JNICALL APP( KVSamplerAudioInputLoop_nativeWriteInput )( JNIEnv *env, jclass c, jbyteArray buf )
{
	jsize size = (*env)->GetArrayLength( env, buf );
	pthread_mutex_lock( &lock );
	input = realloc( input, size > 0 ? size : 1 );
	inputLength = size;
	(*env)->GetByteArrayRegion( env, buf, 0, size, input );
	pthread_mutex_unlock( &lock );
}

JNIEXPORT void JNICALL APP( KVSamplerAudioInputLoop_nativeHasMicrophone )( JNIEnv *env, jclass c, jboolean state )
{
	logCall( "nativeHasMicrophone %d", state );
}

/* ---- KVSamplerAudioOutputManager ---- */
JNIEXPORT void JNICALL APP( KVSamplerAudioOutputManager_setNumBuffersSL )( JNIEnv *env, jclass c, jint n )
{
	logCall( "setNumBuffersSL %d", n );
}

JNIEXPORT void JNICALL APP( KVSamplerAudioOutputManager_setPlayStateSL )( JNIEnv *env, jclass c, jboolean play )
{
	logCall( "setPlayStateSL %d", play );
}

JNIEXPORT void JNICALL APP( KVSamplerAudioOutputManager_startSL )( JNIEnv *env, jclass c )
{
	logCall( "startSL" );
}

JNIEXPORT void JNICALL APP( KVSamplerAudioOutputManager_shutdownSL )( JNIEnv *env, jclass c )
{
	logCall( "shutdownSL" );
}

JNIEXPORT void JNICALL APP( KVSamplerAudioOutputManager_wantResample )( JNIEnv *env, jclass c, jboolean want )
{
	logCall( "wantResample %d", want );
}

JNIEXPORT void JNICALL APP( KVSamplerAudioOutputManager_nativeSetLatency )( JNIEnv *env, jclass c, jint frames )
{
	logCall( "nativeSetLatency %d", frames );
}

JNIEXPORT void JNICALL APP( KVSamplerAudioOutputManager_nativeSetProcessBufferSize )( JNIEnv *env, jclass c, jint frames )
{
	logCall( "nativeSetProcessBufferSize %d", frames );
}

JNIEXPORT void JNICALL APP( KVSamplerAudioOutputManager_nativeCanUseOpenSL )( JNIEnv *env, jclass c, jboolean canUse )
{
	logCall( "nativeCanUseOpenSL %d", canUse );
}

/* ---- NativeEngine, the stand-in's control for tests and the start ---- */
JNIEXPORT void JNICALL APP( stub_NativeEngine_queueCommand )( JNIEnv *env, jclass c, jint command )
{
	pthread_mutex_lock( &lock );
	if ( commandsCount < MAX_COMMANDS )
	{
		commands[ ( commandsHead + commandsCount ) % MAX_COMMANDS ] = command;
		commandsCount++;
	}
	pthread_mutex_unlock( &lock );
}

JNIEXPORT jstring JNICALL APP( stub_NativeEngine_calls )( JNIEnv *env, jclass c )
{
	pthread_mutex_lock( &lock );
	jstring s = (*env)->NewStringUTF( env, calls ? calls : "" );
	callsLength = 0;
	if ( calls )
		calls[ 0 ] = 0;
	pthread_mutex_unlock( &lock );
	return s;
}

JNIEXPORT void JNICALL APP( stub_NativeEngine_setBackgroundAudio )( JNIEnv *env, jclass c, jboolean on )
{
	pthread_mutex_lock( &lock );
	backgroundAudio = on;
	pthread_mutex_unlock( &lock );
}

static void keepString( JNIEnv *env, char *dest, size_t size, jstring s )
{
	const char *chars = (*env)->GetStringUTFChars( env, s, NULL );
	pthread_mutex_lock( &lock );
	snprintf( dest, size, "%s", chars );
	pthread_mutex_unlock( &lock );
	(*env)->ReleaseStringUTFChars( env, s, chars );
}

JNIEXPORT void JNICALL APP( stub_NativeEngine_setExportedTrack )( JNIEnv *env, jclass c, jstring s )
{
	keepString( env, exportedTrack, sizeof( exportedTrack ), s );
}

JNIEXPORT void JNICALL APP( stub_NativeEngine_setSongURL )( JNIEnv *env, jclass c, jstring s )
{
	keepString( env, songURL, sizeof( songURL ), s );
}
