package it.galbevia.flashmusicfree;

import static it.galbevia.flashmusicfree.Microphone.READ;
import static it.galbevia.flashmusicfree.Microphone.beat;
import static it.galbevia.flashmusicfree.Microphone.tone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** The listener's jobs, from SplashActivity's start, with the microphone played by the test. */
public class ListenerTest extends SplashTest {

	private static final String TORCH = Camera.Parameters.FLASH_MODE_TORCH, OFF = Camera.Parameters.FLASH_MODE_OFF;

	Microphone mic;

	@Before
	public void microphone() {
		mic = new Microphone();
	}

	@After
	public void silence() {
		mic.close();
	}

	static Camera camera() {
		return ReflectionHelpers.getStaticField(SplashActivity.class, "camera");
	}

	static String torch() {
		return camera().getParameters().getFlashMode();
	}

	int count() {
		return Integer.parseInt(text(R.id.flashCount));
	}

	@Test
	public void beatTurnsTheTorchOnAndCountsDown() throws InterruptedException {
		start();
		int before = count();
		assertTrue(mic.play(beat(READ - 1, 30000)));
		assertEquals(TORCH, torch());
		assertEquals(before - 1, count());
		assertTrue(mic.play(beat(0, 0)));
		assertEquals(OFF, torch());
		assertEquals(before - 1, count());
	}

	@Test
	public void powerButtonTogglesListening() throws InterruptedException {
		start();
		View power = view(R.id.power);
		power.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
		assertEquals(R.drawable.button, shadowOf(power.getBackground()).getCreatedFromResId());
		mic.play(beat(0, 0)); // the read already asked for
		assertFalse(mic.play(beat(READ - 1, 30000)));
		assertEquals(OFF, torch());
		power.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
		assertEquals(R.drawable.button_pressed, shadowOf(power.getBackground()).getCreatedFromResId());
		assertTrue(mic.play(beat(READ - 1, 30000)));
		assertEquals(TORCH, torch());
	}

	@Test
	public void sliderSetsTheThreshold() throws InterruptedException {
		start();
		SeekBar sensivity = view(R.id.sensivity);
		sensivity.setProgress(21000); // threshold 31500
		assertTrue(mic.play(beat(READ - 1, 25000)));
		assertEquals(OFF, torch());
		sensivity.setProgress(10500); // threshold 21000
		assertTrue(mic.play(beat(READ - 1, 25000)));
		assertEquals(TORCH, torch());
	}

	@Test
	public void bassFilterPassesBassBeatsAndShowsTheirBpm() throws InterruptedException {
		start();
		CheckBox bass = view(R.id.bassFilter);
		bass.performClick();
		assertEquals(View.VISIBLE, view(R.id.bpm).getVisibility());
		assertTrue(mic.play(tone(1000, READ - 2205, 30000)));
		assertEquals(OFF, torch());
		assertEquals("BPM: ---", text(R.id.bpm));
		// The listener times beats with the real clock, so they are played 500 ms apart.
		long start = System.currentTimeMillis();
		for (int beat = 0; beat < 6; beat++) {
			Thread.sleep(Math.max(0, start + 500 * beat - System.currentTimeMillis()));
			assertTrue(mic.play(tone(100, READ - 2205, 30000)));
			assertEquals(TORCH, torch());
		}
		int bpm = Integer.parseInt(text(R.id.bpm).substring("BPM: ".length()));
		assertTrue("BPM " + bpm, bpm >= 118 && bpm <= 122);
		bass.performClick();
	}

	@Test
	public void alternativeQuadruplesTheHoldOff() throws InterruptedException {
		start();
		int before = count();
		assertTrue(mic.play(beat(READ - 10000, 30000)));
		assertEquals(OFF, torch());
		CheckBox alternative = view(R.id.alternative);
		alternative.performClick();
		assertTrue(mic.play(beat(READ - 10000, 30000)));
		assertEquals(TORCH, torch());
		assertEquals(before - 1, count());
		alternative.performClick();
	}

	@Test
	public void pausedListenerFlashesNothingUntilResumed() throws InterruptedException {
		start();
		controller.pause();
		mic.play(beat(0, 0)); // the read already asked for
		assertFalse(mic.play(beat(READ - 1, 30000)));
		assertEquals(OFF, torch());
		controller.resume();
		assertTrue(mic.play(beat(READ - 1, 30000)));
		assertEquals(TORCH, torch());
	}
}
