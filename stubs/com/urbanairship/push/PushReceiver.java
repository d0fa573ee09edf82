// Stand-in for Urban Airship's receiving side: a push arrives from the push service as the
// broadcast com.google.android.c2dm.intent.RECEIVE, the push's fields as its extras. The app's
// factory builds its notification, which is posted; opening it sends OPENED to the app.
package com.urbanairship.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.urbanairship.UAirship;

public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle push = intent.getExtras();
		PushManager pushManager = UAirship.shared().getPushManager();
		int notificationId = pushManager.nextNotificationId();
		Notification notification = pushManager.createNotification(new PushMessage(push), notificationId);
		Intent opened = new Intent(BaseIntentReceiver.ACTION_NOTIFICATION_OPENED)
				.setPackage(context.getPackageName())
				.putExtra(BaseIntentReceiver.EXTRA_PUSH_BUNDLE, push)
				.putExtra(BaseIntentReceiver.EXTRA_NOTIFICATION_ID, notificationId);
		// A null notification fails here; in the library it means no notification is posted.
		notification.contentIntent = PendingIntent.getBroadcast(context, notificationId, opened,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.notify(notificationId, notification);
		// RECEIVED always carries a notification id, so onBackgroundPushReceived is never reached.
		context.sendBroadcast(new Intent(opened).setAction(BaseIntentReceiver.ACTION_PUSH_RECEIVED));
	}
}
