/*
 * Shows news articles in a WebView, with a toolbar, a progress bar, a retry panel and a button
 * bar. Article URLs go to a DownloadTask; if it is still running after four seconds (three on
 * retry), it is cancelled and the retry panel is shown. The WebView client intercepts every link
 * the page follows. It either loads the next article the same way, hands the URL to another
 * activity or app, or reacts to signal query strings sent by the page. Back navigation, from the
 * back key, the back button or a right swipe, pops the shared static history list and restores a
 * saved scroll offset. String flags holding "true" or "false" coordinate these handlers with the
 * progress callbacks.
 */
package se.renrovel.eventapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebView.WebViewTransport;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;
import com.urbanairship.UAirship;
import com.urbanairship.analytics.Analytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Lint warnings for enabled JavaScript, inflation without a parent and newer APIs are silenced for
 * the whole activity.
 */
@SuppressLint({ "SetJavaScriptEnabled", "InflateParams", "NewApi" })
public class ArticleView extends ActionBarActivity {

	// Scroll offset that onProgressChanged reapplies on each callback while it is above zero. It
	// is taken from the position stack on back and reset to 0 when a new article starts or the
	// activity finishes.
	int ScrollTopInt = 0;
	// All flags here are the strings "true" or "false", compared with equals. When inBrowser is
	// "true", every progress callback shows the progress holder and the page is revealed once
	// progress passes 70.
	String inBrowser = "false";
	// Set on each back step so later progress callbacks pop one saved scroll offset; an article
	// link sets it back to "false".
	String backClicked = "false";
	// Makes sure only one offset is popped per back step, however many progress callbacks arrive.
	String posSet = "false";
	// Becomes "true" once the page navigates to a ?loaddone URL; until then the share menu item
	// does nothing.
	String LoadDone = "false";
	// Makes the first progress callback after a load starts show the progress holder, then drops
	// to "false".
	String StartLoad = "true";
	String ArticleHasImage = "true";
	
	// Fade-in played when the page signals ?loaddone.
	Animation in;
    private LinearLayout buttonset;

	private myWebViewClient mWebViewClient;
	private myWebChromeClient mWebChromeClient;

	RelativeLayout btn_tryAgain;
	private ProgressBar progressBar;
	private LinearLayout progressHolder;
	private FrameLayout customViewContainer;
	private LinearLayout mWebContainer;
	private View mCustomView;
	private WebChromeClient.CustomViewCallback customViewCallback;

	ObservableWebView webView;
	DownloadTask myTask;

	LinearLayout swipeContainer;
	// History shared by every instance, since it is static. An entry beginning with "<!doctype
	// html>" is an in-app page, reloaded from the string itself with the app domain as base URL.
	// Any other entry stands for one step of the WebView's own history. thisFinish empties it.
	static List<String> list = new ArrayList<String>();
	// Stack of scroll offsets, as decimal strings. One is pushed just before an article link loads
	// and popped when going back.
	static List<String> position = new ArrayList<String>();
	String lastinAppURL;
	String loadURL;
	int ListSize;

	public static TinyDB tinydb;
	Toolbar toolbar;


	// Item ids for the follow context menu built in onCreateContextMenu.
	final int CONTEXT_MENU_FOLLOW = 1;
	final int CONTEXT_MENU_STOPFOLLOW = 2;
	final int CONTEXT_MENU_STANG = 3;
	
	
	@Override
	public void onBackPressed() {
		// The top entry is dropped at press time, so a second quick press steps back from the
		// entry below it.
		ListSize = list.size();
		// The back key first closes a fullscreen video, if one is showing.
		if (inCustomView()) {
			hideCustomView();
		} else {
			// With one entry or none there is nothing to go back to, so the activity closes.
			if (ListSize > 1) {
				backClicked = "true";
				StartLoad = "true";
				posSet = "false";
				final String HistoryItem = list.get(ListSize - 2);
				
				// An in-app entry is reloaded from its HTML. The WebView stays GONE until the page
				// signals ?loaddone.
				if (HistoryItem.startsWith("<!doctype html>")) {
					
				inBrowser = "false";
				Animation slideRightAnimation = AnimationUtils.loadAnimation(
						getBaseContext(), R.anim.slide_out);
				webView.startAnimation(slideRightAnimation);
				progressBar.setProgress(0);
				progressHolder.setVisibility(View.VISIBLE);
				list.remove(ListSize - 1);
				// The load waits 100 ms so the slide-out animation can play.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						webView.stopLoading();
						webView.setVisibility(View.GONE);
						String baseUrl = "http://" + getString(R.string.app_domain);
						webView.loadDataWithBaseURL(baseUrl, HistoryItem, "text/html",
								null, null);
					}
				}, 100);
				
				if (myTask != null) myTask.cancel(true);
				
				// Restores the in-app layout: no padding, button bar hidden, toolbar shown.
				mWebContainer.setPadding(0, 0, 0, 0);
				buttonset.setVisibility(View.GONE);
				toolbar.setVisibility(Toolbar.VISIBLE);
					
				} else {
					
				// Other entries are steps of the WebView's own history, so the WebView steps back
				// itself.
				webView.goBack();
				list.remove(ListSize - 1);
				
				}
			} else {
				thisFinish();
			}
		}
	}

	// Handler for the button bar. knapp1 goes back like the back key, with a 50 ms delay, but does
	// not close the activity when the history is empty. knapp2 goes forward, knapp3 shares the
	// current URL, and knapp4 returns to the last in-app page.
	public void onBtnClicked(View v) {
		if (v.getId() == R.id.knapp1) {
			ListSize = list.size();
			if (inCustomView()) {
				hideCustomView();
			} else {
				if (ListSize > 1) {
					final String HistoryItem = list.get(ListSize - 2);
					
					if (HistoryItem.startsWith("<!doctype html>")) {
						
					backClicked = "true";
					StartLoad = "true";
					posSet = "false";
					inBrowser = "false";
					Animation slideRightAnimation = AnimationUtils
							.loadAnimation(getBaseContext(), R.anim.slide_out);
					webView.startAnimation(slideRightAnimation);
					progressBar.setProgress(0);
					progressHolder.setVisibility(View.VISIBLE);
					list.remove(ListSize - 1);
					new Handler().postDelayed(new Runnable() {
						public void run() {
							webView.stopLoading();
							webView.setVisibility(View.GONE);
							String baseUrl = "http://" + getString(R.string.app_domain);
							webView.loadDataWithBaseURL(baseUrl, HistoryItem, "text/html",
									null, null);
						}
					}, 50);
					
					mWebContainer.setPadding(0, 0, 0, 0);
					buttonset.setVisibility(View.GONE);
					toolbar.setVisibility(Toolbar.VISIBLE);
					
					} else {
						
					webView.goBack();
					list.remove(ListSize - 1);
					
					}
				}
			}
		} else if (v.getId() == R.id.knapp2) {
			webView.goForward();
			// Pushes a non-HTML placeholder, so the next back step uses goBack and undoes this
			// forward step.
			list.add("about:blank");
		} else if (v.getId() == R.id.knapp3) {
			// Offers the WebView's current URL through the system share chooser.
			Intent i= new Intent(android.content.Intent.ACTION_SEND);
			String url = webView.getUrl();
			i.setType("text/plain");
			i.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_domain));
			i.putExtra(android.content.Intent.EXTRA_TEXT, url);
			startActivity(Intent.createChooser(i, "Dela"));
		} else if (v.getId() == R.id.knapp4) {
			// Drops the top entry, then every non-HTML entry. Example: [docA, "x", docB, "y"]
			// loses "y", then the loop removes "x" and steps i back so docB is not skipped. The
			// list becomes [docA, docB] and docB is loaded.
			list.remove(list.size() - 1);
			// Keep only in-app pages in the history
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).startsWith("<!doctype html>")) {
					
					// After the loop this holds the last HTML entry left; if none is left, it
					// keeps its earlier value.
					lastinAppURL = list.get(i);
					
				} else {
					list.remove(i);
					i--;
				}
			}
			backClicked = "true";
			StartLoad = "true";
			inBrowser = "false";
			Animation slideRightAnimation = AnimationUtils
					.loadAnimation(getBaseContext(), R.anim.slide_out);
			webView.startAnimation(slideRightAnimation);
			
			// The load is delayed by 100 ms so the slide-out animation can play first.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					webView.stopLoading();
					webView.setVisibility(View.GONE);
					String baseUrl = "http://" + getString(R.string.app_domain);
					webView.loadDataWithBaseURL(baseUrl, lastinAppURL, "text/html",
							null, null);
				}
			}, 100);
			
			mWebContainer.setPadding(0, 0, 0, 0);
			buttonset.setVisibility(View.GONE);
			toolbar.setVisibility(Toolbar.VISIBLE);
		}
	}

	// The follow button registers itself for a context menu on each click, then opens that menu at
	// once.
	public void onFollowClicked(View v) {
		if (v.getId() == R.id.follow) {
			registerForContextMenu(v);
			openContextMenu(v);
		}
	}

	// Hides the retry panel and starts the download again. Without Wi-Fi or mobile data the panel
	// comes straight back.
	public void onTryAginClicked(View v) {
		if (v.getId() == R.id.tryAgainbtn) {
			btn_tryAgain.setVisibility(View.GONE);
			if(haveNetworkConnection()){
			myTask = new DownloadTask(ArticleView.this);
			myTask.execute(loadURL);
			
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					// A task still running after 3000 ms is cancelled and the retry panel shown
					// again.
					if (myTask.getStatus() == AsyncTask.Status.RUNNING){
						myTask.cancel(true);
						btn_tryAgain.setVisibility(View.VISIBLE);
					} 
				}
			}, 3000);
			} else {
				btn_tryAgain.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		// The third item, Stäng, has no handler, so choosing it only closes the menu.
		menu.setHeaderTitle("Följ Artikel");
		menu.add(Menu.NONE, CONTEXT_MENU_FOLLOW, Menu.NONE, "Följ");
		menu.add(Menu.NONE, CONTEXT_MENU_STOPFOLLOW, Menu.NONE, "Sluta Följ");
		menu.add(Menu.NONE, CONTEXT_MENU_STANG, Menu.NONE, "Stäng");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Follow and stop following send the same request to the follow service, the latter
		// with remove=yes; the answer is shown in imageViewer as followlist does.
		if (item.getItemId() == CONTEXT_MENU_FOLLOW || item.getItemId() == CONTEXT_MENU_STOPFOLLOW) {
			// The push channel id, loadURL and title are URI-encoded, so spaces or & in the title
			// cannot break the query.
			String followurl = "http://follow.example/news/app/follow/savecustomtemplate.php?token="
					+ UAirship.shared().getPushManager().getChannelId() + "&update=&url=" + Uri.encode(loadURL)
					+ "&title=" + Uri.encode(String.valueOf(getTitle()));
			if (item.getItemId() == CONTEXT_MENU_STOPFOLLOW) {
				followurl = followurl + "&remove=yes";
			}
			Intent intent = new Intent(this, imageViewer.class);
			intent.setData(Uri.parse(followurl));
			startActivity(intent);
		}
		// Every item, handled or not, is passed on to the superclass as well.
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webcontent, menu);
		return true;
	}

	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {

				// The home (up) arrow closes the activity through thisFinish, the same as back
				// with an empty history.
				switch (item.getItemId()) {
			    case android.R.id.home:
			    	thisFinish();
			    break;
			    	
				case R.id.dela:
					
					if(LoadDone.equals("true")){ 

					// The page's eventTracking function is called to record the share before the
					// chooser opens.
					webView.loadUrl("javascript:eventTracking('Dela artikel','Top Android','Dela')"); 
					Intent i= new Intent(android.content.Intent.ACTION_SEND);
					String orgTitle = String.valueOf(webView.getTitle());
					// The page title holds " ; "-separated fields; the fourth is the article path
					String[] separatedtitle = orgTitle.split(" ; ");
					// Without four fields, as while the next article loads, the loaded article url is shared.
					String sepOrgUrl = separatedtitle.length > 3 ? "http://" + getString(R.string.app_domain) + separatedtitle[3] : loadURL;
					i.setType("text/plain");
					i.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_domain));
					i.putExtra(android.content.Intent.EXTRA_TEXT, sepOrgUrl);
					startActivity(Intent.createChooser(i, "Dela"));
					
					}
					break;
				}
				// Returns false for every item, including the ones handled above.
				return false;
	 }


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tinydb = new TinyDB(this);
		// Enter transition for this activity; thisFinish plays the matching exit.
		overridePendingTransition(R.anim.slide_in_in, R.anim.slide_in);
		in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		setContentView(R.layout.article);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// The up arrow arrives as android.R.id.home in onOptionsItemSelected.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		progressHolder = (LinearLayout) findViewById(R.id.progressholder);
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		
		btn_tryAgain = (RelativeLayout) findViewById(R.id.tryAgain);
		customViewContainer = (FrameLayout) findViewById(R.id.customViewContainer);
		mWebContainer = (LinearLayout) findViewById(R.id.web_container);
		buttonset = (LinearLayout) findViewById(R.id.buttonset);
		webView = (ObservableWebView) findViewById(R.id.webView);

		swipeContainer = (LinearLayout) findViewById(R.id.swipe_container);
		
		mWebViewClient = new myWebViewClient();
		webView.setWebViewClient(mWebViewClient);

		mWebChromeClient = new myWebChromeClient();
		webView.setWebChromeClient(mWebChromeClient);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		// Multiple-window support is what makes pages that open new windows reach
		// myWebChromeClient.onCreateWindow.
		webView.getSettings().setSupportMultipleWindows(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		String ua = webView.getSettings().getUserAgentString();
		// Appends the app's own token to the default user agent, so served pages can tell they run
		// in the app.
		webView.getSettings().setUserAgentString(ua + " renrovel_app android");
		
		// The article to show comes in as the launching intent's data URI.
		loadURL = getIntent().getDataString();

		// A download starts only when Wi-Fi or mobile data is connected. If the task is still
		// running after 4000 ms, it is cancelled and the retry panel shown.
		if(haveNetworkConnection()){
		myTask = new DownloadTask(ArticleView.this);
		myTask.execute(loadURL);
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				if (myTask.getStatus() == AsyncTask.Status.RUNNING){
					myTask.cancel(true);
					btn_tryAgain.setVisibility(View.VISIBLE);
				} 
			}
		}, 4000);
		} else {
		btn_tryAgain.setVisibility(View.VISIBLE);
		}
		
		swipeContainer.setOnTouchListener(new OnSwipeTouchListener(this) {

			@Override
			public void onSwipeRight() {
				// Same as back, except the custom view is not checked first.
				ListSize = list.size();
				// Order matters. Example: list [docA, "x"] makes the WebView go back itself, while
				// [docA, docB] reloads docA from HTML. A single entry closes the activity.
				if (ListSize > 1 && !list.get(ListSize - 2).startsWith("<!doctype html>")) {
					webView.goBack();
					list.remove(ListSize - 1);
				} else if (ListSize > 1 ) {
					backClicked = "true";
					StartLoad = "true";
					posSet = "false";
					final String HistoryItem = list.get(ListSize - 2);
					Animation slideRightAnimation = AnimationUtils
							.loadAnimation(ArticleView.this.getBaseContext(), R.anim.slide_out);
					webView.startAnimation(slideRightAnimation);
					progressBar.setProgress(0);
					progressHolder.setVisibility(View.VISIBLE);
					list.remove(ListSize - 1);
					new Handler().postDelayed(new Runnable() {
						public void run() {
							webView.setVisibility(View.GONE);
							String baseUrl = "http://" + ArticleView.this.getString(R.string.app_domain);
							webView.loadDataWithBaseURL(baseUrl, HistoryItem, "text/html",
									null, null);
						}
					}, 100);
					if (myTask != null) myTask.cancel(true);
				} else {
					thisFinish();
				}
			}

		});
	}

	// True while a fullscreen video view from the chrome client is showing.
	public boolean inCustomView() {
		return (mCustomView != null);
	}

	public void hideCustomView() {
		mWebChromeClient.onHideCustomView();
	}

	// Pauses the WebView and starts the application's transition timer; onResume stops that timer.
	@Override
	protected void onPause() {
		super.onPause();
		webView.onPause();
		((ApplicationController) ArticleView.this.getApplication()).startActivityTransitionTimer();
	}

	@Override
	protected void onResume() {
		super.onResume();
		 
        webView.onResume();

        ApplicationController myApp = ((ApplicationController) ArticleView.this.getApplication());
        if (myApp.wasInBackground)
        {

        }
        myApp.stopActivityTransitionTimer();
	}
	
    @Override
    public void onStart() {
        super.onStart();
        UAirship.shared().getAnalytics();
        // Reports the start of the activity to Urban Airship analytics; onStop reports its end.
        Analytics.activityStarted(this);
    }
	
	@Override
	protected void onStop() {
		super.onStop();
		// Leaves fullscreen video before the activity is hidden, restoring portrait orientation
		// and window flags.
		if (inCustomView()) {
			hideCustomView();
		}
		UAirship.shared().getAnalytics();
        Analytics.activityStopped(this);
	}

	// Scans every network reported by getAllNetworkInfo and returns true if any Wi-Fi or mobile
	// network is connected. Other network types are not counted.
	private boolean haveNetworkConnection() {
		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnected())
					haveConnectedWifi = true;
			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isConnected())
					haveConnectedMobile = true;
		}
		return haveConnectedWifi || haveConnectedMobile;
	}

	// Closes the activity with the reverse transition, cancels any download, and clears the static
	// history and scroll stacks so the next article view starts empty.
	public void thisFinish() {
		finish();
		 
        if (myTask != null) myTask.cancel(true);
        
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        list.clear();
        position.clear();
        ScrollTopInt = 0;
        Handler handler = new Handler();
        // The WebView is blanked, emptied and destroyed 500 ms later, not at once.
        handler.postDelayed(new Runnable() {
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
	
	// Receives every link the page follows and returns true, so the WebView never loads a link by
	// itself. Branches are tested in order and the first match wins.
	class myWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Built before the branch checks. The fourth " ; " field of the title is the article
			// path; a page without it, or with no title yet, shares the loaded article url.
			String orgTitle = String.valueOf(webView.getTitle());
			String[] separatedtitle = orgTitle.split(" ; ");
			String sepOrgUrl = separatedtitle.length > 3 ? "http://" + getString(R.string.app_domain) + separatedtitle[3] : loadURL;
			String ArticleID = url.substring(url.lastIndexOf('/') + 1);
			
			// ?loaddone is the page's own signal that it is ready; the hidden WebView is faded in
			// and sharing is enabled.
			if(url.contains("?loaddone")){
				LoadDone = "true";
				webView.startAnimation(in);
				webView.setVisibility(View.VISIBLE);	
			} else if(url.contains("?notopobject")){	
			    // ?notopobject: the toolbar becomes fully opaque and the body gets a 50px top
			    // margin, so content starts below the toolbar.
			    toolbar.getBackground().setAlpha(255);
				webView.loadUrl("javascript:jQuery('body').css('margin-top','50px')");
				ArticleHasImage = "false";
			} else if(url.contains("/image_processor/")){
				Intent intent = new Intent(ArticleView.this, imageViewer.class);
				intent.setData(Uri.parse(url));
				ArticleView.this.startActivity(intent);
			} else if(url.contains("?shareFb")){
				webView.loadUrl("javascript:eventTracking('Dela artikel','Under ingress','Facebook')");


				   ShareLinkContent content = new ShareLinkContent.Builder()
	                .setContentUrl(Uri.parse(sepOrgUrl))
	                .build();
					
					// If the Facebook dialog throws, the user gets a toast instead of a crash.
					try {
						ShareDialog.show(ArticleView.this, content);
					} catch (Exception e) {
						Toast.makeText(getApplicationContext(), "Kunde inte dela till Facebook.\nKontrollera att du har Facebook installerad.", Toast.LENGTH_LONG).show();
					  
					}  

			} else if (url.contains("?shareTwitter")) {
				webView.loadUrl("javascript:eventTracking('Dela artikel','Under ingress','Twitter')");	
					

			    
				TweetComposer.Builder builder = new TweetComposer.Builder(ArticleView.this)
						  .text(sepOrgUrl);
				try {
				      builder.show();
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), "Kunde inte dela till Twitter.\nKontrollera att du har Twitter installerad.", Toast.LENGTH_LONG).show(); 
				    }

		} else if (url.contains("?shareMail")) {
			webView.loadUrl("javascript:eventTracking('Dela artikel','Under ingress','Kopiera Länk')");
	
		    
		    // ?shareMail copies the share URL to the clipboard rather than starting mail.
		    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("text", sepOrgUrl);
			clipboard.setPrimaryClip(clip); 
			Toast.makeText(getApplicationContext(), "Länk kopierad.\nLänken finns nu med i din klippbok", Toast.LENGTH_LONG).show(); 

		} else if (url.contains("articleRenderMode=article_full_discussion")){
			Intent intent = new Intent(ArticleView.this, imageViewer.class);
			intent.setData(Uri.parse(url));
			ArticleView.this.startActivity(intent);	
		} else if (url.contains("?selectvalue") || url.contains("&pollresult") || url.contains("?viewMode=article&m=json")){
			Intent intent = new Intent(ArticleView.this, imageViewer.class);
			intent.setData(Uri.parse(url));
			ArticleView.this.startActivity(intent);
		} else if(url.contains("/bloggar/") || url.contains("/chatt/") || url.contains("/advertorial/")){
			Intent intent = new Intent(ArticleView.this, BrowserView.class);
			intent.setData(Uri.parse(url));
			ArticleView.this.startActivity(intent);
		} else if (inBrowser.equals("false") && url.contains(getString(R.string.app_domain)) && ArticleID.startsWith("1.") && !url.contains("articleRenderMode")) {
		  	loadURL = "http://" + getString(R.string.app_domain) + "/" + ArticleID;
			Animation slideRightAnimation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_out_left);
			webView.startAnimation(slideRightAnimation);
			progressBar.setProgress(0);
			progressHolder.setVisibility(View.VISIBLE);
			// After the 100 ms slide-out, the current scroll offset is pushed so back can restore
			// it. Then a fresh download starts with the 4000 ms limit.
			new Handler().postDelayed(new Runnable() {
				public void run() {
			webView.setVisibility(View.INVISIBLE);
       		position.add(Integer.toString(webView.getScrollY()));
			backClicked = "false";
			StartLoad = "true";
			ScrollTopInt = 0;
			if(haveNetworkConnection()){
			myTask = new DownloadTask(ArticleView.this);
			myTask.execute(loadURL);
			
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					if (myTask.getStatus() == AsyncTask.Status.RUNNING){
						myTask.cancel(true);
						btn_tryAgain.setVisibility(View.VISIBLE);
					} 
				}
			}, 4000);
			} else {
			btn_tryAgain.setVisibility(View.VISIBLE);
			}
		  }
		}, 100);
		} else if (url.contains(".pdf")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getApplicationContext(), "Det finns ingen app som kan öppna länken.", Toast.LENGTH_LONG).show();
				}
			} else if (url.contains("rtsp")) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getApplicationContext(), "Det finns ingen app som kan öppna länken.", Toast.LENGTH_LONG).show();
				}
			} else if (url.startsWith("mailto:")) {
				// The address goes in as the single recipient of EXTRA_EMAIL, with the link's
				// subject and body.
				MailTo mail = MailTo.parse(url);
				String s = mail.getTo().trim(); 
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain").putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { s })
					.putExtra(Intent.EXTRA_SUBJECT, mail.getSubject()).putExtra(Intent.EXTRA_TEXT, mail.getBody());
				startActivity(i);
			} else if (url.startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				try {
					startActivity(intent);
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
			} else if (!url.startsWith("http://" + getString(R.string.app_domain))) {
				Intent intent = new Intent(ArticleView.this, BrowserView.class);
				intent.setData(Uri.parse(url));
				ArticleView.this.startActivity(intent);
			} else {	
				Intent intent = new Intent(ArticleView.this, BrowserView.class);
				intent.setData(Uri.parse(url));
				ArticleView.this.startActivity(intent);
			}
		
			return true;

		}
	}


	// Handles new-window requests, fullscreen video and progress. It also sets the title and
	// restores scroll offsets as pages load.
	class myWebChromeClient extends WebChromeClient {
		/**
		 * Enclosing activity, used for its title and window progress.
		 */
		final Activity MyActivity = ArticleView.this;
		private View mVideoProgressView;
		/**
		 * Per-window flag, reset in onCreateWindow, so only the first page start of a new window
		 * is routed.
		 */
		String iframeUrlloaded = "false";

		/**
		 * Gives each new-window request a throwaway WebView. The first URL it starts loading is
		 * routed like a link in the main view, and the throwaway view is destroyed.
		 */
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog,
				boolean isUserGesture, Message resultMsg) {
			 
			iframeUrlloaded = "false";
	        WebView targetWebView = new WebView(view.getContext());
	        // Only the first URL a new window starts loading is handled
	        targetWebView.setWebViewClient(new WebViewClient(){
	            @Override
	            public void onPageStarted(WebView view, final String url, Bitmap favicon) {
	                super.onPageStarted(view, url, favicon);
                    final String ArticleID = url.substring(url.lastIndexOf('/') + 1);
	                if(iframeUrlloaded == "false"){
	                	iframeUrlloaded = "true";
	                	// Destruction is posted, so it runs after this callback has returned.
	                	new Handler().post(new Runnable() { public void run() { view.destroy(); } });
	        			if(url.contains("/bloggar/") || url.contains("/chatt/") || url.contains("/advertorial/")){
	        				Intent intent = new Intent(ArticleView.this, BrowserView.class);
	        				intent.setData(Uri.parse(url));
	        				ArticleView.this.startActivity(intent);
	        			} else if (ArticleID.startsWith("1.") && url.contains(getString(R.string.app_domain))){
	        			 	
	        				loadURL = "http://" + getString(R.string.app_domain) + "/" + ArticleID;
			     			Animation slideRightAnimation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_out_left);
			     			webView.startAnimation(slideRightAnimation);
			     			progressBar.setProgress(0);
			     			progressHolder.setVisibility(View.VISIBLE);
			     			new Handler().postDelayed(new Runnable() {
			     				public void run() {
			     			webView.setVisibility(View.INVISIBLE);
	                   		position.add(Integer.toString(webView.getScrollY()));
			     			backClicked = "false";
			     			StartLoad = "true";
			     			ScrollTopInt = 0;
			     			if(haveNetworkConnection()){
			     			myTask = new DownloadTask(ArticleView.this);
			     			myTask.execute(loadURL);
			     			
			     			Handler handler = new Handler();
			     			handler.postDelayed(new Runnable() {
			     				public void run() {
			     					if (myTask.getStatus() == AsyncTask.Status.RUNNING){
			     						myTask.cancel(true);
			     						btn_tryAgain.setVisibility(View.VISIBLE);
			     					} 
			     				}
			     			}, 4000);
			     			} else {
			     			btn_tryAgain.setVisibility(View.VISIBLE);
			     			}
			     		  }
			     		}, 100);
			    				
	        			} else {
	        				Intent intent = new Intent(ArticleView.this, BrowserView.class);
	        				intent.setData(Uri.parse(url));
	        				ArticleView.this.startActivity(intent);
	        			}
	                }
                }
	        });
	        // Handing the new WebView back through the transport message is what lets the window
	        // request proceed.
	        WebViewTransport transport = (WebViewTransport) resultMsg.obj;
	        transport.setWebView(targetWebView);
	        resultMsg.sendToTarget();
	        return true;
			
		}

		@Override
		public void onShowCustomView(View view,
				CustomViewCallback callback) {
			// While one video is already fullscreen, a second request is refused at once through
			// its callback.
			if (mCustomView != null) { 
				callback.onCustomViewHidden();
			} else {
				mCustomView = view;
				// Orientation is left free while the video is fullscreen; onHideCustomView locks
				// it back to portrait.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
				webView.setVisibility(View.GONE);
				customViewContainer.setVisibility(View.VISIBLE);
				customViewContainer.addView(view);
				customViewCallback = callback;
			}
		}

		@Override
		public View getVideoLoadingProgressView() {
			// The loading view is inflated once and reused for later videos.
			if (mVideoProgressView == null) {
				LayoutInflater inflater = LayoutInflater.from(ArticleView.this);
				mVideoProgressView = inflater.inflate(
						R.layout.video_progress, null);
			}
			return mVideoProgressView;
		}

		@Override
		public void onHideCustomView() {
			super.onHideCustomView();
			if (mCustomView == null) {
				return;
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
				webView.setVisibility(View.VISIBLE);
				customViewContainer.setVisibility(View.GONE);
				mCustomView.setVisibility(View.GONE);
				customViewContainer.removeView(mCustomView);
				// The WebView is told the video view is gone before mCustomView is cleared, which
				// makes inCustomView false again.
				customViewCallback.onCustomViewHidden();
				mCustomView = null;
			}
		}

		@Override
		public void onProgressChanged(WebView view, int progress) { 

			if(StartLoad.equals("true")){
			StartLoad = "false";

			progressHolder.setVisibility(View.VISIBLE);	
			}
			if(inBrowser.equals("true")){
			  progressHolder.setVisibility(View.VISIBLE);	
			}
			// The bar is reset, then raised by progress. Example: 42 gives a bar at 42 and a
			// window progress of 4200 on the 0–10000 scale.
			progressBar.setProgress(0);
			MyActivity.setProgress(progress * 100);
			progressBar.incrementProgressBy(progress);
			
			// At 100 the holder is hidden 700 ms later, so the full bar stays visible briefly.
			if(progress == 100){
			  try{	
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {	
			      progressHolder.setVisibility(View.INVISIBLE);
						}
				}, 700);	
			  } catch(Exception e){
				  
			  }
			}
			
			if (progress > 70 && inBrowser.equals("true")) {
				try {
				webView.setVisibility(View.VISIBLE);
				} catch(Exception e){
					  
				}
			}
			
			// The title's second " ; " field becomes the activity title. Example: "a ; Headline ;
			// b ; /path" shows "Headline".
			if (progress > 50) {
				try {
				String title = webView.getTitle();
				if(title.contains(" ; ")) {
				String[] separatedTitle = title.split(" ; ");
				String sepTitle = separatedTitle[1];
				MyActivity.setTitle(sepTitle);
				}
				} catch(Exception e){
					  
				}
			}
			
			try {
				// Restore the scroll position saved for the previous page when going back
				if (progress > 10 && inBrowser.equals("false")) {
					
					// Example: position ["0","840"] after a back step. The first callback above 10
					// pops "840", so position becomes ["0"], and every later callback scrolls to
					// y=840.
					if (position.size() > 0 && backClicked.equals("true") && posSet.equals("false")) {
						posSet = "true";
						String HistoryPos = position.get(position.size() - 1);
						ScrollTopInt = Integer.parseInt(HistoryPos);
						position.remove(position.size() - 1);
					}
					if (ScrollTopInt > 0) {
						webView.scrollTo(0, ScrollTopInt);
					}
				}
			} catch (Exception e) {

			}

		}

	}




}
