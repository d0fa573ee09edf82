// Stand-in for Urban Airship (push service, not rebuilt here): one shared instance after takeOff.
package com.urbanairship;

import android.app.Application;

import com.urbanairship.analytics.Analytics;
import com.urbanairship.push.PushManager;

public class UAirship {

	private static UAirship sharedAirship;

	private final PushManager pushManager;
	private final Analytics analytics = new Analytics();

	private UAirship(Application application) {
		pushManager = new PushManager(application);
	}

	public static void takeOff(Application application, AirshipConfigOptions options) {
		// Options are ignored, and each call replaces the instance; the library takes off only
		// once.
		sharedAirship = new UAirship(application);
	}

	public static UAirship shared() {
		return sharedAirship;
	}

	public PushManager getPushManager() {
		return pushManager;
	}

	public Analytics getAnalytics() {
		return analytics;
	}
}
