/*
 * Base for the Robolectric tests. Before each test it takes the application, grants internet and
 * fine-location permissions and starts the local Site. It gives subclasses helpers to launch an
 * activity through its whole setup, to pump the main looper until a condition holds, to read and
 * check the queue of started activities, and to reach a WebView's shadow.
 */
package se.renrovel.eventapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * What the tests share: the app installed (its permissions granted) against the local site.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	Application app;

	@Before
	public void install() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION);
		Site.start();
	}

	/** Runs the main looper until done holds (background tasks post their results), at most 5 s. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Idles before each check so results just posted by background threads are delivered; the
		// sleep between rounds gives those threads time to finish.
		for (int i = 0; i < 250; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	static <T extends Activity> T start(Class<T> activity, Intent intent) {
		// setup runs create, start, postCreate, resume and visible, so the activity is fully shown
		// when returned.
		return Robolectric.buildActivity(activity, intent).setup().get();
	}

	/** The next activity the app started, or null. */
	Intent nextStarted() {
		// Each call removes the intent it returns, so two starts need two calls, and an intent
		// already read won't be seen again.
		return shadowOf(app).getNextStartedActivity();
	}

	/** The next activity the app started is this one, with this data. */
	void assertStarted(Class<?> activity, String url) {
		// With nothing started, i is null and this fails with a NullPointerException rather than
		// an assertion error.
		Intent i = nextStarted();
		assertEquals(activity.getName(), i.getComponent().getClassName());
		assertEquals(url, i.getDataString());
	}

	static ShadowWebView web(Activity activity, int id) {
		return shadowOf((WebView) activity.findViewById(id));
	}
}
