/*
 * Serves the listener's AudioRecord reads from the test through Robolectric's ShadowAudioRecord:
 * the constructor installs itself as source, play hands one buffer over a LinkedTransferQueue, and
 * readInShortArray holds the listener thread until a buffer or close arrives.
 */
package it.galbevia.flashmusicfree;

import android.media.AudioRecord;

import java.util.Arrays;
import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The microphone as a test plays it: each read of the listener takes one buffer that the test
 * hands over, and waits for it. Once closed, every read is silent.
 */
class Microphone implements ShadowAudioRecord.AudioRecordSource {

	/** Samples in one read: AudioRecord.getMinBufferSize gives 22050 under Robolectric. */
	static final int READ = 22050;

	/** A read that ends on a beat at the default threshold. */
	static final short[] LOUD = beat(READ - 1, 30000);

	/**
	 * A transfer queue, so play knows when the listener has taken a buffer and when it is waiting
	 * again.
	 */
	private final LinkedTransferQueue<short[]> reads = new LinkedTransferQueue<>();
	private volatile boolean closed = false;
	volatile AudioRecord record;

	Microphone() {
		// Keeps each AudioRecord the activity builds, so tests can check its state after release.
		ShadowAudioRecord.setSourceProvider(r -> {
			record = r;
			return this;
		});
	}

	@Override
	public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
		short[] samples = null;
		try {
			// Polls in 10 ms steps so a close is noticed while waiting.
			while (samples == null && !closed)
				samples = reads.poll(10, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// Zeroes first, so a buffer shorter than size leaves silence in the rest.
		Arrays.fill(data, offset, offset + size, (short) 0);
		if (samples != null)
			System.arraycopy(samples, 0, data, offset, Math.min(size, samples.length));
		// Always reports a full read, even when closed or interrupted.
		return size;
	}

	/**
	 * Hands one read to the listener and waits until it asks for the next, so the read has been
	 * handled. False when the listener did not read within 2 s.
	 */
	boolean play(short[] samples) throws InterruptedException {
		if (!reads.tryTransfer(samples, 2, TimeUnit.SECONDS))
			return false;
		// Waits up to about 2 s for the listener to come back; true even if it does not.
		for (int i = 0; i < 2000 && !reads.hasWaitingConsumer(); i++)
			Thread.sleep(1);
		return true;
	}

	void close() {
		closed = true;
	}

	/** A silent read with one sample of the given level at the given index. */
	static short[] beat(int at, int level) {
		short[] samples = new short[READ];
		samples[at] = (short) level;
		return samples;
	}

	/** A silent read with a sine burst of the given frequency, from the given index to the end. */
	static short[] tone(int hz, int from, int level) {
		short[] samples = new short[READ];
		for (int i = from; i < READ; i++)
			samples[i] = (short) (level * Math.sin(2 * Math.PI * hz * (i - from) / 44100));
		return samples;
	}
}
