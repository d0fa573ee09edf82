/*
 * Covers the reading list, kept in TinyDB under ReadList as strings of title, comma and space,
 * then the url. A long-tap link in MainActivity's web view adds an entry through a dialog;
 * Readerlist shows each entry as a row, opens it by host and removes it through a long-click
 * dialog.
 */
package se.renrovel.eventapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static se.renrovel.eventapp.MainActivityTest.opened;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ReaderlistTest extends AppTest {

	/**
	 * Idles first so the list lays out its rows; getChildAt only reaches rows that have been laid
	 * out.
	 */
	static String row(Readerlist r, int i, int id) {
		shadowOf(Looper.getMainLooper()).idle();
		ListView l = (ListView) r.findViewById(R.id.list);
		return ((TextView) l.getChildAt(i).findViewById(id)).getText().toString();
	}

	/**
	 * Clicks the given item in the list of the latest AlertDialog.
	 */
	static void pick(int item) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, 0);
	}

	@Test
	public void longTapAddsEntryThatReadingListShows() {
		MainActivity m = start(MainActivity.class, new Intent());
		WebView v = m.webview;
		WebViewClient c = shadowOf(v).getWebViewClient();
		// The longtap flag in the query marks the link; the title is url-encoded and decodes to
		// "A, B".
		String u = "http://news.example/1.5?longtap&title=A%2C%20B";
		c.shouldOverrideUrlLoading(v, u);
		assertNull(ShadowDialog.getLatestDialog()); // no menu while the page refreshes
		// Progress 100 ends the refresh, after which the same link opens the menu and its first
		// item adds the entry.
		shadowOf(v).getWebChromeClient().onProgressChanged(v, 100);
		c.shouldOverrideUrlLoading(v, u);
		pick(0);
		// The title itself holds a comma, yet the row shows the whole title and the whole url,
		// query included, so the split between them is not at the first comma.
		assertEquals(List.of("A, B, " + u), new TinyDB(m).getList("ReadList"));
		Readerlist r = start(Readerlist.class, new Intent());
		assertEquals("A, B", row(r, 0, R.id.vers));
		assertEquals(u, row(r, 0, R.id.name));
	}

	@Test
	public void readingListOpensAndRemovesEntries() {
		String art = "http://news.example/1.5", blog = "http://blogg.example/1.6";
		new TinyDB(app).putList("ReadList", new ArrayList<>(List.of("Konst, " + art, "Blogg, " + blog)));
		Readerlist r = start(Readerlist.class, new Intent());
		ListView l = (ListView) r.findViewById(R.id.list);
		assertEquals("Konst", row(r, 0, R.id.vers));
		assertEquals(blog, row(r, 1, R.id.name));
		// The news host opens in ArticleView, the other host in BrowserView.
		l.performItemClick(l.getChildAt(0), 0, 0);
		opened(nextStarted(), ArticleView.class, art);
		l.performItemClick(l.getChildAt(1), 1, 0);
		opened(nextStarted(), BrowserView.class, blog);
		// A long click on the first row and the first dialog item remove that entry from both the
		// list and TinyDB.
		l.getOnItemLongClickListener().onItemLongClick(l, l.getChildAt(0), 0, 0);
		pick(0);
		l.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)); // lays the rows out
		assertEquals("Blogg", row(r, 0, R.id.vers));
		assertEquals(1, l.getCount());
		assertEquals(List.of("Blogg, " + blog), new TinyDB(r).getList("ReadList"));
	}
}
