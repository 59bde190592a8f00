package com.peldazo.lel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

/**
 * Base of the job tests: the backend replacement on https://localhost/, emptied before each test, and
 * the app pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Before
	public void startBackend() {
		Backend.start();
		Backend.reset();
		APIHelper.domain = "https://localhost/";
	}

	/** ActivitiesHelper keeps one popup for the whole app: one left showing would swallow the next test's. */
	@After
	public void closePopup() {
		ActivitiesHelper.dismiss();
	}

	/** An account of 170 cm and 80 kg aiming at 70 kg, signed in as LoginTask leaves it. */
	protected static int signIn(String username) {
		int id = Backend.addUser(username + "@example.org", username, "secret1", 170, 80, 70);
		save("auth_token", Backend.token(id));
		save("username", username);
		save("userid", "" + id);
		return id;
	}

	/** Stores a value in the app's files, as APIHelper.saveData does. */
	protected static void save(String file, String value) {
		try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput(file, 0)) {
			out.write(value.getBytes());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected static <T extends Activity> T launch(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	protected static <T extends Activity> T launch(Class<T> screen) {
		return launch(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
	}

	/** Runs the main looper (its clock 20 ms a step), waiting for the app's background work, until done holds (20 s at most). */
	protected static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The screen the activity started last, or null. */
	protected static Class<?> started(Activity activity) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null ? null : next.getComponent() == null ? null : classOf(next);
	}

	private static Class<?> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}
}
