/*
 * Covers the smaller screens: Search, BrowserView, imageViewer and tvView, plus the fullscreen
 * video handling that three of them share. open() starts a screen with the url as its intent data,
 * and data() returns the HTML that imageViewer loads with a base url instead of loading the url
 * itself.
 */
package se.renrovel.eventapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static se.renrovel.eventapp.MainActivityTest.opened;
import static se.renrovel.eventapp.MainActivityTest.schemes;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class ScreensTest extends AppTest {

	static final String BLOG = "http://blogg.example/a";

	static <T extends Activity> T open(Class<T> c, String url) {
		return start(c, new Intent().setData(Uri.parse(url)));
	}

	static String data(String url) {
		return web(open(imageViewer.class, url), R.id.webView).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void searchLoadsPageRunsEscapedQueryAndScrollsToTop() {
		Search s = start(Search.class, new Intent());
		ShadowWebView w = web(s, R.id.webView);
		assertEquals("http://news.example/app/openart/sok", w.getLastLoadedUrl());
		Toolbar t = (Toolbar) s.findViewById(R.id.toolbar);
		((SearchView) t.getMenu().findItem(R.id.action_search).getActionView()).setQuery("it's a\\b", true);
		assertEquals("javascript:searchFunc('it\\'s a\\\\b');", w.getLastLoadedUrl());
		WebView v = (WebView) s.findViewById(R.id.webView);
		View top = s.findViewById(R.id.toTop);
		// Past 3000 the to-top button appears, but only once a touch event lets the screen check
		// the scroll position.
		v.scrollTo(0, 3001);
		s.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals(View.VISIBLE, top.getVisibility());
		top.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(0, v.getScrollY());
		assertEquals(View.INVISIBLE, top.getVisibility());
		// With two history entries, back goes back in the web view instead of finishing the
		// screen.
		w.pushEntryToHistory("http://news.example/app/openart/sok");
		w.pushEntryToHistory("http://news.example/app/openart/sok?q=konst");
		s.onBackPressed();
		assertEquals(1, w.getGoBackInvocations());
		assertFalse(s.isFinishing());
	}

	@Test
	public void searchResultLinksOpenArticleBrowserOrIntents() {
		WebView v = (WebView) start(Search.class, new Intent()).findViewById(R.id.webView);
		String art = "http://news.example/nyheter/1.123";
		assertTrue(shadowOf(v).getWebViewClient().shouldOverrideUrlLoading(v, art));
		opened(nextStarted(), ArticleView.class, art);
		shadowOf(v).getWebViewClient().shouldOverrideUrlLoading(v, "http://blogg.example/1.2");
		opened(nextStarted(), BrowserView.class, "http://blogg.example/1.2");
		// Runs the shared scheme checks from MainActivityTest on this web view.
		schemes(this, v);
	}

	@Test
	public void browserButtonsGoBackForwardShareAndClose() {
		BrowserView b = open(BrowserView.class, BLOG);
		ShadowWebView w = web(b, R.id.webView);
		assertEquals(BLOG, w.getLastLoadedUrl());
		w.pushEntryToHistory(BLOG);
		w.pushEntryToHistory(BLOG + "/2");
		// knapp1 goes back, knapp2 forward and knapp3 starts a chooser whose EXTRA_INTENT is a
		// SEND of the current url, the second page after going forward.
		b.findViewById(R.id.knapp1).performClick();
		assertEquals(1, w.getGoBackInvocations());
		b.findViewById(R.id.knapp2).performClick();
		assertEquals(1, w.getGoForwardInvocations());
		b.findViewById(R.id.knapp3).performClick();
		Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(BLOG + "/2", share.getStringExtra(Intent.EXTRA_TEXT));
		// The first of these two presses still finds history and goes back; the second finds none
		// and closes the screen.
		b.findViewById(R.id.knapp1).performClick();
		assertFalse(b.isFinishing());
		b.findViewById(R.id.knapp1).performClick();
		assertTrue(b.isFinishing());
		b = open(BrowserView.class, BLOG);
		// knapp4 closes the screen at once.
		b.findViewById(R.id.knapp4).performClick();
		assertTrue(b.isFinishing());
	}

	@Test
	public void browserLeavesWebLinksToWebViewAndHandsOnOthers() {
		WebView v = (WebView) open(BrowserView.class, BLOG).findViewById(R.id.webView);
		// Returning false leaves web links to load inside the browser's own web view, and nothing
		// is started.
		assertFalse(shadowOf(v).getWebViewClient().shouldOverrideUrlLoading(v, "http://blogg.example/b"));
		assertNull(nextStarted());
		schemes(this, v);
	}

	@Test
	public void imageViewerShowsImageAlbumCommentFormOrPageAndCloses() {
		String img = "http://news.example/image_processor/a.jpg";
		// A bare image url is wrapped in an img tag.
		assertTrue(data(img).contains("<img src='" + img + "'/>"));
		String album = data("http://news.example/1.5?viewMode=article&m=json");
		// A url with viewMode=article&m=json becomes an album page that passes the url to
		// ImageAlbum.init as a JSON string with escaped slashes, and holds no http src or href.
		assertTrue(album.contains("ImageAlbum.init(\"http:\\/\\/news.example\\/1.5?viewMode=article&m=json\")"));
		assertFalse(album.contains("src='http:") || album.contains("href='http:"));
		// A comment form url gets its quotedText decoded and HTML-escaped into the textarea, so
		// Bra%20%26%20sant shows as Bra &amp; sant.
		String form = data("http://news.example/mobil/app/comment/1.2345678?articleRenderMode=article_full_discussion&quotedText=Bra%20%26%20sant");
		assertTrue(form.contains("style='display: block;'>Bra &amp; sant</textarea>"));
		// The script and the comment, with the writer's name and e-mail, go over https only.
		assertFalse(form.contains("http:"));
		assertTrue(form.contains("\"https:\\/\\/news.example\\/mobil\\/app\\/comment\\/1.2345678?"));
		// Any other url is loaded directly, and the close button finishes the screen.
		imageViewer p = open(imageViewer.class, BLOG);
		assertEquals(BLOG, web(p, R.id.webView).getLastLoadedUrl());
		p.findViewById(R.id.closebtn).performClick();
		assertTrue(p.isFinishing());
	}

	@Test
	public void tvViewLoadsTvPage() {
		assertEquals("http://news.example/app/openart/tv", web(start(tvView.class, new Intent()), R.id.webView).getLastLoadedUrl());
	}

	@Test
	public void fullscreenVideoReplacesWebViewUntilBack() {
		// The same checks run on each of the three screens that show fullscreen video.
		for (Activity a : new Activity[] {open(BrowserView.class, BLOG), open(imageViewer.class, BLOG), start(Search.class, new Intent())}) {
			WebView v = (WebView) a.findViewById(R.id.webView);
			ViewGroup box = (ViewGroup) a.findViewById(R.id.customViewContainer);
			WebChromeClient c = shadowOf(v).getWebChromeClient();
			View video = new View(a);
			boolean[] hidden = new boolean[2];
			// Showing a custom view hides the web view and puts the video into the container as
			// its only child.
			c.onShowCustomView(video, () -> hidden[0] = true);
			assertEquals(View.GONE, v.getVisibility());
			assertEquals(View.VISIBLE, box.getVisibility());
			assertSame(video, box.getChildAt(0));
			c.onShowCustomView(new View(a), () -> hidden[1] = true); // one at a time
			// The refused view's callback runs at once and the container still holds only the
			// first video.
			assertTrue(hidden[1]);
			assertEquals(1, box.getChildCount());
			// Back hides the video, runs its callback, brings the web view back and empties the
			// container without finishing the screen.
			a.onBackPressed();
			assertTrue(hidden[0]);
			assertEquals(View.VISIBLE, v.getVisibility());
			assertEquals(View.GONE, box.getVisibility());
			assertEquals(0, box.getChildCount());
			assertFalse(a.getClass().getSimpleName(), a.isFinishing());
		}
	}
}
