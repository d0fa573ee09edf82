/*
 * Drives the main screen, mapAndListView, under Robolectric: its three tabs, the list and news web
 * pages, map pins fetched as JSON from Site, pin info windows with their images, location fixes
 * and the drawer buttons. Most tests begin with open(), which starts the screen and takes away the
 * first started intent, the about page shown on first run, so each later nextStarted() or
 * assertStarted() sees only what the test itself caused. Pin JSON is served through Site before
 * the screen starts, and tests wait for bounds to be non-null before they look at markers or the
 * camera. Several screens can still post to the main looper from earlier tests, which is why the
 * location tests step the looper one task at a time.
 */
package se.renrovel.eventapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.urbanairship.UAirship;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class MapAndListViewTest extends AppTest {

	/**
	 * Two articles: the first has an HTML entity in its title, a semicolon in its preamble, an
	 * image and both coordinates; the second has an empty image and a lat but no long. Tests
	 * rewrite the second entry with replace() to give it an image or a position.
	 */
	static final String PINS = "{\"article\":[{\"title\":\"Konst &amp; ljus\",\"preamble\":\"Vid torget; i kv\u00e4ll\","
			+ "\"id\":\"1.111\",\"image\":\"http://news.example/polopoly_fs/1.5!/a.jpg\",\"lat\":\"59.3\",\"long\":\"18.0\"},"
			+ "{\"title\":\"Utan plats\",\"preamble\":\"p\",\"id\":\"1.112\",\"image\":\"\",\"lat\":\"0\"}]}";

	@Test
	public void startLoadsPagesPinsAndShowsAboutOnFirstRun() throws Exception {
		// Served before the screen starts, since the pins request goes out during start and must
		// be the first request the server records.
		Site.serve("http://news.example/app/openart/pins.json", PINS);
		mapAndListView activity = start(mapAndListView.class, new Intent(Intent.ACTION_MAIN));

		assertEquals("http://news.example/app/openart/nyheter", web(activity, R.id.newsWebView).getLastLoadedUrl());
		// The pins url carries a query, and Site records requests with their query, so only the
		// prefix before it is compared.
		waitFor(() -> activity.bounds != null);
		assertTrue(Site.requests.get(0).startsWith("http://news.example/app/openart/pins.json?"));
		assertNotNull(UAirship.shared().getPushManager().getChannelId());
		// On a first run the about page is the first activity started.
		assertEquals("http://news.example/app/openart/om-appen", nextStarted().getDataString());
	}

	/**
	 * Starts the screen and drops the about-page intent that every fresh start produces.
	 */
	mapAndListView open() {
		mapAndListView activity = start(mapAndListView.class, new Intent(Intent.ACTION_MAIN));
		nextStarted();
		return activity;
	}

	void click(mapAndListView a, int id) {
		a.findViewById(id).performClick();
	}

	@Test
	public void tabsShowTheirView() {
		mapAndListView a = open();
		// Each tab click shows its own view and hides the one that was shown before it.
		click(a, R.id.mapBtn);
		assertEquals(View.VISIBLE, a.mapView.getVisibility());
		assertEquals(View.GONE, a.listView.getVisibility());
		click(a, R.id.newsBtn);
		assertEquals(View.VISIBLE, a.newsView.getVisibility());
		assertEquals(View.GONE, a.mapView.getVisibility());
		click(a, R.id.listBtn);
		assertEquals(View.VISIBLE, a.listView.getVisibility());
		assertEquals(View.GONE, a.newsView.getVisibility());
	}

	@Test
	public void listScrolledPastFourThousandShowsToTopWhichScrollsBack() {
		mapAndListView a = open();
		// listWebView is static, so the scroll reaches the list page of this screen; 4001 is just
		// past the threshold that shows the to-top button.
		mapAndListView.listWebView.scrollTo(0, 4001);
		assertEquals(View.VISIBLE, a.ToTopBtn.getVisibility());
		click(a, R.id.toTop);
		// The scroll back is animated; idling half a second of main-looper time lets it reach the
		// top and hide the button again.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		assertEquals(0, mapAndListView.listWebView.getScrollY());
		assertEquals(View.INVISIBLE, a.ToTopBtn.getVisibility());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void pinInfoWindowShowsCleanedTextAndOpensArticle() throws Exception {
		// The second pin's image isn't served, so it answers 404.
		Site.serve("http://news.example/app/openart/pins.json", PINS.replace("\"image\":\"\",\"lat\":\"0\"",
				"\"image\":\"http://news.example/polopoly_fs/1.6!/b.jpg\",\"lat\":\"60.3\",\"long\":\"17.0\""));
		// A 40 by 30 JPEG is served as image/jpeg, so Site's content handler hands the app a
		// stream. The pin names its image under polopoly_fs, yet it is served under
		// image_processor, because that path with maxWidth=100 is what the app requests.
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		Site.serve("http://news.example/image_processor/1.5!/a.jpg", "image/jpeg", jpeg.toByteArray());
		mapAndListView a = open();
		waitFor(() -> a.bounds != null);
		// The placed markers are read from GoogleMap's private markers field; both pins must be
		// there, the second one now having a position.
		Field f = GoogleMap.class.getDeclaredField("markers");
		f.setAccessible(true);
		List<Marker> pins = (List<Marker>) f.get(a.map);
		assertEquals(2, pins.size());
		pins.get(0).showInfoWindow();

		// The entity in the title comes out decoded and the semicolon is gone from the preamble.
		assertEquals("Konst & ljus", ((TextView) a.findViewById(R.id.title)).getText().toString());
		assertEquals("Vid torget i kv\u00e4ll", ((TextView) a.findViewById(R.id.snippet)).getText().toString());
		// The image arrives and the window is shown again: what it shows then is the image.
		Drawable[] shown = new Drawable[1];
		((ViewGroup) a.myContentsView.getParent()).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			@Override
			public void onChildViewAdded(View parent, View child) {
				shown[0] = ((ImageView) child.findViewById(R.id.img)).getDrawable();
			}

			@Override
			public void onChildViewRemoved(View parent, View child) {
			}
		});
		waitFor(() -> shown[0] != null);
		assertTrue(Site.requests.contains("http://news.example/image_processor/1.5!/a.jpg?maxWidth=100"));
		// The bitmap keeps the served size, 40 by 30.
		Bitmap image = ((BitmapDrawable) shown[0]).getBitmap();
		assertEquals(40, image.getWidth());
		assertEquals(30, image.getHeight());
		// The article url is built from the pin's id on the news host.
		a.myContentsView.performClick();
		assertStarted(ArticleView.class, "http://news.example/1.111");

		// A pin whose image can't be fetched gets the toast, not the earlier pin's image.
		pins.get(1).showInfoWindow();
		// Reset after showing the second window, so only a window added later counts; after the
		// toast it must still be null, meaning no window was re-shown with the first pin's image.
		shown[0] = null;
		waitFor(() -> "Kunde inte h\u00e4mta bild".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(Site.requests.contains("http://news.example/image_processor/1.6!/b.jpg?maxWidth=100"));
		assertNull(shown[0]);
	}

	@Test
	public void failedPinsShowReloadAndAllPinsCentresOnThem() throws Exception {
		// No pins are served before open here, so the fetch fails and the reload buttons appear.
		mapAndListView a = open();
		waitFor(() -> a.reloadPinsButtons.getVisibility() == View.VISIBLE);
		// Both pins now have positions, 59.3,18.0 and 60.3,17.0, so the centre of their bounds is
		// (59.3+60.3)/2 = 59.8 and (18.0+17.0)/2 = 17.5, as asserted below.
		Site.serve("http://news.example/app/openart/pins.json", PINS.replace("\"lat\":\"0\"", "\"lat\":\"60.3\",\"long\":\"17.0\""));
		click(a, R.id.reloadPins);
		// The buttons hide at once on the click, before the new fetch has answered.
		assertEquals(View.GONE, a.reloadPinsButtons.getVisibility());
		waitFor(() -> a.bounds != null);
		click(a, R.id.allPins);
		assertEquals(59.8, a.map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(17.5, a.map.getCameraPosition().target.longitude, 1e-9);
	}

	@Test
	public void pantoAndCalloutLinksShowThePlaceOnTheMap() {
		mapAndListView a = open();
		ShadowWebView list = web(a, R.id.webView);
		WebView view = (WebView) a.findViewById(R.id.webView);
		// A panto link switches to the map tab and moves the camera to the given lat,lng at zoom
		// 18.
		list.getWebViewClient().shouldOverrideUrlLoading(view, "http:/?panto=59.31,18.05");
		assertEquals(View.VISIBLE, a.mapView.getVisibility());
		assertEquals(View.GONE, a.listView.getVisibility());
		assertEquals(18f, a.map.getCameraPosition().zoom, 0);
		assertEquals(59.31, a.map.getCameraPosition().target.latitude, 1e-9);

		// A callout link carries title, preamble, article url and image url separated by " ; ",
		// with the title form-encoded so + and %26 decode to a space and &. The temporary marker
		// goes to the position of the last panto link, 59.31,18.05.
		list.getWebViewClient().shouldOverrideUrlLoading(view,
				"http:/?callout=Natt+%26+dag ; Ingress ; http://news.example/nyheter/1.222 ; http://news.example/b.jpg?maxWidth=640");
		LatLng at = a.tempmarker.getPosition();
		assertEquals(59.31, at.latitude, 1e-9);
		assertEquals(18.05, at.longitude, 1e-9);
		assertEquals("Natt & dag", ((TextView) a.findViewById(R.id.title)).getText().toString());
		// The nyheter segment is dropped from the article url before ArticleView opens it.
		a.myContentsView.performClick();
		assertStarted(ArticleView.class, "http://news.example/1.222");
		// Leaving the map for the list tab closes the temporary marker's info window.
		click(a, R.id.listBtn);
		assertFalse(a.tempmarker.isInfoWindowShown());
	}

	@Test
	public void locationFixReachesTheListPage() {
		mapAndListView a = open();
		Location fix = new Location("gps");
		fix.setLatitude(59.3);
		fix.setLongitude(18.0);
		// The simulated fix of 59.3,18.0 must reach the list page as a setmypos call with those
		// numbers.
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		ShadowWebView list = web(a, R.id.webView);
		// One task at a time: earlier tests' activities keep loading setmypos(0, 0) on the list page.
		long end = System.nanoTime() + 5_000_000_000L;
		while (!"javascript:setmypos(59.3, 18.0);".equals(list.getLastLoadedUrl())) {
			assertTrue(System.nanoTime() < end);
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	@Test
	public void destroyedScreenStopsSendingThePosition() throws Exception {
		// Built through a controller so the screen can be paused, stopped and destroyed by the
		// test.
		ActivityController<mapAndListView> screen = Robolectric.buildActivity(mapAndListView.class, new Intent(Intent.ACTION_MAIN)).setup();
		mapAndListView a = screen.get();
		ShadowWebView list = web(a, R.id.webView);
		screen.pause().stop().destroy();
		// Changed after destroy; if this screen still sent positions, setmypos(1, 2) would be
		// loaded into its list page.
		a.lat = "1";
		a.lng = "2";
		// Other tests' screens may still post their own positions; none may come from this one.
		long end = System.nanoTime() + 2_500_000_000L;
		// Runs the looper for two and a half seconds, checking after every single task.
		while (System.nanoTime() < end) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			assertFalse("javascript:setmypos(1, 2);".equals(list.getLastLoadedUrl()));
			Thread.sleep(5);
		}
	}

	/**
	 * Asks the page's chrome client for a new window through a WebViewTransport message; the
	 * client must accept and put a WebView into the transport. The popup's first page start opens
	 * BrowserView with that url, and any later page start in the same popup starts nothing.
	 */
	void popupOpensOnlyItsFirstPage(ShadowWebView page, WebView view) {
		WebView.WebViewTransport transport = view.new WebViewTransport();
		Message msg = Message.obtain(new Handler(Looper.getMainLooper()));
		msg.obj = transport;
		assertTrue(page.getWebChromeClient().onCreateWindow(view, false, true, msg));
		WebView popup = transport.getWebView();
		shadowOf(popup).getWebViewClient().onPageStarted(popup, "http://ads.example/a", null);
		assertStarted(BrowserView.class, "http://ads.example/a");
		shadowOf(popup).getWebViewClient().onPageStarted(popup, "http://ads.example/b", null);
		assertNull(nextStarted());
	}

	@Test
	public void listPageLinksOpenArticleBrowserAndPopups() {
		mapAndListView a = open();
		ShadowWebView list = web(a, R.id.webView);
		WebView view = (WebView) a.findViewById(R.id.webView);
		// On the list page, news article links are taken over and opened in ArticleView with the
		// nyheter segment dropped; links to other hosts open in BrowserView.
		assertTrue(list.getWebViewClient().shouldOverrideUrlLoading(view, "http://news.example/nyheter/1.123"));
		assertStarted(ArticleView.class, "http://news.example/1.123");
		list.getWebViewClient().shouldOverrideUrlLoading(view, "http://other.example/1.5");
		assertStarted(BrowserView.class, "http://other.example/1.5");
		popupOpensOnlyItsFirstPage(list, view);
	}

	@Test
	public void newsPageOpensArticlesAndPopupsOnly() {
		mapAndListView a = open();
		ShadowWebView news = web(a, R.id.newsWebView);
		WebView view = (WebView) a.findViewById(R.id.newsWebView);
		assertTrue(news.getWebViewClient().shouldOverrideUrlLoading(view, "http://news.example/nyheter/1.124"));
		assertStarted(ArticleView.class, "http://news.example/1.124");
		// The news page takes over links to other hosts too, but starts nothing for them.
		assertTrue(news.getWebViewClient().shouldOverrideUrlLoading(view, "http://other.example/x"));
		assertNull(nextStarted());
		popupOpensOnlyItsFirstPage(news, view);
	}

	@Test
	public void loadErrorsShowTryAgainWhichReloads() {
		mapAndListView a = open();
		// Each pair is a web view and its own try-again button.
		int[][] pages = {{R.id.webView, R.id.tryAgain}, {R.id.newsWebView, R.id.tryAgainNews}};
		for (int[] p : pages) {
			ShadowWebView page = web(a, p[0]);
			View tryAgain = a.findViewById(p[1]);
			// Error code -2 with any description shows that page's button; clicking it hides the
			// button and reloads the page exactly once.
			page.getWebViewClient().onReceivedError((WebView) a.findViewById(p[0]), -2, "offline", "http://news.example/");
			assertEquals(View.VISIBLE, tryAgain.getVisibility());
			tryAgain.performClick();
			assertEquals(View.GONE, tryAgain.getVisibility());
			assertEquals(1, page.getReloadInvocations());
		}
	}

	@Test
	public void drawerButtonsOpenTheirScreens() {
		mapAndListView a = open();
		// The first two buttons open tipsa and settings without data; the other three open
		// imageViewer on pages under the app's path.
		click(a, R.id.menuBtn1);
		assertStarted(tipsa.class, null);
		click(a, R.id.menuBtn2);
		assertStarted(settings.class, null);
		click(a, R.id.menuBtn3);
		assertStarted(imageViewer.class, "http://news.example/app/openart/om-appen");
		click(a, R.id.menuBtn4);
		assertStarted(imageViewer.class, "http://news.example/app/openart/kontakt");
		click(a, R.id.menuBtn5);
		assertStarted(imageViewer.class, "http://news.example/app/openart/om-eventet");
	}
}
