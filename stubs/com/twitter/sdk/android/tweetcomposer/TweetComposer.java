// Stand-in for the Twitter SDK's tweet composer: shares the text through a plain ACTION_SEND intent.
package com.twitter.sdk.android.tweetcomposer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class TweetComposer {

	public static class Builder {
		private final Context context;
		private String text;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder text(String text) {
			this.text = text;
			return this;
		}

		// Throws ActivityNotFoundException when no app takes the share.
		public void show() {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			if (!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);
		}
	}
}
