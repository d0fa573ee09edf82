// Stand-in for Urban Airship's notification factory: builds the notification of a push.
package com.urbanairship.push.notifications;

import android.app.Notification;
import android.content.Context;

import com.urbanairship.push.PushMessage;

public abstract class NotificationFactory {

	private final Context context;

	public NotificationFactory(Context context) {
		this.context = context.getApplicationContext();
	}

	public Context getContext() {
		return context;
	}

	public abstract Notification createNotification(PushMessage message, int notificationId);
}
