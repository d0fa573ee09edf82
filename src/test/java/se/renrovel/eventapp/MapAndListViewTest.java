package se.renrovel.eventapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.urbanairship.UAirship;

import org.junit.Test;

public class MapAndListViewTest extends AppTest {

	static final String PINS = "{\"article\":[{\"title\":\"Konst &amp; ljus\",\"preamble\":\"Vid torget; i kv\u00e4ll\","
			+ "\"id\":\"1.111\",\"image\":\"http://news.example/polopoly_fs/1.5!/a.jpg\",\"lat\":\"59.3\",\"long\":\"18.0\"},"
			+ "{\"title\":\"Utan plats\",\"preamble\":\"p\",\"id\":\"1.112\",\"image\":\"\",\"lat\":\"0\"}]}";

	@Test
	public void startLoadsPagesPinsAndShowsAboutOnFirstRun() throws Exception {
		Site.serve("http://news.example/app/openart/pins.json", PINS);
		mapAndListView activity = start(mapAndListView.class, new Intent(Intent.ACTION_MAIN));

		assertEquals("http://news.example/app/openart/nyheter", web(activity, R.id.newsWebView).getLastLoadedUrl());
		waitFor(() -> activity.bounds != null);
		assertTrue(Site.requests.get(0).startsWith("http://news.example/app/openart/pins.json?"));
		assertNotNull(UAirship.shared().getPushManager().getChannelId());
		assertEquals("http://news.example/app/openart/om-appen", nextStarted().getDataString());
	}
}
