/*
 * Hosts the app's main screen: one WebView shows a content page and a second, inside a navigation
 * drawer, shows a menu page, while native code intercepts every link either page tries to follow
 * and turns it into an activity launch, a system intent or a JavaScript call back into the page.
 * Page loads append a minute-resolution timestamp held in strDateday, and currentUrl remembers the
 * content page so that swipe-to-refresh and a return from background can reload it. A persisted
 * list of opened article URLs, capped at 200, passes between TinyDB and the page through the
 * havereadthis and showunread JavaScript functions. Touch dispatch records drag state, and that
 * state decides whether a long tap may open the context menu that saves entries to a persisted
 * reading list.
 */
package se.renrovel.eventapp;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.urbanairship.UAirship;
import com.urbanairship.analytics.Analytics;
import com.urbanairship.google.PlayServicesUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;

public class MainActivity extends ActionBarActivity {

	private SwipeRefreshLayout mSwipeRefreshLayout;
	private myWebViewClient mWebViewClient;
	private menuWebViewClient menuWebViewClient;
	private myWebChromeClient mWebChromeClient;
	private menuWebChromeClient menuWebChromeClient;
	WebView webview;
	WebView menuwebview;
	DrawerLayout mDrawerLayout;
	LinearLayout mDrawerList;
	Calendar c;
	SimpleDateFormat sdfday;
	/**
	 * strDateday is the timestamp appended to page URLs and is recomputed before each fresh load;
	 * theURL holds the last long-tapped link, set in the "longtap" branch of myWebViewClient
	 * before the context menu opens and read again by both context-menu callbacks.
	 */
	String strDateday,theURL;
	private ProgressBar progressBar;
	private LinearLayout progressHolder;
	/**
	 * dispatchTouchEvent sets this to "true" when a drag that starts with the page at the top
	 * passes SCROLL_THRESHOLD; the long-tap branch reads it before opening the context menu.
	 */
	String dragtorefresh = "false";
	/**
	 * The content page URL without a timestamp, so every reload can append exactly one fresh "&" +
	 * strDateday; onCreate sets it to main_page and menu links replace it.
	 */
	String currentUrl;
	private float mDownX;
	private float mDownY;
	/**
	 * Movement in pixels along either axis after ACTION_DOWN before a touch counts as a drag.
	 */
	private final float SCROLL_THRESHOLD = 100;
	private boolean isOnClick;
	Toolbar toolbar;
	SharedPreferences prefs=null;

	/**
	 * Working copy of the persisted "ReadList" entries; it is reloaded from TinyDB before each
	 * add.
	 */
	ArrayList<String> readlist = new ArrayList<String>();
	
	JSONArray android_2 = null;
	JSONArray tabell = null;

	/**
	 * Working copy of the persisted "readitem" list of opened article URLs, kept at no more than
	 * 200 entries by the add logic in myWebViewClient.
	 */
	ArrayList<String> readitem = new ArrayList<String>();

	TinyDB tinydb;

	private static final String TAG_DATE = "date";
	private static final String TAG_ARTICLE = "article";
	private static final String TAG_URL = "url";
	private static final String TAG_TITLE = "title";

	private static final String TABLE_OS = "article";
	private static final String TABLE_GAMES = "games";
	private static final String TABLE_PM = "plusminus";
	private static final String TABLE_LAG = "lag";
	private static final String TABLE_P = "p";

	/**
	 * Item ids for the long-tap context menu, compared in onContextItemSelected.
	 */
	final int CONTEXT_MENU_LASLISTA = Menu.FIRST;
	final int CONTEXT_MENU_STANG = Menu.FIRST + 1;

	
	ArrayList<String> match;
	ArrayList<String> tabellen;
	@Override
	public void onBackPressed() {
		// Back first closes the drawer if it shows at the start edge, and only finishes the
		// activity when the drawer is already hidden.
		if (mDrawerLayout.isDrawerVisible(Gravity.START)) {
			mDrawerLayout.closeDrawers();
		} else {
			this.finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Only the search item is handled, by opening Search; the method returns false in every
		// case.
		switch (item.getItemId()){   
		case R.id.action_search:
			Intent openSearch = new Intent(this, Search.class);
			startActivity(openSearch);
			break;
		                       
		default:
			break;
		}
		return false;
		}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tinydb = new TinyDB(this);


		Intent intent = getIntent();
		// A VIEW intent is routed before the layout is built: the last path segment becomes
		// theTitle and is shown as a toast, and MainActivity still finishes its own setup, so it
		// stays beneath the launched screen.
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri uri = intent.getData();
			String stringUri = uri.toString();
			String theTitle = stringUri.substring(stringUri.lastIndexOf('/') + 1);
			
			Toast.makeText(getApplicationContext(), theTitle, Toast.LENGTH_LONG).show();

			if (stringUri.startsWith("inspark://") ) {
				String newUrl = "http://" + getString(R.string.app_domain) + "/" + stringUri.substring(stringUri.lastIndexOf('?') + 1);
				Intent openArticle = new Intent(this, ArticleView.class);
				openArticle.setData(Uri.parse(newUrl));
				startActivity(openArticle);
			}else{
				// Other links whose last segment starts with "1." are rebuilt on the app domain
				// and open in ArticleView; anything else opens unchanged in BrowserView.
				if (theTitle.startsWith("1.")) {
					String newUrl = "http://" + getString(R.string.app_domain) + "/" + theTitle;
					Intent openArticle = new Intent(this, ArticleView.class);
					openArticle.setData(Uri.parse(newUrl));
					startActivity(openArticle);
				}else{
					 	Intent browser = new Intent(this, BrowserView.class);
		                browser.setData(Uri.parse(stringUri));
		                startActivity(browser);
				}
				
			}

		}
		// setWebContentsDebuggingEnabled exists only from KitKat, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		    WebView.setWebContentsDebuggingEnabled(true);
		}

		setContentView(R.layout.activity_main);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(null);
		
		progressHolder = (LinearLayout) findViewById(R.id.progressholder);
		progressBar = (ProgressBar)findViewById(R.id.progressbar);
		
		prefs = this.getSharedPreferences("se.renrovel.inspark",Context.MODE_PRIVATE);
		
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer);

        // The toggle links the toolbar's home icon to the drawer, and syncState sets that icon to
        // match the drawer's current open or closed state.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,  toolbar,R.string.drawer_open, R.string.drawer_close);
        actionBarDrawerToggle.syncState();
        mDrawerLayout.setDrawerListener(actionBarDrawerToggle);

        mDrawerList = (LinearLayout) findViewById(R.id.drawerList);

		c = Calendar.getInstance();
	    // The single "m" prints minutes without padding, so at 09:05 the time part is "095" and at
	    // 09:50 it is "0950"; a load in a new minute therefore always uses a URL not used before.
	    sdfday = new SimpleDateFormat("yyyyMMddHHm");
		strDateday = sdfday.format(c.getTime());

		
		// main page
		webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		mWebChromeClient = new myWebChromeClient();
		webview.setWebChromeClient(mWebChromeClient);
		mWebViewClient = new myWebViewClient();
		webview.setWebViewClient(mWebViewClient);
		webview.getSettings().setBuiltInZoomControls(false);
		// With multiple windows enabled, window.open and target=_blank links reach
		// myWebChromeClient.onCreateWindow, which sends them to BrowserView.
		webview.getSettings().setSupportMultipleWindows(true);
		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		WebSettings webSettings = webview.getSettings();
		String ua = webSettings.getUserAgentString();
		// The suffix is added to the default user agent, so requests from this WebView carry both.
		webSettings.setUserAgentString(ua + " renrovel_app android");
		// The timestamp is joined with "&", so main_page has to already contain a query string;
		// the menu URL below gets strDateday with no separator, so menu_page must end ready to
		// take it.
		webview.loadUrl(getString(R.string.main_page)+"&"+strDateday);
		

		// menu
		menuwebview = (WebView) findViewById(R.id.menu);
		menuwebview.getSettings().setJavaScriptEnabled(true);
		menuWebChromeClient = new menuWebChromeClient();
		menuwebview.setWebChromeClient(menuWebChromeClient);
		menuWebViewClient = new menuWebViewClient();
		menuwebview.setWebViewClient(menuWebViewClient);
		menuwebview.getSettings().setBuiltInZoomControls(false);
		menuwebview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		menuwebview.setBackgroundColor(Color.TRANSPARENT);
		menuwebview.loadUrl(getString(R.string.menu_page)+strDateday);
		
		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.theme_accent));
        // The spinner shows from the first load and is cleared in myWebChromeClient when the
        // content page reaches progress 100.
        mSwipeRefreshLayout.setRefreshing(true);


		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                 @Override
                 public void onRefresh() {
                		// A fresh timestamp is built and currentUrl is reloaded instead of calling
                		// reload(), so the refresh requests a URL with a new timestamp.
                		c = Calendar.getInstance();
                	    sdfday = new SimpleDateFormat("yyyyMMddHHm");
                		strDateday = sdfday.format(c.getTime());
                     webview.loadUrl(currentUrl+"&"+strDateday);
                 }
             }
        );
		// currentUrl is assigned after the first load call but before onRefresh or onResume can
		// read it.
		currentUrl= getString(R.string.main_page);
	}

	public void onToTop(View v) {
		if (v.getId() == R.id.toTop) {
		    
		    // The scroll is animated through the WebView's "scrollY" property, from the current
		    // offset down to 0 over 400 ms.
		    ObjectAnimator anim = ObjectAnimator.ofInt(webview, "scrollY", webview.getScrollY(), 0);
		    anim.setDuration(400);
		    anim.start();
		    
	        final ImageButton btn = (ImageButton) findViewById(R.id.toTop);
		    if (btn.getVisibility() == View.VISIBLE) {
		        // The button is hidden at once; dispatchTouchEvent shows it again only once the
		        // page is past 3000 px.
		        btn.setVisibility(View.INVISIBLE);
		    }
		}
	}

	@Override
	public void onContextMenuClosed(Menu menu) {
		// The WebView is registered only in the "longtap" branch, so unregistering here stops
		// ordinary long presses from opening this menu.
		unregisterForContextMenu(webview);
		super.onContextMenuClosed(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The header is the URL-decoded text after the last "&title=", e.g. "...&title=Big%20News"
		// gives "Big News"; without "&title=", lastIndexOf returns -1 and the substring starts at
		// index 6 of the URL, and if decoding throws the header is null.
		String theTitle = theURL.substring(theURL.lastIndexOf("&title=")+ 7);
		String decodedString = null;
		try {
			decodedString = URLDecoder.decode(theTitle, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		menu.setHeaderTitle(decodedString);
		menu.add(0, CONTEXT_MENU_LASLISTA, 0, "Lägg till i läslista");
		menu.add(0, CONTEXT_MENU_STANG, 0, "Stäng");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case CONTEXT_MENU_LASLISTA:
			String theTitle = theURL.substring(theURL.lastIndexOf("&title=")+ 7);
			String decodedString = null;
			try {
				decodedString = URLDecoder.decode(theTitle, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// The stored list is read again before appending, so the persisted list is the base
			// rather than the field's earlier copy; each entry is saved as "title, url".
			readlist = tinydb.getList("ReadList");
			readlist.add(decodedString +", "+theURL);
			tinydb.putList("ReadList", readlist);
			Toast.makeText(getApplicationContext(),
					"Du har lagt till: " + decodedString + " i Läslistan",
					Toast.LENGTH_LONG).show();

			break;

		default:
			break;
		}

		// The superclass result is returned even after the read-list item has been handled.
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The superclass runs first, so the WebView, drawer and swipe layout get every event as
		// usual; this method only watches, and it always returns true.
		super.dispatchTouchEvent(ev);

		int position = webview.getScrollY();
		
	    final ImageButton btn = (ImageButton) findViewById(R.id.toTop);
		
		// ACTION_MASK removes the pointer-index bits, so events from a second finger still match
		// these cases.
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			mDownX = ev.getX();
			mDownY = ev.getY();
			isOnClick = true;
			break;
		}

		case MotionEvent.ACTION_CANCEL:
			if (isOnClick) {
				dragtorefresh = "false";
				}
			break;

		case MotionEvent.ACTION_UP: {
			if (isOnClick) {
				dragtorefresh = "false";
			}

			break;
		}

		case MotionEvent.ACTION_MOVE: {
			if (isOnClick) {
				// A move larger than 100 px on either axis counts as a drag; with the page at
				// scroll 0 this is the pull-to-refresh gesture, so dragtorefresh becomes "true",
				// and otherwise it becomes "false".
				if (Math.abs(mDownX - ev.getX()) > SCROLL_THRESHOLD || Math.abs(mDownY - ev.getY()) > SCROLL_THRESHOLD) {
					if (position == 0) {
						dragtorefresh = "true";
					} else {
						dragtorefresh = "false";
					}
				}
			}
			break;
		}
		default:
			break;
		}
		
		
		// The to-top button appears once the page has scrolled past 3000 px and hides again at or
		// below that point, and this is checked on every touch event.
		if (position > 3000) {
			if (btn.getVisibility() == View.INVISIBLE) {
			    btn.setVisibility(View.VISIBLE);
			}
		} else {
			if (btn.getVisibility() == View.VISIBLE) {
			    btn.setVisibility(View.INVISIBLE);
			}
		}

		return true;
	}

	public void onTipsaClicked(View v) {
		if (v.getId() == R.id.tipsa_btn) {
			// The menu page is told of the tap through its nativeClick function before tipsa is
			// launched.
			final String uaClick = "javascript:nativeClick('Tipsa')";
			menuwebview.loadUrl(uaClick);
			Intent i = new Intent(MainActivity.this, tipsa.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}

	}

	public void onSettingsClicked(View v) {
		if (v.getId() == R.id.settings_btn) {
			// The menu page gets the same kind of nativeClick notice before the settings screen
			// opens.
			final String uaClick = "javascript:nativeClick('Inställningar')";
			menuwebview.loadUrl(uaClick);
			Intent i = new Intent(MainActivity.this, settings.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}

	}

	public void onTryAginClicked(View v) {
		RelativeLayout tryAgainBtn = (RelativeLayout) findViewById(R.id.tryAgain);
		// The content view stays hidden until myWebChromeClient reaches progress 100; if the
		// reload fails, onReceivedError shows the button again.
		tryAgainBtn.setVisibility(View.GONE);
		webview.reload();
		webview.setVisibility(View.GONE);
	}

	public void onTryAginMenuClicked(View v) {
		RelativeLayout tryAgainMenuBtn = (RelativeLayout) findViewById(R.id.tryAgainMenu);
		// The menu view stays hidden until menuWebChromeClient sees progress 100 or
		// onReceivedError shows the button again.
		tryAgainMenuBtn.setVisibility(View.GONE);
		menuwebview.reload();
		menuwebview.setVisibility(View.GONE);
	}

	@Override
	public void onStart() {
	    super.onStart();
	    
	    UAirship.shared().getAnalytics();
	    // Analytics.activityStarted here is paired with activityStopped in onStop.
	    Analytics.activityStarted(this);
	    
     	// Play Services error handling runs only when the Play Store is present on the device.
     	if (PlayServicesUtils.isGooglePlayStoreAvailable()) {
     		PlayServicesUtils.handleAnyPlayServicesError(this);
     	}	    
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		UAirship.shared().getAnalytics();
		Analytics.activityStopped(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The page's initStatistics function is called on every resume, before any reload below.
		final String loadStat = "javascript:initStatistics('last','last');";
		webview.loadUrl(loadStat);
		webview.onResume();

		final ApplicationController myApp = ((ApplicationController) MainActivity.this.getApplication());
		// The flag is read before the transition timer started in onPause is stopped; when it is
		// set, the page is scrolled to the top and currentUrl is reloaded with a fresh timestamp.
		if (myApp.wasInBackground) {

		    webview.scrollTo(0,0);
		    
			c = Calendar.getInstance();
		    sdfday = new SimpleDateFormat("yyyyMMddHHm");
			strDateday = sdfday.format(c.getTime());
			webview.loadUrl(currentUrl+"&"+strDateday);
			
	        final ImageButton btn = (ImageButton) findViewById(R.id.toTop);
			// The to-top button is hidden to match the scroll reset above.
			if (btn.getVisibility() == View.VISIBLE) {
			    btn.setVisibility(View.INVISIBLE);
			}
		}
		myApp.stopActivityTransitionTimer();
		
	   // On the first resume ever, user notifications are enabled, "firstrun" is written as false
	   // with commit, and the about page opens in imageViewer; later resumes skip this block
	   // because the flag has been written.
	   if (prefs.getBoolean("firstrun", true)) {
           UAirship.shared().getPushManager().setUserNotificationsEnabled(true);
           prefs.edit().putBoolean("firstrun", false).commit();
           final Intent intent = new Intent(MainActivity.this, imageViewer.class);
   		   intent.setData(Uri.parse(getString(R.string.about_app)));
   		   MainActivity.this.startActivity(intent);
	    }
	}

	@Override
	public void onPause() {
		super.onPause();
		// Only the content WebView is paused; onResume resumes it.
		webview.onPause();
		((ApplicationController) this.getApplication()).startActivityTransitionTimer();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private static String jsStringContent(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			if (ch == '\\' || ch == '\'' || ch == '"' || ch == '%' || ch == '<' || ch == '>'
					|| ch < 0x20 || ch == 0x2028 || ch == 0x2029) {
				sb.append(String.format("\\u%04x", (int) ch));
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Intercepts every navigation in the content WebView and always returns true, so the WebView
	 * never follows a link itself; the branches are substring tests checked in order, so a URL
	 * holding both "?newtab" and ".pdf" opens in ArticleView.
	 */
	class myWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.contains("?newtab")) {
				Intent intent = new Intent(MainActivity.this, ArticleView.class);
				intent.setData(Uri.parse(url));
				MainActivity.this.startActivity(intent);
				
				// The URL is stored only if it is new: below 200 entries it is appended; at 200 it
				// is appended and index 0 is dropped, so 200 becomes 201 and then 200 again,
				// removing the oldest entry.
				readitem = tinydb.getList("readitem");
				if (!readitem.contains(url)) {
					if (readitem.size() < 200) {
						readitem.add(url);
					}else{
						readitem.add(url);
						readitem.remove(0);
					}
					tinydb.putList("readitem", readitem);
					
					// toString gives "[a, b]"; after escaping, the brackets and spaces are
					// stripped from the whole call, so the page receives "a,b", and any '[', ']'
					// or space inside a stored URL is dropped as well.
					String newreadtoFunc = "javascript:havereadthis('" + jsStringContent(readitem.toString()) + "')";
						newreadtoFunc = newreadtoFunc.replace("[", "");	
						newreadtoFunc = newreadtoFunc.replace("]", "");
						newreadtoFunc = newreadtoFunc.replace(" ", "");

					 webview.loadUrl(newreadtoFunc);
				}
			} else if (url.contains("?browser")) {
				Intent intent = new Intent(MainActivity.this, BrowserView.class);
				intent.setData(Uri.parse(url));
				MainActivity.this.startActivity(intent);
				
				// Same bookkeeping as the "?newtab" branch, but the link opens in BrowserView.
				readitem = tinydb.getList("readitem");
				if (!readitem.contains(url)) {
					if (readitem.size() < 200) {
						readitem.add(url);
					}else{
						readitem.add(url);
						readitem.remove(0);
					}
					tinydb.putList("readitem", readitem);
					
					String newreadtoFunc = "javascript:havereadthis('" + jsStringContent(readitem.toString()) + "')";
						newreadtoFunc = newreadtoFunc.replace("[", "");	
						newreadtoFunc = newreadtoFunc.replace("]", "");
						newreadtoFunc = newreadtoFunc.replace(" ", "");

					 webview.loadUrl(newreadtoFunc);
				}
			} else if (url.contains("loadread")) {
				// The page asks for the list with a "loadread" URL and gets it back unchanged
				// through havereadthis.
				readitem = tinydb.getList("readitem");
				String newreadtoFunc = "javascript:havereadthis('" + jsStringContent(readitem.toString()) + "')";
				newreadtoFunc = newreadtoFunc.replace("[", "");	
				newreadtoFunc = newreadtoFunc.replace("]", "");
				newreadtoFunc = newreadtoFunc.replace(" ", "");
			 webview.loadUrl(newreadtoFunc);
			} else if (url.contains("hasread")) {
				// A "hasread" request returns the same comma-joined list through showunread.
				readitem = tinydb.getList("readitem");
				String newhasreadtoFunc = "javascript:showunread('" + jsStringContent(readitem.toString()) + "')";
				newhasreadtoFunc = newhasreadtoFunc.replace("[", "");
				newhasreadtoFunc = newhasreadtoFunc.replace("]", "");
				newhasreadtoFunc = newhasreadtoFunc.replace(" ", "");
				webview.loadUrl(newhasreadtoFunc);
			}else if (url.contains("longtap")) {
				
				// Long taps are ignored while the drawer shows, while a drag is recorded, and
				// while a refresh is running.
				if (mDrawerLayout.isDrawerVisible(Gravity.START)) {
				}else{
					if (dragtorefresh != "true"
							&& !mSwipeRefreshLayout.isRefreshing()) {
						// The URL is stored before the menu opens because onCreateContextMenu
						// reads the title from theURL.
						theURL = url;
						registerForContextMenu(webview);
						openContextMenu(webview);
					}
				}

			} else if (url.contains(".pdf")) {
				// PDF links and rtsp streams go to whatever app handles ACTION_VIEW, and a toast
				// appears when none is installed.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getApplicationContext(), "Det finns ingen app som kan öppna länken.", Toast.LENGTH_LONG).show();
				}
			} else if (url.contains("rtsp")) {
				Uri uri = Uri.parse(url);
				final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getApplicationContext(), "Det finns ingen app som kan öppna länken.", Toast.LENGTH_LONG).show();
				}

			} else if (url.startsWith("mailto:")) {
				// A mailto link becomes a plain-text ACTION_SEND carrying its recipient, subject
				// and body.
				MailTo mail = MailTo.parse(url);
				url = mail.getTo().trim();
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain").putExtra(Intent.EXTRA_EMAIL,
						new String[] { url }).putExtra(Intent.EXTRA_SUBJECT, mail.getSubject())
						.putExtra(Intent.EXTRA_TEXT, mail.getBody());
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
			} else {
				// Every other URL, ordinary http links included, opens in BrowserView.
				final Intent intent = new Intent(MainActivity.this, BrowserView.class);
				intent.setData(Uri.parse(url));
				MainActivity.this.startActivity(intent);
			}
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
			// Shows the try-again button for the content page; onTryAginClicked hides it and
			// reloads.
			final RelativeLayout tryAgainBtn = (RelativeLayout) findViewById(R.id.tryAgain);
			tryAgainBtn.setVisibility(View.VISIBLE);
		}

	}

	// Menu links open in the main view
	class menuWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Links with these query markers open dedicated screens, and the drawer stays open for
			// them.
			if (url.contains("?readerlist")) {
				Intent i = new Intent(MainActivity.this, Readerlist.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				MainActivity.this.startActivity(i);
			} else if (url.contains("?tips")) {
				Intent intent = new Intent(MainActivity.this, imageViewer.class);
				intent.setData(Uri.parse(getString(R.string.about_app)));
				MainActivity.this.startActivity(intent);
			}else if (url.contains("?tvView")) {
				Intent i = new Intent(MainActivity.this, tvView.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				MainActivity.this.startActivity(i);
		    }else if (url.contains("?vader")) {
				Intent i = new Intent(MainActivity.this, mapAndListView.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				MainActivity.this.startActivity(i);
			} else {
	
				// Any other menu link becomes the new content page: currentUrl keeps it without
				// the timestamp, the content view hides until progress 100, and the drawer closes.
				c = Calendar.getInstance();
			    sdfday = new SimpleDateFormat("yyyyMMddHHm");
				strDateday = sdfday.format(c.getTime());

				currentUrl = url;
				webview.setVisibility(View.GONE);
				webview.loadUrl(url+"&"+strDateday);
				mDrawerLayout.closeDrawer(mDrawerList);
			}
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
			// The menu view hides behind its own try-again button until onTryAginMenuClicked
			// reloads it.
			RelativeLayout tryAgainMenuBtn = (RelativeLayout) findViewById(R.id.tryAgainMenu);
			tryAgainMenuBtn.setVisibility(View.VISIBLE);
			menuwebview.setVisibility(View.GONE);
		}
		
		
	}

	/**
	 * Handles popups, progress and the toolbar label for the content WebView.
	 */
	class myWebChromeClient extends WebChromeClient {
		
		/**
		 * Makes sure only the first page start in a popup is sent to BrowserView.
		 */
		String iframeUrlloaded = "false";
		
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog,
				boolean isUserGesture, Message resultMsg) {
			// A throwaway WebView is handed back as the popup; on its first page start the URL
			// opens in BrowserView, and destroy is posted to a later handler turn instead of being
			// called inside the callback.
			iframeUrlloaded = "false";
			WebView targetWebView = new WebView(view.getContext());
			targetWebView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					if (iframeUrlloaded.equals("false")) {
						iframeUrlloaded = "true";
						new Handler().post(new Runnable() { public void run() { view.destroy(); } });
						final Intent intent = new Intent(MainActivity.this,BrowserView.class);
						intent.setData(Uri.parse(url));
						MainActivity.this.startActivity(intent);
					}
				}
			});

			// The transport has to receive the new WebView and the message has to be sent, or the
			// page's window.open request is never answered.
			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			transport.setWebView(targetWebView);
			resultMsg.sendToTarget();
			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int progress) {
			// The bar is reset to 0 and then raised by progress, so it shows the current value;
			// Activity.setProgress uses a 0 to 10000 scale, so 100 becomes 10000.
			progressBar.setProgress(0);
			progressHolder.setVisibility(View.VISIBLE);
			MainActivity.this.setProgress(progress * 1000);
			progressBar.incrementProgressBy(progress);
			
			if(progress == 100){
				// At 100 the refresh spinner stops, the bar hides after 500 ms and the content
				// view is shown again.
				mSwipeRefreshLayout.setRefreshing(false);
				new Handler().postDelayed(new Runnable() {
			          @Override
			          public void run() {
			               progressHolder.setVisibility(View.INVISIBLE);
			          }
			     }, 500);

			webview.setVisibility(View.VISIBLE);
				
			final String webUrl = webview.getUrl();
			final ImageView topLogo = (ImageView) findViewById(R.id.topLogo);
			final TextView textLable = (TextView) findViewById(R.id.textLable);
			
			// The label is the decoded value between "&depart=" and the next "&", e.g.
			// "...&depart=News%20Today&x=1" gives "News Today"; a value containing "Start" shows
			// the logo instead.
			if (webUrl.contains("&depart=")) {
				String sepTitle = webUrl.split("&depart=")[1];
				if (sepTitle.contains("&")) {
					String theTitle = sepTitle.split("&")[0];
					if (theTitle.contains("Start")) {
						textLable.setText(null);
						textLable.setVisibility(View.GONE);
						topLogo.setVisibility(View.VISIBLE);
					} else {
						textLable.setText(Uri.decode(theTitle));
						textLable.setVisibility(View.VISIBLE);
						topLogo.setVisibility(View.GONE);
					}
				} else {
					if (sepTitle.contains("Start")) {
						textLable.setText(null);
						textLable.setVisibility(View.GONE);
						topLogo.setVisibility(View.VISIBLE);
					} else {
						textLable.setText(Uri.decode(sepTitle));
						textLable.setVisibility(View.VISIBLE);
						topLogo.setVisibility(View.GONE);
					}
				}
			} else {
				// With no "&depart=" the logo is shown and the label's visibility is left as it
				// was.
				getSupportActionBar().setTitle(null);
				topLogo.setVisibility(View.VISIBLE);
			}
		}
			
	}
	}

	class menuWebChromeClient extends WebChromeClient {

	    @Override
	    public void onProgressChanged(WebView view, int progress) {
			// The menu view becomes visible only once its page has fully loaded, after being
			// hidden by the error or try-again paths.
			if(progress == 100){
			    menuwebview.setVisibility(View.VISIBLE);
			}

	    }
    }
}
