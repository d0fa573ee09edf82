/*
 * Builds the status-bar notification for an incoming push message. It uses the launcher icon as
 * the small icon, the app name as the title and the message's alert as the text, and the
 * notification clears itself when tapped.
 */
package se.renrovel.eventapp.classes;

import android.app.Notification;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.urbanairship.push.PushMessage;
import com.urbanairship.push.notifications.NotificationFactory;

import se.renrovel.eventapp.R;

/**
 * The notification of a push: the app icon, the app name and the push's alert text.
 */
public class MyNotificationFactory extends NotificationFactory {

	public MyNotificationFactory(Context context) {
		super(context);
	}

	@Override
	public Notification createNotification(PushMessage message, int notificationId) {
		return new NotificationCompat.Builder(getContext())
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getContext().getString(R.string.app_name))
				.setContentText(message.getAlert())
				.setAutoCancel(true)
				.build();
	}
}
