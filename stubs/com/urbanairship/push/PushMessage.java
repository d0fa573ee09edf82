// Stand-in for Urban Airship's push message: the bundle a push arrives with.
package com.urbanairship.push;

import android.os.Bundle;

public class PushMessage {

	public static final String EXTRA_ALERT = "alert";

	private final Bundle pushBundle;

	public PushMessage(Bundle pushBundle) {
		this.pushBundle = pushBundle;
	}

	public Bundle getPushBundle() {
		return pushBundle;
	}

	public String getAlert() {
		return pushBundle.getString(EXTRA_ALERT);
	}
}
