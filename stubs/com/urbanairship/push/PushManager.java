// Stand-in for Urban Airship's push manager (no push service here): the channel id is made once,
// when notifications are first enabled, as a registration would, and kept.
package com.urbanairship.push;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;

import com.urbanairship.push.notifications.NotificationFactory;

import java.util.UUID;

public class PushManager {

	private static final String CHANNEL_ID = "channelId";
	private static final String LAST_NOTIFICATION_ID = "lastNotificationId";

	private final SharedPreferences preferences;
	private NotificationFactory notificationFactory;

	public PushManager(Context context) {
		preferences = context.getSharedPreferences("com.urbanairship.push", Context.MODE_PRIVATE);
	}

	public void setNotificationFactory(NotificationFactory factory) {
		notificationFactory = factory;
	}

	public void setUserNotificationsEnabled(boolean enabled) {
		// Disabling does nothing, and the id is made locally; the library gets its channel id by
		// registering with its servers.
		if (enabled && getChannelId() == null) {
			preferences.edit().putString(CHANNEL_ID, UUID.randomUUID().toString()).commit();
		}
	}

	public String getChannelId() {
		return preferences.getString(CHANNEL_ID, null);
	}

	// Called by PushReceiver: each push's notification gets an id of its own.
	int nextNotificationId() {
		int id = preferences.getInt(LAST_NOTIFICATION_ID, 0) + 1;
		preferences.edit().putInt(LAST_NOTIFICATION_ID, id).commit();
		return id;
	}

	// Called by PushReceiver: the factory that the app gave builds the notification.
	Notification createNotification(PushMessage message, int notificationId) {
		// With no factory set, this throws; the library has a default factory.
		return notificationFactory.createNotification(message, notificationId);
	}
}
