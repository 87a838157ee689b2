package com.nortaren.audioid.framework;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Records 16-bit mono audio at 44100 Hz from the microphone on a thread of its own, in blocks of
 * the recording granularity, and hands on the audio each time a query delay's worth has come.
 */
class SampleRecorder extends Thread
{
	/**
	 * Receives each recorded block, each query delay's worth of audio, and the failure to start.
	 */
	interface Listener
	{
		/**
		 * Called on the recorder thread with each full block; every block is a new array.
		 */
		void onRecorderUpdate(SampleRecorder r, short[] data, int samplesPerBlock);

		/**
		 * A new buffer is allocated after each call, so the listener may keep data.
		 */
		void onRecorded(SampleRecorder r, short[] data);

		/**
		 * Called on the recorder thread when the recorder cannot be built or does not start
		 * recording; run then returns.
		 */
		void onRecorderInitError(SampleRecorder r);
	}

	static final int SAMPLE_RATE = 44100;

	private final int samplesPerBlock;
	private final int samplesPerDelay;
	private final Listener listener;
	private volatile boolean running = true;

	/**
	 * @param granularity length of a block in milliseconds.
	 * @param queryDelay milliseconds of audio handed on by each onRecorded.
	 * @param listener receiver of the audio.
	 */
	SampleRecorder(int granularity, int queryDelay, Listener listener)
	{
		// Integer division, e.g. a granularity of 100 ms gives 44100 * 100 / 1000 = 4410 samples.
		samplesPerBlock = SAMPLE_RATE * granularity / 1000;
		// E.g. a query delay of 2000 ms gives 88200 samples, one onRecorded every 20 blocks of
		// 4410.
		samplesPerDelay = SAMPLE_RATE * queryDelay / 1000;
		this.listener = listener;
	}

	@Override
	public void run()
	{
		AudioRecord record;
		try {
			int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			// The buffer size is in bytes, so 4 * samplesPerBlock holds two blocks of 16-bit
			// samples.
			record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufferSize, 4 * samplesPerBlock));
		} catch (RuntimeException e) {
			listener.onRecorderInitError(this);
			return;
		}

		try {
			// If the record is not initialized, it is not started, and the state check below
			// reports the failure.
			if(record.getState() == AudioRecord.STATE_INITIALIZED)
				record.startRecording();
			if(record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
			{
				listener.onRecorderInitError(this);
				return;
			}

			short[] delayBuffer = new short[samplesPerDelay];
			int collected = 0;
			while(running)
			{
				short[] block = new short[samplesPerBlock];
				// read may return fewer samples than asked, so it is repeated until the block is
				// full or the recorder stops.
				for(int read = 0; running && read < block.length; )
				{
					int count = record.read(block, read, block.length - read);
					// A negative count is an error code; it ends recording.
					if(count < 0)
						running = false;
					read += count;
				}
				// A partly filled block is dropped and never reported.
				if(!running)
					break;

				listener.onRecorderUpdate(this, block, samplesPerBlock);

				// A block can cross the end of the delay buffer; its tail then starts the next
				// buffer, so no sample is lost.
				for(int offset = 0; offset < block.length; )
				{
					int count = Math.min(block.length - offset, samplesPerDelay - collected);
					System.arraycopy(block, offset, delayBuffer, collected, count);
					offset += count;
					collected += count;
					if(collected == samplesPerDelay)
					{
						listener.onRecorded(this, delayBuffer);
						delayBuffer = new short[samplesPerDelay];
						collected = 0;
					}
				}
			}
		} finally {
			// Runs also when a listener throws, so the microphone is always released.
			if(record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
				record.stop();
			record.release();
		}
	}

	/**
	 * Stops the recording and waits until the microphone is released.
	 */
	void cancel()
	{
		running = false;
		// A join from the recorder's own thread, e.g. from a listener callback, would wait
		// forever, so there only the flag is cleared.
		if(Thread.currentThread() != this)
		{
			try {
				join();
			} catch (InterruptedException e) {
				// Keeps the interrupt for the caller; the recorder may still be running then.
				Thread.currentThread().interrupt();
			}
		}
	}
}
