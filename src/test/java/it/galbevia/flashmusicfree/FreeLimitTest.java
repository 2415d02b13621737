/*
 * Plays 500 loud reads through the listener and checks that the limit then ends it: the count
 * reads 0, the camera is released, the AudioRecord is uninitialized and no further read is taken.
 */
package it.galbevia.flashmusicfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.media.AudioRecord;

import org.junit.Test;

/** The free version's limit; a class of its own, as the counter it spends is kept for the process. */
public class FreeLimitTest extends SplashTest {

	@Test
	public void listenerEndsAfter500Beats() throws InterruptedException {
		Microphone mic = new Microphone();
		start();
		assertTrue(mic.play(Microphone.LOUD));
		Camera camera = camera();
		Thread listener = listener();
		// The loud read above plus these 499 make exactly 500 beats.
		for (int beat = 1; beat < 500; beat++)
			assertTrue(mic.play(Microphone.LOUD));
		listener.join(5000);
		assertFalse(listener.isAlive());
		assertEquals("0", text(R.id.flashCount));
		assertTrue(shadowOf(camera).isReleased());
		assertEquals(AudioRecord.STATE_UNINITIALIZED, mic.record.getState());
		assertFalse(mic.play(Microphone.LOUD));
		mic.close();
	}
}
