/*
 * A WebView that passes every scroll change to one optional listener, giving it the new horizontal
 * and vertical offsets. Setting a callback replaces the previous one, and setting null stops the
 * calls.
 */
package se.renrovel.eventapp;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that tells its callback each time it scrolls.
 */
public class ObservableWebView extends WebView {

	/**
	 * Null until set, which onScrollChanged checks, so a view with no callback scrolls as any
	 * WebView does.
	 */
	private OnScrollChangedCallback mOnScrollChangedCallback;

	public ObservableWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// The base scroll handling runs first, so the view has already moved when the callback
		// hears of it.
		super.onScrollChanged(l, t, oldl, oldt);
		if (mOnScrollChangedCallback != null) {
			mOnScrollChangedCallback.onScroll(l, t);
		}
	}

	public void setOnScrollChangedCallback(OnScrollChangedCallback onScrollChangedCallback) {
		mOnScrollChangedCallback = onScrollChangedCallback;
	}

	public interface OnScrollChangedCallback {
		void onScroll(int l, int t);
	}
}
