/*
 * Drives the running listener one read at a time through Microphone and checks its effects: torch
 * mode on the static camera, the flash count, and the power button, slider and checkboxes. Each
 * helper waits until the listener has handled a read before looking, so the checks follow the read
 * without races.
 */
package it.galbevia.flashmusicfree;

import static it.galbevia.flashmusicfree.Microphone.LOUD;
import static it.galbevia.flashmusicfree.Microphone.READ;
import static it.galbevia.flashmusicfree.Microphone.beat;
import static it.galbevia.flashmusicfree.Microphone.tone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.media.AudioRecord;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The listener's jobs, from SplashActivity's start, with the microphone played by the test. */
public class ListenerTest extends SplashTest {

	private static final String TORCH = Camera.Parameters.FLASH_MODE_TORCH, OFF = Camera.Parameters.FLASH_MODE_OFF;

	Microphone mic;

	/**
	 * A new Microphone per test installs itself as the source, so this test's AudioRecord reads
	 * from it.
	 */
	@Before
	public void microphone() {
		mic = new Microphone();
	}

	@After
	public void silence() {
		mic.close();
	}

	/**
	 * Flash mode of the camera that SplashActivity keeps in its static field.
	 */
	static String torch() {
		return camera().getParameters().getFlashMode();
	}

	/** Plays one read and checks the torch as the listener leaves it. */
	void assertTorchAfter(short[] read, String mode) throws InterruptedException {
		assertTrue("the listener reads", mic.play(read));
		assertEquals(mode, torch());
	}

	/** The read already asked for goes by, loud; the listener then takes no loud read. */
	void assertNotListening() throws InterruptedException {
		mic.play(LOUD);
		// With no read asked for, tryTransfer gives up after 2 s, so play returns false.
		assertFalse(mic.play(LOUD));
	}

	int count() {
		return Integer.parseInt(text(R.id.flashCount));
	}

	@Test
	public void beatTurnsTheTorchOnAndCountsDown() throws InterruptedException {
		start();
		// The count shown before any beat; each lit beat lowers it by one.
		int before = count();
		assertTorchAfter(LOUD, TORCH);
		assertEquals(before - 1, count());
		// Level 0 is silence: the torch goes off and the count stays.
		assertTorchAfter(beat(0, 0), OFF);
		assertEquals(before - 1, count());
	}

	@Test
	public void powerButtonTogglesListening() throws InterruptedException {
		start();
		View power = view(R.id.power);
		power.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
		// The plain button drawable marks listening off; button_pressed marks it on again.
		assertEquals(R.drawable.button, shadowOf(power.getBackground()).getCreatedFromResId());
		assertNotListening();
		assertEquals(OFF, torch());
		power.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
		assertEquals(R.drawable.button_pressed, shadowOf(power.getBackground()).getCreatedFromResId());
		assertTorchAfter(LOUD, TORCH);
	}

	@Test
	public void sliderSetsTheThreshold() throws InterruptedException {
		start();
		SeekBar sensivity = view(R.id.sensivity);
		sensivity.setProgress(21000); // threshold 31500
		// 25000 is below the 31500 threshold but above 21000, so only the second read lights the
		// torch.
		assertTorchAfter(beat(READ - 1, 25000), OFF);
		sensivity.setProgress(10500); // threshold 21000
		assertTorchAfter(beat(READ - 1, 25000), TORCH);
	}

	@Test
	public void bassFilterPassesBassBeatsAndShowsTheirBpm() throws InterruptedException {
		start();
		CheckBox bass = view(R.id.bassFilter);
		bass.performClick();
		assertEquals(View.VISIBLE, view(R.id.bpm).getVisibility());
		// The listener outlives a recreated activity (rotation, say); the new one shows the BPM.
		controller.recreate();
		// 2205 samples is 50 ms at 44100 Hz; a 1000 Hz burst does not pass the bass filter, so
		// nothing lights and no BPM is shown.
		assertTorchAfter(tone(1000, READ - 2205, 30000), OFF);
		assertEquals("BPM: ---", text(R.id.bpm));
		// The listener times beats with the real clock, so they are played 500 ms apart.
		long start = System.currentTimeMillis();
		for (int beat = 0; beat < 6; beat++) {
			// Sleeps to the next 500 ms mark from start rather than a fixed 500 ms, so time spent
			// in play does not add up.
			Thread.sleep(Math.max(0, start + 500 * beat - System.currentTimeMillis()));
			assertTorchAfter(tone(100, READ - 2205, 30000), TORCH);
		}
		int bpm = Integer.parseInt(text(R.id.bpm).substring("BPM: ".length()));
		// Beats 500 ms apart give 60000 / 500 = 120 BPM; the range allows for clock jitter.
		assertTrue("BPM " + bpm, bpm >= 118 && bpm <= 122);
		bass.performClick();
	}

	@Test
	public void alternativeQuadruplesTheHoldOff() throws InterruptedException {
		start();
		int before = count();
		// The beat lies 10000 samples, about 227 ms at 44100 Hz, before the read ends, so with the
		// normal hold-off the torch is already off again.
		assertTorchAfter(beat(READ - 10000, 30000), OFF);
		CheckBox alternative = view(R.id.alternative);
		alternative.performClick();
		assertTorchAfter(beat(READ - 10000, 30000), TORCH);
		// One flash is counted over both reads.
		assertEquals(before - 1, count());
		alternative.performClick();
	}

	@Test
	public void pausedListenerReleasesTheCameraAndMicrophoneUntilResumed() throws InterruptedException {
		start();
		assertTorchAfter(LOUD, TORCH);
		Camera camera = camera();
		controller.pause();
		assertNotListening();
		assertTrue(shadowOf(camera).isReleased());
		// Pausing releases both devices; resume must open them again before the listener takes
		// reads.
		assertEquals(AudioRecord.STATE_UNINITIALIZED, mic.record.getState());
		controller.resume();
		assertTorchAfter(LOUD, TORCH);
	}
}
