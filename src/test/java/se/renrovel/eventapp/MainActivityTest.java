/*
 * Tests MainActivity's article-list web view and its menu web view in the drawer, against the
 * local site. It covers deep links; how list and menu links become screens, intents or page
 * scripts; read marks kept in TinyDB under readitem; section changes with label and
 * pull-to-refresh; the to-top and try-again buttons; and reloading after the app was in the
 * background. Loaded list urls carry an appended number, checked by dated.
 */
package se.renrovel.eventapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

public class MainActivityTest extends AppTest {

	MainActivity a;
	ShadowWebView w;

	void main() {
		a = start(MainActivity.class, new Intent());
		// Starts queued during launch are cleared so each test sees only its own.
		shadowOf(app).clearNextStartedActivities();
		w = web(a, R.id.webview);
	}

	boolean link(String url) {
		return w.getWebViewClient().shouldOverrideUrlLoading(a.webview, url);
	}

	static void opened(Intent i, Class<?> c, String data) {
		assertEquals(c.getName(), i.getComponent().getClassName());
		assertEquals(data, i.getDataString());
	}

	static void dated(String base, String url) {
		// Example: base "…depart=Start" must be followed by & and 11 or 12 digits; Pattern.quote
		// makes its ? and . match literally.
		assertTrue(url, url.matches(Pattern.quote(base) + "&\\d{11,12}"));
	}

	/** mailto, tel, geo and rtsp links as the pages send them. */
	static void schemes(AppTest t, WebView v) {
		WebViewClient c = shadowOf(v).getWebViewClient();
		// A space after mailto: is accepted, and the address becomes the send intent's recipient.
		assertTrue(c.shouldOverrideUrlLoading(v, "mailto: tips@news.example"));
		Intent i = t.nextStarted();
		assertEquals(Intent.ACTION_SEND, i.getAction());
		assertArrayEquals(new String[] {"tips@news.example"}, i.getStringArrayExtra(Intent.EXTRA_EMAIL));
		for (String u : new String[] {"tel:0101234567", "geo:0,0?q=Torget", "rtsp://tv.example/live"}) {
			assertTrue(u, c.shouldOverrideUrlLoading(v, u));
			i = t.nextStarted();
			// tel dials and the others view, with the link kept unchanged as data.
			assertEquals(u.startsWith("tel") ? Intent.ACTION_DIAL : Intent.ACTION_VIEW, i.getAction());
			assertEquals(u, i.getDataString());
		}
	}

	@Test
	public void deepLinksOpenArticleOrBrowser() {
		main();
		// The app's own scheme with an id, and a /nyheter/ article url, both open ArticleView at
		// the bare id url; a section url opens BrowserView unchanged.
		String[][] cases = {{"inspark://open?1.123", "http://news.example/1.123"},
				{"http://news.example/nyheter/1.123", "http://news.example/1.123"},
				{"http://news.example/nyheter/sport", null}};
		for (String[] c : cases) {
			start(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(c[0])));
			opened(nextStarted(), c[1] == null ? BrowserView.class : ArticleView.class, c[1] == null ? c[0] : c[1]);
			shadowOf(app).clearNextStartedActivities();
		}
	}

	@Test
	public void newtabAndBrowserLinksOpenAndMarkRead() {
		main();
		String u = "http://news.example/nyheter/1.5?newtab", b = "http://blogg.example/x?browser";
		// ?newtab opens ArticleView, records the url under readitem and tells the page by script
		// that it was read.
		assertTrue(link(u));
		opened(nextStarted(), ArticleView.class, u);
		assertEquals(List.of(u), new TinyDB(a).getList("readitem"));
		assertEquals("javascript:havereadthis('" + u + "')", w.getLastLoadedUrl());
		// ?hasread and ?loadread answer with scripts naming the read urls, comma-joined; the
		// ?browser link opens BrowserView and is recorded too.
		link("http://news.example/app?hasread");
		assertEquals("javascript:showunread('" + u + "')", w.getLastLoadedUrl());
		link(b);
		opened(nextStarted(), BrowserView.class, b);
		link("http://news.example/app?loadread");
		assertEquals("javascript:havereadthis('" + u + "," + b + "')", w.getLastLoadedUrl());
	}

	@Test
	public void otherPageLinksOpenIntentsOrBrowser() {
		main();
		// A pdf link opens a view intent, and another host opens BrowserView.
		link("http://news.example/a.pdf");
		Intent i = nextStarted();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://news.example/a.pdf", i.getDataString());
		assertTrue(link("http://blogg.example/x"));
		opened(nextStarted(), BrowserView.class, "http://blogg.example/x");
		schemes(this, a.webview);
		shadowOf(app).checkActivities(true); // a device with no app for these links
		// Each link is still taken, but with no handler a toast says so, once per link, four in
		// all.
		for (String u : new String[] {"http://files.example/a.pdf", "rtsp://tv.example/live", "tel:0101234567", "geo:0,0?q=Torget"}) {
			assertTrue(u, link(u));
		}
		assertEquals(4, ShadowToast.shownToastCount());
		assertEquals("Det finns ingen app som kan öppna länken.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menuLinksOpenScreensOrSectionWithTitleAndRefresh() {
		main();
		WebView menu = (WebView) a.findViewById(R.id.menu);
		WebViewClient c = shadowOf(menu).getWebViewClient();
		// Menu query words pick a screen; only ?tips passes data, the om-appen page.
		Object[][] screens = {{"?readerlist", Readerlist.class}, {"?tips", imageViewer.class},
				{"?tvView", tvView.class}, {"?vader", mapAndListView.class}};
		for (Object[] s : screens) {
			c.shouldOverrideUrlLoading(menu, "http://news.example/app/openart/meny" + s[0]);
			Intent i = nextStarted();
			assertEquals(((Class<?>) s[1]).getName(), i.getComponent().getClassName());
			assertEquals("?tips".equals(s[0]) ? "http://news.example/app/openart/om-appen" : null, i.getDataString());
		}
		// A section link from the open drawer loads the list with a number appended, then closes
		// the drawer.
		a.mDrawerLayout.openDrawer(Gravity.START, false);
		String s = "http://news.example/app/openart/lista?app=openart&depart=Kultur%20%26%20N%C3%B6je";
		c.shouldOverrideUrlLoading(menu, s);
		dated(s, w.getLastLoadedUrl());
		// The drawer closes by animation; advancing time and computing scroll let it finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		a.mDrawerLayout.computeScroll();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.mDrawerLayout.isDrawerOpen(Gravity.START));
		TextView label = (TextView) a.findViewById(R.id.textLable);
		View logo = a.findViewById(R.id.topLogo);
		// When loading finishes, a section other than Start shows its decoded name in place of the
		// logo.
		w.getWebChromeClient().onProgressChanged(a.webview, 100);
		assertEquals("Kultur & Nöje", label.getText().toString());
		assertEquals(View.GONE, logo.getVisibility());
		// The refresh listener has no getter, so it is read from the layout's field; a refresh
		// reloads the section with a new number.
		SwipeRefreshLayout.OnRefreshListener r = ReflectionHelpers.getField(a.findViewById(R.id.swipe_container), "mListener");
		r.onRefresh();
		dated(s, w.getLastLoadedUrl());
		c.shouldOverrideUrlLoading(menu, "http://news.example/app/openart/lista?app=openart&depart=Start");
		w.getWebChromeClient().onProgressChanged(a.webview, 100);
		assertEquals(View.GONE, label.getVisibility());
		assertEquals(View.VISIBLE, logo.getVisibility());
	}

	@Test
	public void drawerButtonsOpenTipsAndSettings() {
		main();
		a.findViewById(R.id.tipsa_btn).performClick();
		assertEquals(tipsa.class.getName(), nextStarted().getComponent().getClassName());
		a.findViewById(R.id.settings_btn).performClick();
		assertEquals(settings.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void toTopAndTryAgain() {
		main();
		WebView v = a.webview, menu = (WebView) a.findViewById(R.id.menu);
		View top = a.findViewById(R.id.toTop), again = a.findViewById(R.id.tryAgain), againMenu = a.findViewById(R.id.tryAgainMenu);
		// Scrolled far down with the button showing, toTop scrolls back to 0 over time and then
		// hides the button.
		v.scrollTo(0, 5000);
		top.setVisibility(View.VISIBLE);
		top.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(0, v.getScrollY());
		assertEquals(View.INVISIBLE, top.getVisibility());
		// An error on the list shows try-again; a click hides it and reloads once. An error on the
		// menu also hides the menu.
		w.getWebViewClient().onReceivedError(v, -2, "offline", v.getUrl());
		assertEquals(View.VISIBLE, again.getVisibility());
		again.performClick();
		assertEquals(View.GONE, again.getVisibility());
		assertEquals(1, w.getReloadInvocations());
		shadowOf(menu).getWebViewClient().onReceivedError(menu, -2, "offline", menu.getUrl());
		assertEquals(View.VISIBLE, againMenu.getVisibility());
		assertEquals(View.GONE, menu.getVisibility());
		againMenu.performClick();
		assertEquals(View.GONE, againMenu.getVisibility());
		assertEquals(1, shadowOf(menu).getReloadInvocations());
	}

	@Test
	public void resumeAfterBackgroundReloadsCurrentPage() {
		ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
		a = ctl.get();
		w = web(a, R.id.webview);
		// A plain pause and resume only reruns the statistics script.
		ctl.pause().resume();
		assertEquals("javascript:initStatistics('last','last');", w.getLastLoadedUrl());
		((ApplicationController) app).wasInBackground = true;
		// With wasInBackground set, resuming reloads the main page with a number appended.
		ctl.pause().resume();
		dated(a.getString(R.string.main_page), w.getLastLoadedUrl());
	}
}
