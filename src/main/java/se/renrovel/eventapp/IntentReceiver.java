/*
 * Handles Urban Airship push events but acts only when a notification is opened. It restarts the
 * app at mapAndListView in a cleared task, then opens the pushed url through UrlExpander, as an
 * ArticleView article or as a BrowserView page. The other callbacks do nothing, and button actions
 * return false.
 */
package se.renrovel.eventapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.urbanairship.push.BaseIntentReceiver;
import com.urbanairship.push.PushMessage;

public class IntentReceiver extends BaseIntentReceiver {

	public static Context mContext;
	private static final String TAG = "IntentReceiver";

	@Override
	protected void onChannelRegistrationSucceeded(Context context, String channelId) {
	}

	@Override
	protected void onChannelRegistrationFailed(Context context) {
	}

	@Override
	protected void onPushReceived(Context context, PushMessage message, int notificationId) {
	}

	@Override
	protected void onBackgroundPushReceived(Context context, PushMessage message) {
	}

	@Override
	protected boolean onNotificationOpened(Context context, PushMessage message, int notificationId) {
		
		String articleURL = null;
  		try {
			// A missing url key makes toString() throw. The exception is caught and articleURL
			// stays null, so only the main screen opens.
			articleURL = message.getPushBundle().get("url").toString();
		} catch (Exception e) {
		  e.printStackTrace();		
		}
		
 		mContext = context;
		Intent i = new Intent(Intent.ACTION_MAIN);
		// CLEAR_TASK combined with NEW_TASK drops the existing task first, so any article or
		// browser started below sits on top of a fresh main screen.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		i.setClass(mContext, mapAndListView.class);
		context.startActivity(i);		

		if (articleURL != null) {
			// Takes the last path segment: for a URL ending in /x/1.234, the id is 1.234.
			String ArticleID = articleURL.substring(articleURL.lastIndexOf('/')+1);
		 
			if (articleURL.contains("bit.ly/")) {
				new UrlExpander().execute(articleURL);

			} else if (ArticleID.startsWith("1.")) {
				Uri articleUri= Uri.parse("http://" + mContext.getString(R.string.app_domain)+"/"+ArticleID);	
				Intent articleIntent = new Intent(Intent.ACTION_MAIN, articleUri);
				articleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				articleIntent.setClass(context, ArticleView.class);
				context.startActivity(articleIntent);
			} else {
					Uri articleUri= Uri.parse(articleURL);	
					Intent openBrowser = new Intent(Intent.ACTION_MAIN, articleUri);
					openBrowser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					openBrowser.setClass(context, BrowserView.class);
					context.startActivity(openBrowser);
			}

 		}
		


		// Returns true for every opened notification, with or without a url.
		return true;
	}

	@Override
	protected boolean onNotificationActionOpened(Context context, PushMessage message, int notificationId, String buttonId, boolean isForeground) {
		return false;
	}

	@Override
	protected void onNotificationDismissed(Context context, PushMessage message, int notificationId) {

	}
}
