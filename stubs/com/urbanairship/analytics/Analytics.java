// Stand-in for Urban Airship's analytics: reports nowhere.
package com.urbanairship.analytics;

import android.app.Activity;

public class Analytics {

	public static void activityStarted(Activity activity) {
	}

	public static void activityStopped(Activity activity) {
	}
}
