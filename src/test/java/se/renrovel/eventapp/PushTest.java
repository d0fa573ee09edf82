/*
 * Checks push handling: a raw receive broadcast addressed to the app's package must post one
 * notification whose content intent opens the article and the main screen; an opened-push
 * broadcast must route its url to ArticleView or BrowserView. Short links are resolved through
 * Site: a redirect leads to its target, while a link that answers without one opens as it is.
 */
package se.renrovel.eventapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;

import org.junit.Test;

public class PushTest extends AppTest {

	@Test
	public void arrivingPushShowsTheAppsNotificationWhichOpensTheAppThenTheArticle() throws Exception {
		// The alert and url extras are what the notification shows and opens; setPackage keeps the
		// broadcast to the app's own receivers, and idling lets them run.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("alert", "Konsert i kv\u00e4ll").putExtra("url", "http://news.example/nyheter/1.555"));
		shadowOf(Looper.getMainLooper()).idle();
		List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
		assertEquals(1, posted.size());
		Notification n = posted.get(0);
		assertEquals(R.drawable.ic_launcher, n.getSmallIcon().getResId());
		assertEquals("Open Art", shadowOf(n).getContentTitle());
		assertEquals("Konsert i kv\u00e4ll", shadowOf(n).getContentText());
		// Sending the content intent starts both the article and the main screen; the main screen
		// comes with NEW_TASK and CLEAR_TASK, so it starts a fresh task in place of any earlier
		// one.
		n.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertStarted(ArticleView.class, "http://news.example/1.555");
		Intent list = nextStarted();
		assertEquals(mapAndListView.class.getName(), list.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, list.getFlags());
	}

	/**
	 * Sends the broadcast the push library uses when a notification is opened, with the url inside
	 * a push bundle, and idles so the receiver runs.
	 */
	void open(String url) {
		Bundle push = new Bundle();
		push.putString("url", url);
		app.sendBroadcast(new Intent("com.urbanairship.push.OPENED").setPackage(app.getPackageName()).putExtra("push", push));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void openedPushOpensOtherLinksInBrowserAndExpandsShortLinks() throws Exception {
		open("http://other.example/page");
		assertStarted(BrowserView.class, "http://other.example/page");
		// local() addresses the server directly, without the proxy; the redirect target is a news
		// article, so the expanded link must open ArticleView.
		Site.redirect(Site.local("/bit.ly/abc"), "http://news.example/nyheter/1.999");
		open(Site.local("/bit.ly/abc"));
		// Expanding the link finishes later, so the test waits until the next started activity is
		// the expected one before taking it.
		waitFor(() -> shadowOf(app).peekNextStartedActivity().getComponent().getClassName().endsWith("ArticleView"));
		assertStarted(ArticleView.class, "http://news.example/1.999");
		Site.serve(Site.local("/bit.ly/plain"), "sida"); // no redirect: the link itself opens
		open(Site.local("/bit.ly/plain"));
		waitFor(() -> shadowOf(app).peekNextStartedActivity().getComponent().getClassName().endsWith("BrowserView"));
		assertStarted(BrowserView.class, Site.local("/bit.ly/plain"));
	}
}
