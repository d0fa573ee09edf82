/*
 * Tests the follow-list screen against the local site. The screen fetches the followed articles
 * from a json file named after the push channel id, lists their titles, opens an article on tap
 * and unfollows on long press. With nothing followed, it shows one of two info texts depending on
 * whether push is enabled.
 */
package se.renrovel.eventapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class FollowlistTest extends AppTest {

	static final String FILES = "http://follow.example/news/app/follow/filer/";

	@Test
	public void listsFollowedArticlesOpensOneAndUnfollowsByLongPress() throws Exception {
		PushManager push = UAirship.shared().getPushManager();
		push.setUserNotificationsEnabled(true);
		// The file holds an article array of title and url objects; rows are expected in the same
		// order.
		Site.serve(FILES + push.getChannelId() + ".js", "{\"article\":[{\"title\":\"Konsten\",\"url\":"
				+ "\"http://news.example/1.111\"},{\"title\":\"Ljuset\",\"url\":\"http://news.example/1.222\"}]}");
		followlist f = start(followlist.class, new Intent());
		ListView list = (ListView) f.findViewById(R.id.list);
		waitFor(() -> list.getCount() == 2);
		// The fetch appends a query after .js, so only the prefix is checked.
		assertTrue(Site.requests.get(0).startsWith(FILES + push.getChannelId() + ".js?"));

		// Tapping row 1 opens its url in ArticleView with &fromlist appended.
		list.performItemClick(null, 1, 1);
		Intent open = nextStarted();
		assertEquals(ArticleView.class.getName(), open.getComponent().getClassName());
		assertEquals("http://news.example/1.222&fromlist", open.getDataString());

		// The first item of the long-press menu unfollows: it sends the stop request with
		// remove=yes to imageViewer and removes the row.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sluta Följ", menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		list.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)); // lays the rows out
		// Runs the work posted by the removal, so the count reflects it.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getCount());
		assertEquals("Konsten", ((Map<?, ?>) list.getItemAtPosition(0)).get("title"));
		Intent remove = nextStarted();
		assertEquals(imageViewer.class.getName(), remove.getComponent().getClassName());
		assertEquals("http://follow.example/news/app/follow/savecustomtemplate.php?token=" + push.getChannelId()
				+ "&update=&url=http%3A%2F%2Fnews.example%2F1.222&title=Ljuset&remove=yes", remove.getDataString());
	}

	@Test
	public void withNothingFollowedItSaysWhy() throws Exception {
		// With push off, the no-push text shows. With push on and no file served, the empty-list
		// text shows and the progress bar is hidden.
		followlist before = start(followlist.class, new Intent());
		waitFor(() -> before.findViewById(R.id.infotext_nopush).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, before.findViewById(R.id.infotext).getVisibility());

		UAirship.shared().getPushManager().setUserNotificationsEnabled(true);
		followlist after = start(followlist.class, new Intent());
		waitFor(() -> after.findViewById(R.id.infotext).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, after.findViewById(R.id.infotext_nopush).getVisibility());
		assertEquals(View.GONE, after.findViewById(R.id.progressBar1).getVisibility());
	}
}
