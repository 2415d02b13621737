/*
 * Launches SplashActivity through an ActivityController, advances the main looper by hand, and
 * finds the listener thread and the static camera by reflection. Tests must launch or start first,
 * since view and text read from controller.
 */
package it.galbevia.flashmusicfree;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts SplashActivity as the launcher does, and ends each test with Back, which stops the
 * listener and resets the start state that SplashActivity keeps in statics.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SplashTest {

	ActivityController<SplashActivity> controller;

	SplashActivity launch() {
		// setup() runs create, start and resume, as a launcher does.
		controller = Robolectric.buildActivity(SplashActivity.class).setup();
		return controller.get();
	}

	/** Launches and waits out the splash (3 s) and its fade. */
	SplashActivity start() {
		launch();
		// 3 s of splash plus about 1 s for the fade.
		idle(4000);
		return controller.get();
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	<T extends View> T view(int id) {
		return controller.get().findViewById(id);
	}

	/** A view's text, once the listener's updates have reached the UI thread. */
	String text(int id) {
		// Runs work the listener has posted to the main looper, so the text is current.
		idle(0);
		return ((TextView) view(id)).getText().toString();
	}

	/** The camera that the listener holds open, read and never reset. */
	static Camera camera() {
		return ReflectionHelpers.getStaticField(SplashActivity.class, "camera");
	}

	static MotionEvent touch(int action) {
		return MotionEvent.obtain(0, 0, action, 10, 10, 0);
	}

	/**
	 * Searched among all live threads by type, since the activity keeps no reference the test can
	 * read.
	 */
	static Thread listener() {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof SplashActivity.AudioListener)
				return t;
		return null;
	}

	@After
	public void back() throws InterruptedException {
		// Taken before Back, which stops the listener, so it can be joined after.
		Thread listener = listener();
		// Null when the test never launched an activity.
		if (controller != null)
			controller.get().onBackPressed();
		if (listener != null)
			listener.join(5000);
	}
}
