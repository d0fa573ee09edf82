package se.renrovel.eventapp;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Hosts a WebView that loads the search page and runs each submitted query as a call to the page's
 * searchFunc. Links tapped in the page never load in place: myWebViewClient routes them by content
 * to ArticleView, BrowserView or an external app. myWebChromeClient swaps the WebView for a
 * fullscreen custom view, tracked in mCustomView, which back, onStop and hideCustomView all check
 * first. A to-top button fades in once the page is scrolled past 3000 pixels, and leaving through
 * thisFinish tears the WebView down half a second after finish().
 */
public class Search extends ActionBarActivity {

    Toolbar toolbar;
    SearchView searchView;
    private myWebChromeClient mWebChromeClient;
    private myWebViewClient mWebViewClient;
    private ProgressBar progressBar;
    private View mCustomView;
    private FrameLayout customViewContainer;
    private WebView webView;
    private LinearLayout mWebContainer;
    private WebChromeClient.CustomViewCallback customViewCallback;


    @Override
    public void onBackPressed() {
        // Back first leaves a fullscreen custom view, then walks the WebView history, and only
        // finishes the screen when neither applies.
        if (inCustomView()) {

            hideCustomView();

        } else {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {

                thisFinish();
            }
        }

    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.searchmenu, menu);

        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

        // onQueryTextChange returns false so typing keeps the default behaviour; only submission
        // is handled.
        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            public boolean onQueryTextChange(String newText) {
                return false;
            }

            // A query such as it's becomes it\'s, giving javascript:searchFunc('it\'s'); which
            // loadUrl runs in the current page. Returning true marks the submission handled, and
            // focus is cleared afterwards.
            public boolean onQueryTextSubmit(String query) {
                // Escape the query so it stays inside the JavaScript string literal
                String escaped = query.replace("\\", "\\\\").replace("'", "\\'")
                        .replace("\n", "\\n").replace("\r", "\\r");
                String search = "javascript:searchFunc('" + escaped + "');";
                webView.loadUrl(search);
                searchView.clearFocus();
                return true;
            }
        };
        searchView.setOnQueryTextListener(queryTextListener);
        return true;
    }

    /**
     * The home arrow leaves through thisFinish so the WebView gets the same delayed teardown as
     * back; the method always returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                thisFinish();
                break;
            default:
                break;

        }
        return false;
    }

    /**
     * Animates the WebView's scrollY from its current value to 0 over 400 ms and fades the button
     * out, hiding it only if it is visible.
     */
    public void onToTop(View v) {
        if (v.getId() == R.id.toTop) {
            ObjectAnimator anim = ObjectAnimator.ofInt(webView, "scrollY",
                    webView.getScrollY(), 0);
            anim.setDuration(400).start();
            ImageButton btn = (ImageButton) findViewById(R.id.toTop);

            Animation out = AnimationUtils.loadAnimation(this,
                    android.R.anim.fade_out);
            btn.startAnimation(out);
            if (btn.getVisibility() == View.VISIBLE) {
                btn.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);

        // The container is kept so thisFinish can remove the WebView from the layout before
        // destroying it.
        mWebContainer = (LinearLayout) findViewById(R.id.web_container); // init the container for the WebView

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        customViewContainer = (FrameLayout) findViewById(R.id.customViewContainer);
        webView = (WebView) findViewById(R.id.webView);

        mWebViewClient = new myWebViewClient();
        webView.setWebViewClient(mWebViewClient);

        // chromeClient to handle fullscreen video views
        mWebChromeClient = new myWebChromeClient();
        webView.setWebChromeClient(mWebChromeClient);

        // Settings are applied before the first loadUrl so the search page loads with JavaScript
        // and the custom user agent.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSaveFormData(true);
        String ua = webView.getSettings().getUserAgentString();
        // Appends to the default user agent instead of replacing it, giving the stock string plus
        // " renrovel_app android".
        webView.getSettings().setUserAgentString(ua + " renrovel_app android");
        // The start address comes from the search_page string resource.
        webView.loadUrl(getString(R.string.search_page));
    }

    /**
     * mCustomView is non-null only between onShowCustomView and onHideCustomView, which makes it
     * the fullscreen flag.
     */
    public boolean inCustomView() {
        return (mCustomView != null);
    }

    /**
     * Delegates to the chrome client, which returns early when no custom view is shown.
     */
    public void hideCustomView() {
        mWebChromeClient.onHideCustomView();

    }


    /**
     * Pauses the WebView, stops any load and clears its cache including disk files before starting
     * the application's transition timer.
     */
    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
        webView.stopLoading();
        webView.clearCache(true);
        webView.freeMemory();
        ApplicationController myApp = (ApplicationController) this.getApplication();
        myApp.startActivityTransitionTimer();
    }

    /**
     * Resumes the WebView paused in onPause and stops the timer that onPause started.
     */
    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
        ApplicationController myApp = (ApplicationController) this.getApplication();
        if (myApp.wasInBackground) {

        }

        myApp.stopActivityTransitionTimer();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaves fullscreen before the activity stops so the orientation, window flags and WebView
        // visibility are restored.
        if (inCustomView()) {
            hideCustomView();
        }
    }

    /**
     * The event is passed to the superclass first so the scroll it causes is reflected in
     * getScrollY. At 3500 an invisible button fades in; at 1200 a visible one fades out. The
     * method returns true whatever the superclass returned.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {

        super.dispatchTouchEvent(ev);
        int position = webView.getScrollY();

        ImageButton btn = (ImageButton) findViewById(R.id.toTop);

        if (position > 3000) {
            if (btn.getVisibility() == View.INVISIBLE) {

                Animation in = AnimationUtils.loadAnimation(this,
                        android.R.anim.fade_in);
                btn.startAnimation(in);
                btn.setVisibility(View.VISIBLE);

            }
        } else if (btn.getVisibility() == View.VISIBLE) {
            Animation out = AnimationUtils.loadAnimation(this,
                    android.R.anim.fade_out);
            btn.startAnimation(out);
            btn.setVisibility(View.INVISIBLE);
        }
        return true;
    }

    /**
     * finish() is requested first, and the WebView is blanked, hidden, detached and destroyed 500
     * ms later on the main thread. destroy() comes last because the WebView cannot be used after
     * it.
     */
    public void thisFinish() {
        finish();
        searchView.clearFocus();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                webView.loadUrl("about:blank");
                webView.setVisibility(View.GONE);
                mWebContainer.removeAllViews();
                webView.removeAllViews();
                webView.destroy();
            }
        }, 500);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Checks run in order, so an article link on the app domain wins over the generic case, and
     * any URL containing "http", https included, opens in BrowserView before the rtsp, mailto, tel
     * and geo cases are tried. Returning true for every URL means the WebView never loads a link
     * itself, and unmatched schemes are ignored.
     */
    class myWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // This line of code extracts the id (last word of url)
            String ArticleID = url.substring(url.lastIndexOf('/')+1);
            if (url.contains(getString(R.string.app_domain)) && ArticleID.startsWith("1.")) {
                Intent intent = new Intent(Search.this, ArticleView.class);

                intent.setData(Uri.parse(url));
                startActivity(intent);
            } else if(url.contains("http")) {
                Intent intent = new Intent(Search.this, BrowserView.class);

                intent.setData(Uri.parse(url));
                startActivity(intent);
            } else if (url.contains("rtsp")){
                // rtsp, tel and geo links go to whatever external app handles them; when none
                // does, a toast is shown instead of the exception escaping.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), "Det finns ingen app som kan öppna länken.", Toast.LENGTH_LONG).show();
                }
            } else if (url.startsWith("mailto:")) {
                // The mailto address is trimmed and sent as a one-element EXTRA_EMAIL array, with
                // subject and body passed through as plain-text extras.
                MailTo mail = MailTo.parse(url);
                String s = mail.getTo().trim();
                final Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain").putExtra(Intent.EXTRA_EMAIL, new String[] {s})
                        .putExtra(Intent.EXTRA_SUBJECT, mail.getSubject()).putExtra(Intent.EXTRA_TEXT, mail.getBody());
                startActivity(i);
            } else if (url.startsWith("tel:")) {
                try {
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), "Det finns ingen app som kan öppna länken.", Toast.LENGTH_LONG).show();
                }
            } else if (url.startsWith("geo:")) {
                Intent searchAddress = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(searchAddress);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), "Det finns ingen app som kan öppna länken.", Toast.LENGTH_LONG).show();
                }
            }
            return true;
        }
    }


    /**
     * Handles fullscreen video: the WebView is hidden while the page's custom view fills
     * customViewContainer.
     */
    class myWebChromeClient extends WebChromeClient {
        private View mVideoProgressView;
        final Activity MyActivity = Search.this;


        @Override
        public void onShowCustomView(View view, CustomViewCallback callback)  {

            // if a view already exists then immediately hide the new one.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            // View and callback are both stored because onHideCustomView needs the view to remove
            // and the callback to notify.
            mCustomView = view;
            Search.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            webView.setVisibility(View.GONE);
            customViewContainer.setVisibility(View.VISIBLE);
            customViewContainer.addView(view);
            customViewCallback = callback;
        }

        @Override
        @SuppressLint("InflateParams")
        public View getVideoLoadingProgressView() {

            // The progress view is inflated on first request and reused afterwards.
            if (mVideoProgressView == null) {
                LayoutInflater inflater = LayoutInflater.from(Search.this);
                mVideoProgressView = inflater.inflate(R.layout.video_progress, null);
            }
            return mVideoProgressView;
        }

        @Override
        public void onHideCustomView() {
            // With no custom view shown there is nothing to undo, so only the superclass call
            // runs.
            super.onHideCustomView();
            if (mCustomView == null)
                return;

            // Restore portrait mode and show the web view again.
            Search.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            webView.setVisibility(View.VISIBLE);
            customViewContainer.setVisibility(View.GONE);

            // Hide the custom view.

            mCustomView.setVisibility(View.GONE);

            // Remove the custom view from its container.
            customViewContainer.removeView(mCustomView);
            // The page is told the view is gone before mCustomView is cleared, and clearing it
            // last makes inCustomView false again.
            customViewCallback.onCustomViewHidden();

            mCustomView = null;
        }

        public void onProgressChanged(WebView view, int progress) {
            // WebView progress runs 0 to 100 while the activity's window progress runs 0 to 10000,
            // so 45 becomes 4500.
            MyActivity.setProgress(progress * 100);
            progressBar = (ProgressBar) findViewById(R.id.progressBar1);
            // Once loading completes, the bar is hidden and the search field is expanded and
            // focused; any other value keeps the bar visible.
            if (progress == 100) {
                progressBar.setVisibility(View.GONE);
                searchView.setFocusable(true);
                searchView.setIconified(false);
                searchView.requestFocusFromTouch();

            } else {
                progressBar.setVisibility(View.VISIBLE);
            }


            ImageButton btn = (ImageButton) findViewById(R.id.toTop);

            // Each progress update fades out a visible to-top button, since a newly loading page
            // starts near its top.
            if (btn.getVisibility() == View.VISIBLE) {

                Animation out2 = AnimationUtils.loadAnimation(MyActivity,
                        android.R.anim.fade_out);
                btn.startAnimation(out2);
                btn.setVisibility(View.INVISIBLE);

            }
        }
    }


}
