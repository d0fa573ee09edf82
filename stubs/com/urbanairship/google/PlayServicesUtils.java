// Stand-in for Urban Airship's Play services check: the Google Play services stand-in answers
// SUCCESS, so there is never an error to handle.
package com.urbanairship.google;

import android.app.Activity;

public class PlayServicesUtils {

	public static boolean isGooglePlayStoreAvailable() {
		return true;
	}

	public static void handleAnyPlayServicesError(Activity activity) {
	}
}
