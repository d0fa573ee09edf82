/*
 * Tests ArticleView against the local site. It covers how the article is downloaded and rewritten
 * into the page template, and the in-app history held in the static lists ArticleView.list (page
 * html) and ArticleView.position (saved scroll offsets). It also covers going back by key, button
 * or swipe, how links are routed to other screens and apps, the offline retry view, sharing, the
 * follow menu and fullscreen video. title() stands in for the page reporting itself: the tests
 * expect the second semicolon-separated field as the screen title and the last field as the
 * article path.
 */
package se.renrovel.eventapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ListAdapter;

import com.urbanairship.UAirship;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

public class ArticleViewTest extends AppTest {

	/**
	 * The article every test opens; its served body holds an image path and an ad placeholder that
	 * the rewrite must change.
	 */
	static final String ART = "http://news.example/1.123";
	ArticleView a;
	ShadowWebView w;

	/** Robolectric's networks have no type name, which the app's check needs. */
	static void online(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Mobile and wifi get the same connected flag, so the app sees the device as either fully
		// online or fully offline.
		for (String name : new String[] {"MOBILE", "WIFI"}) {
			int type = name.equals("WIFI") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
			// The arguments are detailed state, type, subtype, available and connected; on changes
			// only the connected flag.
			NetworkInfo info = ShadowNetworkInfo.newInstance(null, type, 0, true, on);
			// NetworkInfo has no setter for its type name, so the private field is written by
			// reflection.
			ReflectionHelpers.setField(info, "mTypeName", name);
			shadowOf(cm).setNetworkInfo(type, info);
		}
	}

	@Before
	public void clear() {
		// The lists are static and outlive one test's activity, so each test empties them first.
		ArticleView.list.clear();
		ArticleView.position.clear();
		online(true);
		// The article body: a root-relative image under polopoly_fs, a newline, then the mobile ad
		// div.
		Site.serve(ART, "<img src=\"/polopoly_fs/1.5!/a.jpg\">\n<div id=\"mob_300x60_artikel\"></div>");
		// The linked article; its single paragraph is how tests recognise that it was loaded.
		Site.serve("http://news.example/1.456", "<p>y</p>");
	}

	void article() {
		a = start(ArticleView.class, new Intent(Intent.ACTION_VIEW, Uri.parse(ART)));
		w = web(a, R.id.webView);
	}

	/**
	 * The state most tests start from: the article opened, its rewritten html stored as the only
	 * history entry, and the title reported.
	 */
	void loaded() throws Exception {
		article();
		waitFor(() -> ArticleView.list.size() == 1);
		title();
	}

	void title() {
		// Robolectric's title follows the history url, so this makes the web view report "a ;
		// Title ; b ; /nyheter/1.123".
		a.webView.loadDataWithBaseURL(null, "", "text/html", null, "a ; Title ; b ; /nyheter/1.123");
	}

	void click(int id) {
		a.findViewById(id).performClick();
	}

	boolean go(String url) {
		// True means the client handled the url itself instead of letting the web view load it.
		return w.getWebViewClient().shouldOverrideUrlLoading(a.webView, url);
	}

	static void idle(int ms) {
		// Advances the main looper's clock by ms and runs what was due, such as delayed back
		// steps.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	String sharedText() {
		// Sharing starts a chooser; the shared text is in the intent the chooser wraps.
		Intent chooser = nextStarted();
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void loadsTheRewrittenArticleInTheTemplate() throws Exception {
		article();
		waitFor(() -> ArticleView.list.size() == 1);
		// The html given to the web view is also the first history entry, and the site's origin is
		// the base url, so relative paths resolve against it.
		String html = w.getLastLoadDataWithBaseURL().data;
		assertEquals(html, ArticleView.list.get(0));
		assertEquals("http://news.example", w.getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(html.startsWith("<!doctype html>"));
		// The image path moves to image_processor with maxWidth=100, the newline is dropped and
		// the ad div becomes NoAd.
		assertTrue(html.contains("<img src=\"/image_processor/1.5!/a.jpg?maxWidth=100\"><div id=\"NoAd\"></div>"));
		assertTrue(html.contains("pm_LoadComments.init('" + ART + "')"));
		// With textSize and reverseComments unset, the page reverses comments and adds no font
		// size.
		assertTrue(html.contains("var pm_reverseComments = true;"));
		assertFalse(html.contains("font-size"));
		// No single-quoted script or style url may be absolute http or root-relative.
		assertFalse(html.contains("src='http:") || html.contains("<link href='http:") || html.contains("src='/"));
		// The view stays hidden until the page signals loaddone.
		assertEquals(View.INVISIBLE, a.webView.getVisibility());

		title();
		// Progress is what makes the screen copy the title's second field.
		w.getWebChromeClient().onProgressChanged(a.webView, 60);
		assertEquals("Title", a.getTitle());
		// The page signals through urls on an empty host: loaddone reveals the view, and
		// notopobject adds a 50px top margin by script.
		assertTrue(go("http://?loaddone"));
		assertEquals(View.VISIBLE, a.webView.getVisibility());
		go("http://?notopobject");
		assertEquals("javascript:jQuery('body').css('margin-top','50px')", w.getLastLoadedUrl());
		// Neither signal starts an activity.
		assertNull(nextStarted());
	}

	/**
	 * A drag from x 50 to 350 at y 100 within 20 ms: 300 px right and none vertical, well past a
	 * 100 px, 100 px/s fling threshold.
	 */
	void swipeRight() {
		View box = a.findViewById(R.id.swipe_container);
		long t = SystemClock.uptimeMillis();
		box.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 100, 0));
		box.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 100, 0));
		box.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 350, 100, 0));
	}

	@Test
	public void linkedArticleAndBackByKeyButtonOrSwipeRestoreScroll() throws Exception {
		loaded();
		String first = ArticleView.list.get(0);
		WebView view = a.webView;
		// Each round goes back a different way (way 0 the back key, 1 knapp1, 2 a swipe), and the
		// scroll offset 300 + way tells the rounds apart.
		for (int way = 0; way < 3; way++) {
			view.scrollTo(0, 300 + way);
			// A link to another article is fetched into the same view instead of opening a new
			// screen.
			assertTrue(go("http://news.example/nyheter/1.456"));
			idle(100);
			waitFor(() -> ArticleView.list.size() == 2);
			// Leaving a page saves its scroll offset, as text, in position.
			assertEquals(List.of(String.valueOf(300 + way)), ArticleView.position);
			assertTrue(w.getLastLoadDataWithBaseURL().data.contains("<p>y</p>"));
			view.scrollTo(0, 0);
			if (way == 0) {
				a.onBackPressed();
			} else if (way == 1) {
				click(R.id.knapp1);
			} else {
				swipeRight();
			}
			// Going back happens after a delay, so time is advanced before checking.
			idle(100);
			assertEquals(first, w.getLastLoadDataWithBaseURL().data);
			assertEquals(1, ArticleView.list.size());
			// The saved offset comes back once the page reports progress, and position is emptied.
			w.getWebChromeClient().onProgressChanged(view, 20);
			assertEquals(300 + way, view.getScrollY());
			assertTrue(ArticleView.position.isEmpty());
		}
		// Going back reuses the stored html, so only the linked article is fetched again, once per
		// round.
		assertEquals(List.of(ART, "http://news.example/1.456", "http://news.example/1.456",
				"http://news.example/1.456"), Site.requests);
		// Follows the link twice to build a three-page history.
		for (int size = 2; size <= 3; size++) {
			int n = size;
			go("http://news.example/nyheter/1.456");
			idle(100);
			waitFor(() -> ArticleView.list.size() == n);
		}
		a.onBackPressed(); // twice within 100 ms: two steps back
		a.onBackPressed();
		idle(100);
		assertEquals(first, w.getLastLoadDataWithBaseURL().data);
		assertEquals(List.of(first), ArticleView.list);
	}

	@Test
	public void buttonsCloseToTheInAppPageStepBackAndForwardAndShare() throws Exception {
		loaded();
		String first = ArticleView.list.get(0);
		// After this click, one link brings the history to three entries.
		click(R.id.knapp2);
		go("http://news.example/nyheter/1.456");
		idle(100);
		waitFor(() -> ArticleView.list.size() == 3);
		// knapp4 returns straight to the first article and drops every later entry.
		click(R.id.knapp4);
		idle(100);
		assertEquals(List.of(first), ArticleView.list);
		assertEquals(first, w.getLastLoadDataWithBaseURL().data);

		// With other pages in the web view's own history, knapp1 and knapp2 move within it, and
		// the list ends with about:blank.
		w.pushEntryToHistory("http://other.example/a");
		w.pushEntryToHistory("http://other.example/b");
		click(R.id.knapp2);
		click(R.id.knapp2);
		click(R.id.knapp1);
		assertEquals("http://other.example/a", a.webView.getUrl());
		assertEquals(List.of(first, "about:blank"), ArticleView.list);
		click(R.id.knapp2);
		assertEquals("http://other.example/b", a.webView.getUrl());
		// knapp3 shares the web view's current url, not the article's.
		click(R.id.knapp3);
		assertEquals("http://other.example/b", sharedText());
	}

	@Test
	public void pageLinksGoToTheirViewers() throws Exception {
		article();
		assertTrue(go("tel:0101234567")); // before the page has its title
		assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());
		waitFor(() -> ArticleView.list.size() == 1);
		title();
		// Each pair is a link and what must open: a short activity class name, or the action of an
		// intent that has no component.
		String[][] routes = {
				{"http://news.example/image_processor/1.5!/a.jpg", ".imageViewer"},
				{ART + "?articleRenderMode=article_full_discussion", ".imageViewer"},
				{"http://news.example/poll?selectvalue=2", ".imageViewer"},
				{"http://news.example/poll?id=1&pollresult", ".imageViewer"},
				{"http://news.example/1.9?viewMode=article&m=json", ".imageViewer"},
				{"http://news.example/bloggar/1.7", ".BrowserView"},
				{"http://news.example/chatt/1.7", ".BrowserView"},
				{"http://news.example/advertorial/1.7", ".BrowserView"},
				{"http://other.example/1.7", ".BrowserView"},
				{"http://news.example/app/openart/kontakt", ".BrowserView"},
				{"http://news.example/files/a.pdf", Intent.ACTION_VIEW},
				{"rtsp://media.example/live", Intent.ACTION_VIEW},
				{"tel:0101234567", Intent.ACTION_DIAL},
				{"geo:59.3,18.0", Intent.ACTION_VIEW}};
		for (String[] route : routes) {
			assertTrue(go(route[0]));
			Intent i = nextStarted();
			assertEquals(route[0], i.getDataString());
			// Every routed intent carries the link unchanged as its data.
			assertEquals(route[1], i.getComponent() != null ? i.getComponent().getShortClassName() : i.getAction());
		}
		// mailto becomes a send intent addressed to the link's recipient.
		go("mailto:tips@news.example");
		Intent mail = nextStarted();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"tips@news.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// None of the routed links was fetched; only the article was.
		idle(100);
		assertEquals(List.of(ART), Site.requests);
	}

	@Test
	public void offlineShowsTryAgainAndRetryDownloads() throws Exception {
		online(false);
		article();
		View tryAgain = a.findViewById(R.id.tryAgain);
		// Offline, the article shows the try-again view instead of downloading.
		assertEquals(View.VISIBLE, tryAgain.getVisibility());
		// A retry while still offline keeps the view shown.
		click(R.id.tryAgainbtn);
		assertEquals(View.VISIBLE, tryAgain.getVisibility());
		online(true);
		click(R.id.tryAgainbtn);
		assertEquals(View.GONE, tryAgain.getVisibility());
		waitFor(() -> ArticleView.list.size() == 1);
		// The retry that succeeded fetched the article exactly once.
		assertEquals(List.of(ART), Site.requests);
		online(false);
		article();
		// With no page loaded, back closes the screen.
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void sharesTheArticleUrlToFacebookTwitterClipboardAndFromTheMenu() throws Exception {
		// The Facebook SDK's ad-id lookup would get a null binder from Robolectric.
		shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		loaded();
		// The shared url is the site origin plus the title's last field, not the url that was
		// fetched.
		String url = "http://news.example/nyheter/1.123";
		// Share signals are the article url with a query; Facebook gets a share dialog whose link
		// parameter is that url.
		go(url + "?shareFb");
		Intent fb = nextStarted();
		assertEquals("com.facebook.FacebookActivity", fb.getComponent().getClassName());
		assertEquals(url, fb.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS")
				.getBundle("params").getString("link"));
		// The title is set again before each share because handling a signal runs a script, which
		// changes Robolectric's title.
		title();
		go(url + "?shareTwitter");
		Intent tweet = nextStarted();
		assertEquals(Intent.ACTION_SEND, tweet.getAction());
		assertEquals("text/plain", tweet.getType());
		assertEquals(url, tweet.getStringExtra(Intent.EXTRA_TEXT));
		title();
		// shareMail copies the url to the clipboard.
		go(url + "?shareMail");
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText());

		// Before loaddone, the menu share starts nothing.
		shadowOf(a).clickMenuItem(R.id.dela);
		assertNull(nextStarted());
		// A WebView keeps its title while it runs a script; Robolectric's takes the script's url.
		a.webView = new ObservableWebView(a, null) {
			@Override
			public void loadUrl(String script) {
			}
		};
		title();
		// After loaddone, the menu shares the article url.
		go("http://?loaddone");
		shadowOf(a).clickMenuItem(R.id.dela);
		assertEquals(url, sharedText());
	}

	@Test
	public void followMenuSendsTheArticleToTheFollowService() throws Exception {
		// The follow request carries the push channel id as its token, so push must be on.
		UAirship.shared().getPushManager().setUserNotificationsEnabled(true);
		loaded();
		w.getWebChromeClient().onProgressChanged(a.webView, 60);
		// The expected request: token, an empty update, the encoded article url and the title
		// field.
		String follow = "http://follow.example/news/app/follow/savecustomtemplate.php?token="
				+ UAirship.shared().getPushManager().getChannelId() + "&update=&url=" + Uri.encode(ART) + "&title=Title";
		// Each round opens the same three-item menu and picks the next item: 0 sends the follow
		// request to imageViewer, 1 sends the same with remove=yes, and 2 starts nothing.
		String[] items = {"Följ", "Sluta Följ", "Stäng"};
		String[] started = {".imageViewer " + follow, ".imageViewer " + follow + "&remove=yes", null};
		for (int item = 0; item < 3; item++) {
			click(R.id.follow);
			AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
			ListAdapter shown = menu.getListView().getAdapter();
			assertEquals(3, shown.getCount());
			assertEquals(items[item], shown.getItem(item).toString());
			shadowOf(menu).clickOnItem(item);
			Intent i = nextStarted();
			assertEquals(started[item], i == null ? null : i.getComponent().getShortClassName() + " " + i.getDataString());
		}
	}

	@Test
	public void fullscreenVideoTakesTheScreenUntilBack() throws Exception {
		loaded();
		WebChromeClient chrome = w.getWebChromeClient();
		ViewGroup box = (ViewGroup) a.findViewById(R.id.customViewContainer);
		View video = new View(a);
		boolean[] hidden = new boolean[2];
		// The video goes into the container, which shows while the web view hides.
		chrome.onShowCustomView(video, () -> hidden[0] = true);
		assertSame(video, box.getChildAt(0));
		assertEquals(View.VISIBLE, box.getVisibility());
		assertEquals(View.GONE, a.webView.getVisibility());
		// A second custom view while one is showing is turned away at once through its own
		// callback, and the first stays.
		chrome.onShowCustomView(new View(a), () -> hidden[1] = true);
		assertTrue(hidden[1]);
		assertFalse(hidden[0]);
		assertEquals(1, box.getChildCount());
		// Back leaves fullscreen first: it calls the first callback and restores the web view
		// without finishing.
		a.onBackPressed();
		assertTrue(hidden[0]);
		assertEquals(0, box.getChildCount());
		assertEquals(View.GONE, box.getVisibility());
		assertEquals(View.VISIBLE, a.webView.getVisibility());
		assertFalse(a.isFinishing());
	}
}
