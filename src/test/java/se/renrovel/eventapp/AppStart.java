/*
 * Launches whatever activity the package registers for the launcher, under Robolectric with the
 * local Site running. It prints the activity and application classes, the urls its two web views
 * loaded on create, the requests the site received, and the next activity started. It asserts
 * nothing; its output is read by hand.
 */
package se.renrovel.eventapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as a launcher would, in Robolectric, against the local site, and prints what
 * its screen loaded. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Site.start();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// get(0) takes the first launcher match and throws if the package declares none.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launch, 0).get(0);
		Class<? extends Activity> activityClass = Class.forName(launcher.activityInfo.name)
				.asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, launch).create();
		Activity activity = controller.get();
		System.out.println("Started " + activity.getClass().getName() + " in "
				+ activity.getApplication().getClass().getName());
		System.out.println("List page: " + shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
		System.out.println("News page: " + shadowOf((WebView) activity.findViewById(R.id.newsWebView)).getLastLoadedUrl());
		// The urls are printed right after create; start, resume and visible then complete the
		// launch, after which the screen may fetch over the network.
		controller.start().resume().visible();
		// Polls at most 100 times 50 ms, 5 s in all, for the first request to reach Site, then
		// goes on even if none arrived.
		for (int i = 0; i < 100 && Site.requests.isEmpty(); i++) {
			Thread.sleep(50);
		}
		// Runs whatever background work has posted to the main thread, which is where a next
		// activity would be started.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Requested: " + Site.requests);
		// If nothing was started, next is null and the test ends with a NullPointerException on
		// this line.
		Intent next = shadowOf(activity.getApplication()).getNextStartedActivity();
		System.out.println("Then started: " + next.getComponent().getShortClassName() + " " + next.getDataString());
	}
}
