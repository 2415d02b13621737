/*
 * Checks the splash timing and fade, the vendor link, touch handling, Back and recreation, all on
 * the main looper driven by the base class's idle.
 */
package it.galbevia.flashmusicfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

public class SplashActivityTest extends SplashTest {

	/**
	 * Every control hidden during the splash and shown once it ends; the logo does the opposite.
	 */
	private static final int[] CONTROLS = { R.id.logoMusic, R.id.power, R.id.flashCountTitle,
			R.id.flashCount, R.id.alternative, R.id.bassFilter, R.id.sensivityTitle,
			R.id.sensivityTitle1, R.id.sensivityTitle2, R.id.sensivity, R.id.ad, R.id.logoCrystal };

	private void assertShown(int visibility) {
		for (int id : CONTROLS)
			assertEquals(visibility, view(id).getVisibility());
		assertEquals(visibility == View.VISIBLE ? View.INVISIBLE : View.VISIBLE, view(R.id.logo).getVisibility());
	}

	@Test
	public void splashShowsFor3sThenFadesIntoTheControls() {
		SplashActivity activity = launch();
		assertShown(View.INVISIBLE);
		assertEquals(R.drawable.bkg, shadowOf(view(R.id.splash_layout).getBackground()).getCreatedFromResId());
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
		// The released touch during the splash shows nothing; at 2.9 s the splash still holds, and
		// 1.1 s more passes the 3 s mark and the fade.
		idle(2900);
		assertShown(View.INVISIBLE);
		idle(1100);
		assertShown(View.VISIBLE);
		assertEquals(R.drawable.background, shadowOf(view(R.id.splash_layout).getBackground()).getCreatedFromResId());
		// A fresh start shows the full 500 flashes.
		assertEquals("500", text(R.id.flashCount));
	}

	@Test
	public void crystalLogoOpensTheVendorPage() {
		SplashActivity activity = start();
		view(R.id.logoCrystal).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.vendor.example/", intent.getDataString());
	}

	@Test
	public void releasedTouchShowsTheControlsAgain() {
		SplashActivity activity = start();
		view(R.id.power).setVisibility(View.INVISIBLE);
		// A press alone changes nothing; only the release shows the controls.
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
		assertEquals(View.INVISIBLE, view(R.id.power).getVisibility());
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
		assertShown(View.VISIBLE);
	}

	@Test
	public void backFinishesStopsTheListenerAndTheNextLaunchShowsTheSplash() throws InterruptedException {
		SplashActivity activity = start();
		Thread listener = listener();
		assertNotNull(listener);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		listener.join(5000);
		assertFalse(listener.isAlive());
		// Back reset the statics, so the next launch shows the splash again and 1 s in it still
		// holds.
		launch();
		idle(1000);
		assertShown(View.INVISIBLE);
	}

	@Test
	public void recreatedActivitySkipsTheSplash() {
		start();
		// The statics survive recreate, so the new activity shows the controls at once; idle(0)
		// only runs queued UI work.
		controller.recreate();
		idle(0);
		assertShown(View.VISIBLE);
	}
}
