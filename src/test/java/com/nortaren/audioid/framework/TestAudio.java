/*
 * Deterministic test audio. noise gives the same samples for the same seed, writeWav stores them
 * behind a 44-byte PCM WAV header, and play installs a shadow AudioRecord source that feeds them
 * to every read.
 */
package com.nortaren.audioid.framework;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Random;

/**
 * Test audio: seeded noise, written as a 16-bit mono 44100 Hz WAV file, and played into the
 * microphone.
 */
public final class TestAudio
{
	public static final int RATE = 44100;

	public static short[] noise(long seed, int count)
	{
		short[] samples = new short[count];
		Random random = new Random(seed);
		for(int i = 0; i < count; i++)
			samples[i] = (short) random.nextInt();
		return samples;
	}

	public static File writeWav(File file, short[] samples) throws IOException
	{
		// 44 header bytes plus 2 bytes per sample, little-endian as WAV requires.
		ByteBuffer wav = ByteBuffer.allocate(44 + 2 * samples.length).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size counts everything after its first 8 bytes. The fmt chunk holds 16 bytes:
		// format 1 (PCM), 1 channel, RATE, 2 * RATE bytes per second, 2 bytes per frame and 16
		// bits.
		wav.put("RIFF".getBytes()).putInt(36 + 2 * samples.length).put("WAVEfmt ".getBytes())
				.putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(2 * RATE)
				.putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * samples.length);
		// The short view starts at position 44, after the header, and keeps the buffer's
		// little-endian order.
		wav.asShortBuffer().put(samples);
		Files.write(file.toPath(), wav.array());
		return file;
	}

	/** The microphone plays the samples from the offset on, then silence. */
	public static void play(final short[] samples, final int offset)
	{
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// Kept across reads, so each read continues where the last one stopped.
			private int position = offset;

			@Override
			public int readInShortArray(short[] buffer, int at, int length, boolean blocking)
			{
				for(int i = 0; i < length; i++, position++)
					buffer[at + i] = position < samples.length ? samples[position] : 0;
				return length;
			}
		});
	}
}
