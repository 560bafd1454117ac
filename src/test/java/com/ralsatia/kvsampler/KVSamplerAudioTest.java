/*
 * Tests the audio threads of KVSamplerActivity through Robolectric's AudioTrack and AudioRecord
 * shadows. Each written block is recorded together with its writing thread and a running count,
 * and both shadows sleep for the block's duration so the loops pace themselves as on a device.
 * Recorded input is filled with the current level value, so a test can tell from the bytes of
 * output blocks whether input is reaching them. The fields are atomic because audio threads write
 * them while the test thread reads them.
 */
package com.ralsatia.kvsampler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.ralsatia.kvsampler.stub.NativeEngine;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBuild;

public class KVSamplerAudioTest extends KVSamplerTestBase
{
	/**
	 * lastBlock holds the newest block written, writer holds the thread that wrote it, and blocks
	 * counts all writes.
	 */
	private final AtomicReference<byte[]> lastBlock = new AtomicReference<>();
	private final AtomicReference<Thread> writer = new AtomicReference<>();
	private final AtomicLong blocks = new AtomicLong();
	/** Every byte that the microphone gives */
	private final AtomicInteger level = new AtomicInteger( 1 );

	@Before public void listen()
	{
		ShadowAudioTrack.setMinBufferSize( 16384 );
		ShadowAudioTrack.addAudioDataListener( ( track, data, format ) ->
		{
			writer.set( Thread.currentThread() );
			lastBlock.set( data );
			blocks.incrementAndGet();
			// Four bytes per output frame: a 16384-byte block is 4096 frames, so the writer sleeps
			// 1000*4096/44100 = 92 ms.
			pause( data.length / 4 );
		} );
		ShadowAudioRecord.setSource( new ShadowAudioRecord.AudioRecordSource()
		{
			@Override public int readInByteArray( byte[] data, int offset, int size, boolean blocking )
			{
				// Every input byte equals level, so output bytes equal to level show that the
				// input passed through.
				Arrays.fill( data, offset, offset + size, (byte) level.get() );
				// Two bytes per input frame: 2048 bytes is 1024 frames, so 23 ms.
				pause( size / 2 );
				return size;
			}
		} );
	}

	/** A device's audio calls block while the frames play or come in. */
	private static void pause( int frames )
	{
		try
		{
			// Integer division, so 256 frames sleep 5 ms and fewer than 45 frames sleep 0; an
			// interrupt only cuts the pause short.
			Thread.sleep( 1000 * frames / 44100 );
		}
		catch ( InterruptedException e )
		{
		}
	}

	private static void enableMicrophone()
	{
		// With this feature set, the activity reports nativeHasMicrophone 1 instead of 0.
		shadowOf( RuntimeEnvironment.getApplication().getPackageManager() ).setSystemFeature( PackageManager.FEATURE_MICROPHONE, true );
	}

	private void awaitBlock( Predicate<byte[]> wanted ) throws InterruptedException
	{
		// Polls only the newest block, up to 500 times at 10 ms, which is about 5 s before
		// failing.
		for ( int i = 0; i < 500; i++ )
		{
			byte[] block = lastBlock.get();
			if ( block != null && wanted.test( block ) )
				return;
			Thread.sleep( 10 );
		}
		throw new AssertionError( "no such block was written" );
	}

	private boolean blocksGoOn() throws InterruptedException
	{
		// Lets writes already under way settle, then reports whether at least one block is written
		// in the next 100 ms.
		Thread.sleep( 50 );
		long before = blocks.get();
		Thread.sleep( 100 );
		return blocks.get() > before;
	}

	@Test public void outputLoopWritesTheChosenBlockSize() throws Exception
	{
		// 0x103 selects 4096-frame blocks, which is the 16384-byte length awaited below.
		NativeEngine.queueCommand( 0x103 );
		launch( new Intent( Intent.ACTION_MAIN ) );
		awaitBlock( block -> block.length == 4096 * 4 );

		// while a long block plays, the change must return and take effect
		Thread change = new Thread( () -> activity.handleCommand( 0x101 ) );
		// Run on its own thread with a 5 s join, so a change that blocks behind the playing block
		// fails the test instead of hanging it.
		change.start();
		change.join( 5000 );
		assertFalse( change.isAlive() );
		// After 0x101, blocks become 256 frames, and the last engine call sets that size.
		awaitBlock( block -> block.length == 256 * 4 );
		assertTrue( NativeEngine.calls().endsWith( "nativeSetProcessBufferSize 256\n" ) );
	}

	@Test public void openSLTakesOverAndHandsBack() throws Exception
	{
		launch( new Intent( Intent.ACTION_MAIN ) );
		awaitBlock( block -> true );
		// The Java output loop's thread is kept so the test can later check that the switch ends
		// it.
		Thread javaLoop = writer.get();
		NativeEngine.calls();

		// 0x40001 switches output to the SL path: the buffer and latency are set to 256, then SL
		// starts and plays, in that exact order.
		activity.handleCommand( 0x40001 );
		assertEquals( "nativeSetProcessBufferSize 256\nnativeSetLatency 256\nstartSL\nsetPlayStateSL 1\n", NativeEngine.calls() );
		javaLoop.join( 5000 );
		assertFalse( javaLoop.isAlive() );
		// While SL is active, 0x102 becomes only setNumBuffersSL 16.
		activity.handleCommand( 0x102 );
		assertEquals( "setNumBuffersSL 16\n", NativeEngine.calls() );

		// 0x40000 shuts SL down, restores latency 4096, and Java blocks start flowing again.
		activity.handleCommand( 0x40000 );
		assertEquals( "shutdownSL\nnativeSetLatency 4096\nnativeSetProcessBufferSize 256\n", NativeEngine.calls() );
		assertTrue( blocksGoOn() );
	}

	@Test public void microphoneFeedsTheEngineAcrossStopAndStart() throws Exception
	{
		enableMicrophone();
		launch( new Intent( Intent.ACTION_MAIN ) );
		assertTrue( NativeEngine.calls().contains( "nativeHasMicrophone 1\n" ) );
		// 0x4001 starts input; bytes 0 and 3 of a block must both equal the level.
		activity.handleCommand( 0x4001 );
		awaitBlock( block -> block[ 0 ] == 1 && block[ 3 ] == 1 );

		// The thread object is kept because the field may be replaced. The level changes only
		// after this thread ends, so a 2 in the output can only come from the new input loop.
		KVSamplerAudioInputLoop input = activity.audioInput;
		controller.pause().stop();
		input.join( 5000 );
		level.set( 2 );
		controller.restart().resume();
		// After a restart, input stays off until 0x4001 is sent again.
		activity.handleCommand( 0x4001 );
		awaitBlock( block -> block[ 0 ] == 2 && block[ 3 ] == 2 );

		// After 0x4000, the level changes once the loop has had time to stop, and the newest block
		// must not carry it.
		activity.handleCommand( 0x4000 );
		Thread.sleep( 100 );
		level.set( 3 );
		Thread.sleep( 200 );
		assertNotEquals( 3, lastBlock.get()[ 0 ] );
	}

	@Test public void pauseAndStopEndOutputUnlessInBackground() throws Exception
	{
		// With background audio on, pause and stop leave output running.
		NativeEngine.setBackgroundAudio( true );
		launch( new Intent( Intent.ACTION_MAIN ) );
		controller.pause().stop();
		assertTrue( blocksGoOn() );

		NativeEngine.setBackgroundAudio( false );
		controller.restart().resume().pause();
		// With it off, pause alone stops blocks; stop then quick-saves first and ends the loop
		// thread.
		assertFalse( blocksGoOn() );
		Thread loop = writer.get();
		NativeEngine.calls();
		controller.stop();
		assertTrue( NativeEngine.calls().startsWith( "nativeOnQuickSave\n" ) );
		loop.join( 5000 );
		assertFalse( loop.isAlive() );
	}

	@Test public void legacyTabletRecordsOnDemand() throws Exception
	{
		// For this model the activity sends nativeSetPrefs 7 1 and starts input on request, even
		// before onStart.
		ShadowBuild.setModel( "A700" );
		enableMicrophone();
		// the engine asks for recording while it creates its machines, before onStart
		NativeEngine.queueCommand( 0x80001 );
		launch( new Intent( Intent.ACTION_MAIN ) );
		assertTrue( NativeEngine.calls().contains( "nativeSetPrefs 7 1\n" ) );
		KVSamplerAudioInputLoop input = activity.audioInput;
		assertTrue( input.isAlive() );

		// 0x80000 clears the field and ends the thread; a full stop-and-restart cycle leaves input
		// off.
		activity.handleCommand( 0x80000 );
		assertNull( activity.audioInput );
		input.join( 5000 );
		assertFalse( input.isAlive() );
		controller.pause().stop().restart().resume();
		assertNull( activity.audioInput );
	}
}
