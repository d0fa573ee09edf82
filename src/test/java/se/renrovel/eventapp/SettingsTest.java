/*
 * Settings switches store "on" in TinyDB under textSize and reverseComments, and a new settings
 * screen reads them back as checked. The followlist button opens followlist, and the next article
 * page carries the settings: a 1.4em font size in a style tag and pm_reverseComments set to false.
 */
package se.renrovel.eventapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class SettingsTest extends AppTest {

	@Test
	public void switchesSetTheNextArticlesTemplateAndButtonOpensFollowlist() throws Exception {
		settings s = start(settings.class, new Intent());
		((Switch) s.findViewById(R.id.textSize)).performClick();
		((Switch) s.findViewById(R.id.reverseComments)).performClick();
		TinyDB db = new TinyDB(app);
		assertEquals("on", db.getString("textSize"));
		assertEquals("on", db.getString("reverseComments"));
		assertTrue(((Switch) start(settings.class, new Intent()).findViewById(R.id.textSize)).isChecked());

		s.findViewById(R.id.followlistBtn).performClick();
		assertEquals(followlist.class.getName(), nextStarted().getComponent().getClassName());

		// The article body is served so ArticleView can build its page around it; the test waits
		// until that page is loaded with a base url.
		ArticleViewTest.online(true);
		Site.serve("http://news.example/1.123", "<p>x</p>");
		ShadowWebView w = web(start(ArticleView.class, new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://news.example/1.123"))), R.id.webView);
		waitFor(() -> w.getLastLoadDataWithBaseURL() != null);
		String html = w.getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("<style>#articleContainer{font-size:1.4em;}</style>"));
		assertTrue(html.contains("<script>var pm_reverseComments = false;</script>"));
	}
}
