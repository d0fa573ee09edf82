package se.renrovel.eventapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.urbanairship.push.PushMessage;

import org.junit.Test;

import se.renrovel.eventapp.classes.MyNotificationFactory;

public class PushTest extends AppTest {

	@Test
	public void notificationShowsIconAppNameAndAlert() {
		Bundle push = new Bundle();
		push.putString("alert", "Konsert i kv\u00e4ll");
		Notification n = new MyNotificationFactory(app).createNotification(new PushMessage(push), 1);
		assertEquals(R.drawable.ic_launcher, n.getSmallIcon().getResId());
		assertEquals("Open Art", shadowOf(n).getContentTitle());
		assertEquals("Konsert i kv\u00e4ll", shadowOf(n).getContentText());
	}

	void open(String url) {
		Bundle push = new Bundle();
		push.putString("url", url);
		app.sendBroadcast(new Intent("com.urbanairship.push.OPENED").setPackage(app.getPackageName()).putExtra("push", push));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void openedPushShowsTheAppThenTheArticle() {
		open("http://news.example/nyheter/1.555");
		assertStarted(ArticleView.class, "http://news.example/1.555");
		Intent list = nextStarted();
		assertEquals(mapAndListView.class.getName(), list.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, list.getFlags());
	}

	@Test
	public void openedPushOpensOtherLinksInBrowserAndExpandsShortLinks() throws Exception {
		open("http://other.example/page");
		assertStarted(BrowserView.class, "http://other.example/page");
		Site.redirect(Site.local("/bit.ly/abc"), "http://news.example/nyheter/1.999");
		open(Site.local("/bit.ly/abc"));
		waitFor(() -> shadowOf(app).peekNextStartedActivity().getComponent().getClassName().endsWith("ArticleView"));
		assertStarted(ArticleView.class, "http://news.example/1.999");
	}
}
