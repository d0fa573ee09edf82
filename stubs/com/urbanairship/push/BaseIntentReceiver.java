// Stand-in for Urban Airship's push receiver: turns the push service's broadcasts into callbacks.
package com.urbanairship.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class BaseIntentReceiver extends BroadcastReceiver {

	public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.OPENED";
	public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.RECEIVED";
	public static final String ACTION_NOTIFICATION_DISMISSED = "com.urbanairship.push.DISMISSED";
	public static final String ACTION_CHANNEL_UPDATED = "com.urbanairship.push.CHANNEL_UPDATED";
	public static final String EXTRA_PUSH_BUNDLE = "push";
	public static final String EXTRA_NOTIFICATION_ID = "notificationId";
	public static final String EXTRA_CHANNEL_ID = "channelId";

	@Override
	public void onReceive(Context context, Intent intent) {
		PushMessage message = new PushMessage(intent.getBundleExtra(EXTRA_PUSH_BUNDLE));
		int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1);
		String action = intent.getAction();
		if (ACTION_NOTIFICATION_OPENED.equals(action)) {
			// The returned flag is ignored; in the library, false makes it open the app's launch
			// activity.
			onNotificationOpened(context, message, notificationId);
		} else if (ACTION_PUSH_RECEIVED.equals(action)) {
			if (notificationId == -1) {
				onBackgroundPushReceived(context, message);
			} else {
				onPushReceived(context, message, notificationId);
			}
		} else if (ACTION_NOTIFICATION_DISMISSED.equals(action)) {
			onNotificationDismissed(context, message, notificationId);
		} else if (ACTION_CHANNEL_UPDATED.equals(action)) {
			String channelId = intent.getStringExtra(EXTRA_CHANNEL_ID);
			if (channelId == null) {
				onChannelRegistrationFailed(context);
			} else {
				onChannelRegistrationSucceeded(context, channelId);
			}
		}
	}

	protected abstract void onChannelRegistrationSucceeded(Context context, String channelId);

	protected abstract void onChannelRegistrationFailed(Context context);

	protected abstract void onPushReceived(Context context, PushMessage message, int notificationId);

	protected abstract void onBackgroundPushReceived(Context context, PushMessage message);

	protected abstract boolean onNotificationOpened(Context context, PushMessage message, int notificationId);

	/**
	 * Never called here, because no action-button broadcast is handled.
	 */
	protected abstract boolean onNotificationActionOpened(Context context, PushMessage message,
			int notificationId, String buttonId, boolean isForeground);

	protected abstract void onNotificationDismissed(Context context, PushMessage message, int notificationId);
}
