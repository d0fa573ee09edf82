/*
 * Writes the TV page url into the launch intent's data before BrowserView's onCreate reads it, so
 * that page loads.
 */
package se.renrovel.eventapp;

import android.net.Uri;
import android.os.Bundle;

/**
 * The TV page, shown as BrowserView shows its url.
 */
public class tvView extends BrowserView {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		getIntent().setData(Uri.parse(getString(R.string.tv_page)));
		super.onCreate(savedInstanceState);
	}
}
