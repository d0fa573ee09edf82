/*
 * Shows a web page from the launching intent's data URI in a JavaScript-enabled WebView, with
 * back, forward, share and close buttons. A WebViewClient subclass hands rtsp, mailto, tel and geo
 * links to other apps. A WebChromeClient subclass drives the progress bar and swaps the WebView
 * for a fullscreen custom view, tracked by mCustomView. Back handling, onStop and the close path
 * all check that custom view first. Pause and resume drive the application's background timer,
 * start and stop report to Urban Airship analytics, and thisFinish tears the WebView down shortly
 * after finishing.
 */
package se.renrovel.eventapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.urbanairship.UAirship;
import com.urbanairship.analytics.Analytics;

public class BrowserView extends Activity
{

    private WebView			webView;
    private myWebViewClient	mWebViewClient;
    private myWebChromeClient	mWebChromeClient;
    private LinearLayout	mWebContainer;
    private LinearLayout	progressHolder;
    private ProgressBar		progressBar1;
    private FrameLayout		customViewContainer;
    /**
     * This is non-null exactly while a custom view is shown, and inCustomView() relies on that.
     */
    private View			mCustomView;
    private WebChromeClient.CustomViewCallback	customViewCallback;

	
    @Override
    public void onBackPressed() {
		// The order matters: a fullscreen custom view is dismissed first, then page history is
		// walked back, and only when there is no history does the activity close.
		if (inCustomView()) {
			hideCustomView();
		} else if(webView.canGoBack() == true){
			webView.goBack();
		} else{
			super.onBackPressed();
			thisFinish();
		}
    }
	
	/**
	 * Dispatches on the clicked view's id; knapp1 repeats the back logic of onBackPressed.
	 */
	public void onBtnClicked(View v) {
	
			if(v.getId() == R.id.knapp1){
		
				if (inCustomView()) {
					hideCustomView();
				} else if(webView.canGoBack() == true){
					webView.goBack();
				} else{
					// super.onBackPressed() finishes the activity, then thisFinish sets the
					// closing animation and schedules the WebView teardown.
					super.onBackPressed();
					thisFinish();
				}
		
			} else if(v.getId() == R.id.knapp2){
			
				webView.goForward();
			
			} else if(v.getId() == R.id.knapp3){
				
				Intent sendIntent = new Intent(Intent.ACTION_SEND); 
				// Shares the page's current URL, which may differ from the one the activity
				// started with, using the app_domain string as the subject.
				String articleURL = webView.getUrl();
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_domain)); 
				sendIntent.putExtra(Intent.EXTRA_TEXT, articleURL);
				this.startActivity(Intent.createChooser(sendIntent, "Dela"));  
			
			} else if(v.getId() == R.id.knapp4){
			
				thisFinish();

			}
	
	}

	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_up_up, R.anim.slide_up);
		setContentView(R.layout.browser);
        customViewContainer = (FrameLayout) findViewById(R.id.customViewContainer);
        progressHolder = (LinearLayout) findViewById(R.id.progressholder);
        progressBar1 = (ProgressBar) findViewById(R.id.progressbar);
        mWebContainer = (LinearLayout) findViewById(R.id.web_container);
        webView = (WebView) findViewById(R.id.webView);
        mWebViewClient = new myWebViewClient();
        webView.setWebViewClient(mWebViewClient);
        mWebChromeClient = new myWebChromeClient();
        webView.setWebChromeClient(mWebChromeClient);
        webView.getSettings().setJavaScriptEnabled(true);
		// Scale 1 together with the wide viewport starts the page zoomed fully out to fit the
		// screen width.
		webView.setInitialScale(1);	
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.setBackgroundColor(Color.TRANSPARENT);
		String ua = webView.getSettings().getUserAgentString();
		// Appends a marker to the default user agent, so every request from this WebView carries
		// it.
		webView.getSettings().setUserAgentString( ua + " mediahouse_app android");
		// The page to show comes only from the intent's data string.
		webView.loadUrl(getIntent().getDataString());

    }
	

	public boolean inCustomView() {
        return (mCustomView != null);
    }

    public void hideCustomView() {
        // Routes through the chrome client, so fullscreen flags, orientation and WebView
        // visibility are restored in one place.
        mWebChromeClient.onHideCustomView();
    }
	
    @Override
    protected void onPause() {
        super.onPause();
        // After pausing the WebView, the application timer starts counting toward its 20-second
        // background threshold.
        webView.onPause();

        ApplicationController myApp = (ApplicationController) this.getApplication();
        myApp.startActivityTransitionTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
        ApplicationController myApp = (ApplicationController) this.getApplication();
        // The flag has to be read before stopActivityTransitionTimer, because that call resets it
        // to false.
        if (myApp.wasInBackground)
        {
        }
        myApp.stopActivityTransitionTimer();
    }  
	
	@Override
      public void onStart() {
          super.onStart();
          // Report the Activity start to Urban Airship analytics.
          UAirship.shared().getAnalytics();
  		  // Analytics calls are paired: started here and stopped in onStop.
  		  Analytics.activityStarted(this);
      }

      @Override
      protected void onStop() {
		super.onStop();
        // Leaving fullscreen on stop restores the orientation and window flags before the activity
        // is hidden.
        if (inCustomView()) {
           hideCustomView();
		}
        UAirship.shared().getAnalytics();
  		Analytics.activityStopped(this);
      }
	  
	public void thisFinish(){
			
		finish();
		overridePendingTransition(R.anim.slide_up, R.anim.slide_down);		
		// The teardown runs 500 ms after finish(). The Handler uses the main thread's looper, so
		// the WebView calls happen on the UI thread.
		Handler handler = new Handler(); 
		handler.postDelayed(new Runnable() { 
			public void run() { 

			// The page is blanked, loading is stopped and the cache is cleared before destroy(),
			// which must come last because the WebView cannot be used after it.
			webView.loadUrl("about:blank");
            webView.stopLoading();
			webView.clearCache(true);
			webView.clearView();
            webView.freeMemory();
            webView.setVisibility(View.GONE);
            mWebContainer.removeAllViews();
            webView.removeAllViews();
            webView.destroy();
			}
			
		}, 500);

	}
	
	class myWebViewClient extends WebViewClient
    {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	
			// This matches rtsp anywhere in the URL, not only as the scheme, and such links open
			// in an external app. Returning true keeps the WebView from loading the URL itself,
			// while the final false lets it load normally.
			if (url.contains("rtsp")) {   // check if media playing link
                Uri uri = Uri.parse(url);
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getApplicationContext(), "Det finns ingen app som kan öppna länken.", Toast.LENGTH_LONG).show();
				}
				return true;
			}
			else if( url.startsWith("mailto:") ) {
				// Splits the mailto into recipient, subject and body. EXTRA_EMAIL takes an array,
				// so the single trimmed address is wrapped in one.
				MailTo mail = MailTo.parse(url);
				String emailTo = mail.getTo().trim();

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain")
					.putExtra(Intent.EXTRA_EMAIL, new String[] { emailTo })
					.putExtra(Intent.EXTRA_SUBJECT, mail.getSubject()).putExtra(Intent.EXTRA_TEXT, mail.getBody());
				startActivity(sendIntent);	
				return true; 
			}

			else if( url.startsWith("tel:") ) {
				// ACTION_DIAL opens the dialler with the number filled in; it does not place the
				// call.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getApplicationContext(), "Det finns ingen app som kan öppna länken.", Toast.LENGTH_LONG).show();
				}
				return true; 
			}

			else if( url.startsWith("geo:") ) {
				Intent search = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					startActivity(search);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getApplicationContext(), "Det finns ingen app som kan öppna länken.", Toast.LENGTH_LONG).show();
				}
				return true; 
			}

			return false;	
	
			}
	
	
    }

    class myWebChromeClient extends WebChromeClient
    {

        private View	mVideoProgressView;

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {

            // Only one custom view can be shown at a time, so a second request is turned away at
            // once by telling its callback it was hidden.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }

            mCustomView = view;
            // Orientation is left free while fullscreen and is set back to portrait in
            // onHideCustomView.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            webView.setVisibility(View.GONE);
            customViewContainer.setVisibility(View.VISIBLE);
            customViewContainer.addView(view);
            customViewCallback = callback;

        }

        @SuppressLint("InflateParams")
		@Override
        public View getVideoLoadingProgressView() {

            // The view is inflated once and reused for later videos.
            if (mVideoProgressView == null) {
                LayoutInflater inflater = LayoutInflater.from(BrowserView.this);
                mVideoProgressView = inflater.inflate(R.layout.video_progress, null);
            }
            return mVideoProgressView;

        }

        @Override
        public void onHideCustomView() {

            // The early return makes calls from onBackPressed, onStop or hideCustomView do nothing
            // further when no custom view is shown.
            super.onHideCustomView();
            if (mCustomView == null)
                return;

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            webView.setVisibility(View.VISIBLE);
            customViewContainer.setVisibility(View.GONE);
            mCustomView.setVisibility(View.GONE);
            customViewContainer.removeView(mCustomView);
            // The callback is told only after the view is removed, and clearing mCustomView last
            // makes inCustomView() false again.
            customViewCallback.onCustomViewHidden();
            mCustomView = null;

        }

        @Override
        public void onProgressChanged(WebView view, int progress) {

            // The bar is reset to 0 and then incremented, so it shows the absolute value: a report
            // of 40 leaves it at 40, not the old value plus 40.
            progressBar1.setProgress(0);
            progressHolder.setVisibility(View.VISIBLE);

            // The value is also passed, scaled by 1000, to the activity's window progress.
            BrowserView.this.setProgress(progress * 1000);
            progressBar1.incrementProgressBy(progress);

            // At 100 the holder hides 500 ms later, and any later report makes it visible again.
            if (progress == 100)
            {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        progressHolder.setVisibility(View.INVISIBLE);
                    }
                }, 500);
            }

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
