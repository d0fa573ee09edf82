/*
 * Runs the app's main screen: three panes (a web list page, a Google map of event pins and a web
 * news page) behind a tab bar, plus a side drawer of menu buttons. onCreate wires every view and
 * starts several things: the location client, both WebViews, a JSONParse fetch that adds one
 * marker per located article and grows the shared bounds, and a two-second timer that pushes the
 * latest lat/lng strings into the list page through JavaScript. Fused location updates set lat and
 * lng, and the timer reads them. Each marker's title packs semicolon-separated fields, which the
 * info window adapter and the click listener split apart. Links clicked in the list page either
 * open native screens or steer the map: a panto link stores splitLat/splitLong, and a later
 * callout link places a temporary marker at that stored spot.
 */
package se.renrovel.eventapp;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.urbanairship.UAirship;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity itself is the location listener and the Play Services connection callback; it is
 * passed as "this" to the client builder and to requestLocationUpdates.
 */
public class mapAndListView extends ActionBarActivity implements
		LocationListener,
		GoogleApiClient.ConnectionCallbacks, 
		GoogleApiClient.OnConnectionFailedListener {

	DrawerLayout mDrawerLayout;
	LinearLayout mDrawerList;
	GoogleApiClient mGoogleApiClient;
	LocationRequest mLocationRequest;
	/**
	 * Static, and assigned in onCreate; the timer task, the scroll callback, the drawer menu
	 * handlers and thisFinish all reach the list page through it.
	 */
	static ObservableWebView listWebView;
	private WebView newsWebView;
	private SwipeRefreshLayout mSwipeRefreshList;
	private SwipeRefreshLayout mSwipeRefreshNews;
	private myWebViewClient mWebViewClient;
	private newsWebViewClient newsWebViewClient;
	private myWebChromeClient mWebChromeClient;
	private newsWebChromeClient newsWebChromeClient;
	private ProgressBar progressBar;
	FrameLayout mapView;
	ImageView img;
	FrameLayout newsView;
	FrameLayout listView;
	LinearLayout listButton;
	LinearLayout mapButton;
	LinearLayout newsButton;
	LinearLayout reloadPinsButtons;
	LinearLayout menuBtn1;
	LinearLayout menuBtn2;
	LinearLayout menuBtn3;
	LinearLayout menuBtn4;
	LinearLayout menuBtn5;
	Toolbar toolbar;
	ImageButton ToTopBtn;
	Location mCurrentLocation;
	/**
	 * Set every time getInfoContents renders a window, so LoadImage can redraw whichever marker's
	 * window asked for the image.
	 */
	Marker markerShowingInfoWindow;
	SharedPreferences prefs = null;
	JSONArray allmarkers = null;
	private static final String TAG_PREAMBLE = "preamble";
	private static final String TAG_TITLE = "title";
	private static final String TAG_ID = "id";
	private static final String TAG_IMAGE = "image";
	private static final String TAG_ARTICLE = "article";
	private static final String TAG_LAT = "lat";
	private static final String TAG_LONG = "long";
	/**
	 * Never reset, so each JSONParse run adds its pin positions to those of earlier runs, and
	 * bounds is rebuilt from the whole set.
	 */
	LatLngBounds.Builder builder = new LatLngBounds.Builder();
	LatLngBounds bounds;
	/**
	 * Kept as the strings "false"/"true"; it flips the first time onMapBtn's delayed task runs, so
	 * the automatic fit happens at most once.
	 */
	String mapBtnClicked = "false";
	Bitmap bitmap;
	String theImage;
	/**
	 * Static and replaced on every getInfoContents call; LoadImage cancels whatever task it
	 * currently holds.
	 */
	static LoadImage loadImg;
	/**
	 * Stay "0" until the first location fix, so the timer sends setmypos(0, 0) until then.
	 */
	String lat = "0";
	String lng = "0";
	/**
	 * The marker added for a list callout; each tab handler removes it before switching panes.
	 */
	Marker tempmarker = null;
	/**
	 * Written only by a panto link in the list page and read by a later callout link, which needs
	 * them already set to position its marker.
	 */
	String splitLat = null;
	String splitLong = null;
	private ProgressBar progressBar2;
	Timer timer;
	
	
	@Override
    public void onBackPressed() {
		// Back closes the drawer if any part of it shows; otherwise the activity finishes and its
		// WebViews are torn down.
		if (mDrawerLayout.isDrawerVisible(Gravity.START)) {
		    mDrawerLayout.closeDrawers();
		}
		else
		{
			thisFinish();
		}
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the search item is handled, and the method returns false for every item, search
		// included.
		switch (item.getItemId()) {
			case R.id.action_search:
				// Tracking events go through the news page's JavaScript even when another pane is
				// visible.
				newsWebView.loadUrl("javascript:eventTracking('Sök','Click','Open')");
				Intent openSearch = new Intent(mapAndListView.this, Search.class);
				startActivity(openSearch);
				break;
	
		}
		return false;
	}

	public void reloadPins(View v) {
		// Starts a fresh fetch and hides the retry buttons; JSONParse shows them again if that
		// fetch also returns null.
		if (v.getId() == R.id.reloadPins) {
			new JSONParse().execute();
			reloadPinsButtons.setVisibility(View.GONE);
		}
	}

	public void allPins(View v) {
		if (v.getId() == R.id.allPins) {
			fitAllPins();
		}
	}

	void fitAllPins() {
		// bounds stays null until a parse succeeds, and until then nothing happens; 200 is the
		// padding in pixels around the pins.
		if (bounds != null) {
			CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 200);
			map.animateCamera(cu);
		}
	}

	public void onListBtn(View v) {
		if (v.getId() == R.id.listBtn) {
			if (tempmarker != null) {
				tempmarker.remove();
			}
			// Tracking and statistics calls go through newsWebView whichever tab is chosen.
			newsWebView.loadUrl("javascript:eventTracking('Tab Bar','Click', 'Lista')");
			newsWebView.loadUrl("javascript:initStatistics('Lista','/lista');");
			listView.setVisibility(View.VISIBLE);
			mapView.setVisibility(View.GONE);
			newsView.setVisibility(View.GONE);
			// ARGB colours: the selected tab gets the darker 0x66 alpha black, and the other two
			// get 0x33.
			mapButton.setBackgroundColor(0x33000000);
			listButton.setBackgroundColor(0x66000000);
			newsButton.setBackgroundColor(0x33000000);

		}
	}

	public void onMapBtn(View v) {
		if (v.getId() == R.id.mapBtn) {
		if (tempmarker != null) {
			tempmarker.remove();
		}
		newsWebView.loadUrl("javascript:eventTracking('Tab Bar','Click', 'Karta');");
		newsWebView.loadUrl("javascript:initStatistics('Karta','/karta');");
		listView.setVisibility(View.GONE);
		mapView.setVisibility(View.VISIBLE);
		newsView.setVisibility(View.GONE);
		listButton.setBackgroundColor(0x33000000);
		mapButton.setBackgroundColor(0x66000000);
		newsButton.setBackgroundColor(0x33000000);

		// Fit all pins the first time the map is shown
		Handler handler = new Handler();
		// The map pane was GONE until this call, and a bounds update with padding needs a laid-out
		// map, so the first fit waits 300 ms.
		handler.postDelayed(new Runnable() {
			public void run() {
				// The flag is set even when bounds is still null and fitAllPins does nothing, so a
				// map shown before the pins arrive is never fitted automatically.
				if(mapBtnClicked.equals("false")){
					fitAllPins();
					mapBtnClicked = "true";
				}
			}
		}, 300);
		}	
	}

	public void onNewsBtn(View v) {
		if (v.getId() == R.id.newsBtn) {
			if (tempmarker != null) {
				tempmarker.remove();
			}
			newsWebView.loadUrl("javascript:eventTracking('Tab Bar','Click', 'Nyheter')");
			newsWebView.loadUrl("javascript:initStatistics('Nyheter','/nyheter');");
			listView.setVisibility(View.GONE);
			mapView.setVisibility(View.GONE);
			newsView.setVisibility(View.VISIBLE);
			listButton.setBackgroundColor(0x33000000);
			mapButton.setBackgroundColor(0x33000000);
			newsButton.setBackgroundColor(0x66000000);
		}
	}
	
	public void onmenuBtn1(View v) {
		if (v.getId() == R.id.menuBtn1) {
			Intent intent = new Intent(this, tipsa.class);
			startActivity(intent);
			
			// The button flashes its pressed colour for 100 ms. Unlike the tab handlers, the menu
			// handlers send tracking through listWebView.
			menuBtn1.setBackgroundColor(0x66000000);
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
			    public void run() {
			    	menuBtn1.setBackgroundColor(Color.TRANSPARENT);
			    	 }
			    	}, 100);
			listWebView.loadUrl("javascript:eventTracking('Meny','Click','Tipsa')");
		}
	}
	
	public void onmenuBtn2(View v) {
		if (v.getId() == R.id.menuBtn2) {
			Intent intent = new Intent(this, settings.class);
			startActivity(intent);
			
			menuBtn2.setBackgroundColor(0x66000000);
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
			    public void run() {
			    	menuBtn2.setBackgroundColor(Color.TRANSPARENT);
			    	 }
			    	}, 100);
			listWebView.loadUrl("javascript:eventTracking('Meny','Click','Inställningar')");
		}
	}
	
	public void onmenuBtn3(View v) {
		if (v.getId() == R.id.menuBtn3) {
			Intent intent = new Intent(this, imageViewer.class);
			// imageViewer gets the page to show as intent data taken from a string resource; menu
			// buttons 3 to 5 differ only in which resource and tracking label they use.
			intent.setData(Uri.parse(getString(R.string.about_app)));
			startActivity(intent);
			
			menuBtn3.setBackgroundColor(0x66000000);
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
			    public void run() {
			    	menuBtn3.setBackgroundColor(Color.TRANSPARENT);
			    	 }
			    	}, 100);
			listWebView.loadUrl("javascript:eventTracking('Meny','Click','Om appen')");
		}
	}
	
	public void onmenuBtn4(View v) {
		if (v.getId() == R.id.menuBtn4) {
			Intent intent = new Intent(this, imageViewer.class);
			intent.setData(Uri.parse(getString(R.string.contact)));
			startActivity(intent);
			
			menuBtn4.setBackgroundColor(0x66000000);
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
			    public void run() {
			    	menuBtn4.setBackgroundColor(Color.TRANSPARENT);
			    	 }
			    	}, 100);
			listWebView.loadUrl("javascript:eventTracking('Meny','Click','Kontakt')");
		}
	}
	
	public void onmenuBtn5(View v) {
		if (v.getId() == R.id.menuBtn5) {
			Intent intent = new Intent(this, imageViewer.class);
			intent.setData(Uri.parse(getString(R.string.about_event)));
			startActivity(intent);
			
			menuBtn5.setBackgroundColor(0x66000000);
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
			    public void run() {
			    	menuBtn5.setBackgroundColor(Color.TRANSPARENT);
			    	 }
			    	}, 100);
			listWebView.loadUrl("javascript:eventTracking('Meny','Click','Om Open Art')");
		}
	}

	public void onToTop(View v) {
		if (v.getId() == R.id.toTop) {

			// ObjectAnimator drives the view's scrollY property from its current value down to 0,
			// and the animation takes 400 ms.
			ObjectAnimator anim = ObjectAnimator.ofInt(listWebView, "scrollY",
					listWebView.getScrollY(), 0);
			anim.setDuration(400).start();
		}
	}

	// Location

	// Location updates intervals in milliseconds
	private static final long INTERVAL = 10000, FASTEST_INTERVAL = 2000; // = 2 seconds

	/**
	 * Must run before startLocationUpdates, which passes mLocationRequest. It asks for
	 * high-accuracy fixes about every 10 s and accepts them as often as every 2 s.
	 */
	protected void createLocationRequest() {
		mLocationRequest = new LocationRequest();
		mLocationRequest.setInterval(INTERVAL);
		mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	}

	GoogleMap map;
	/**
	 * One inflated view is reused for every info window, so its title, snippet and img children
	 * are shared by all markers.
	 */
	View myContentsView;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout has to be set first; every findViewById below depends on it.
		setContentView(R.layout.positionlayout);

		// Holds only the "firstrun" flag read in onResume.
		prefs = getSharedPreferences("se.renrovel.eventapp", MODE_PRIVATE);

		// Navigation View
		Typeface flama = Typeface.createFromAsset(getAssets(), "Flama-Bold.otf");
		Typeface flamasemi = Typeface.createFromAsset(getAssets(), "FlamaSemicondBold.otf");

		
		TextView tipsabutton = (TextView) findViewById(R.id.tipsabutton);
		TextView listfont = (TextView) findViewById(R.id.listFont);
		TextView mapfont = (TextView) findViewById(R.id.mapFont);
		TextView newsfont = (TextView) findViewById(R.id.newsFont);
		tipsabutton.setTypeface(flama);
		listfont.setTypeface(flamasemi);
		mapfont.setTypeface(flamasemi);
		newsfont.setTypeface(flamasemi);
		
		menuBtn1 = (LinearLayout) findViewById(R.id.menuBtn1);
		menuBtn2 = (LinearLayout) findViewById(R.id.menuBtn2);
		menuBtn3 = (LinearLayout) findViewById(R.id.menuBtn3);
		menuBtn4 = (LinearLayout) findViewById(R.id.menuBtn4);
		menuBtn5 = (LinearLayout) findViewById(R.id.menuBtn5);

		// chrome desktop debugger for android webview devices
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			// Remote WebView debugging is switched on only on KitKat or later and only when the
			// app is built debuggable.
			WebView.setWebContentsDebuggingEnabled(true);
		}

		// Map Settings
		map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map))
				.getMap();
		map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		map.setMyLocationEnabled(true);
		reloadPinsButtons = (LinearLayout) findViewById(R.id.reloadPinsButtons);

		// let's just give them a little focus.
		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(new LatLng(62.00, 15.00)).zoom(5).build();
		// Animates to a fixed start view at zoom 5 before any pins have loaded.
		map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		myContentsView = getLayoutInflater().inflate(
				R.layout.custom_info_contents, null);
		img = (ImageView) myContentsView.findViewById(R.id.img);

		// Because getInfoWindow returns null, the map keeps its default window frame and fills it
		// with the view from getInfoContents.
		map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			@Override
			public View getInfoWindow(Marker arg0) {
				return null;
			}

			@Override
			public View getInfoContents(Marker marker) {

				markerShowingInfoWindow = marker;

				TextView tvTitle = ((TextView) myContentsView
						.findViewById(R.id.title));
				TextView tvSnippet = ((TextView) myContentsView
						.findViewById(R.id.snippet));
				// Marker title holds "title;preamble;id;image"
				String[] splititle = marker.getTitle().split(";");

				// Index 1 must exist. Markers built in JSONParse have semicolons stripped from the
				// title and preamble, so the four joined fields stay in place.
				tvTitle.setText(splititle[0]);
				tvSnippet.setText(splititle[1]);

				// String.split drops trailing empty strings, so an empty image field yields only
				// three parts and no download: "A;B;1.5;" gives ["A","B","1.5"].
				if (splititle.length > 3) {
					theImage = splititle[3].replace("polopoly_fs",
							"image_processor") + "?maxWidth=100";
					loadImg = new LoadImage();
					loadImg.execute(theImage);
				}

				// The map draws this view once as an image, so a bitmap that arrives later shows
				// only after LoadImage calls showInfoWindow again.
				return myContentsView;
			}
		});

		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {

				// Field 2 is the article id, appended to the fixed article base address.
				String[] splititle = marker.getTitle().split(";");
				Intent intent = new Intent(mapAndListView.this,
						ArticleView.class);
				intent.setData(Uri.parse("http://news.example/" + splititle[2]));
				startActivity(intent);
			}
		});

		// Location status

		LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);

		// The dialog appears if either the GPS or the network provider is off; OK opens the system
		// location settings and AVBRYT just closes it.
		if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

			AlertDialog.Builder builder = new AlertDialog.Builder(mapAndListView.this);
			builder.setTitle("Platstjänster är avstängd");
			builder.setMessage("Ställ in att appen får använda platstjänster för bästa upplevelse. vill du aktivera Platstjänster?");
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(
									android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(intent);
						}
					});

			builder.setNegativeButton("AVBRYT",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});

			builder.show();
		}

		// The check shows Play Services' own error dialog when it fails, and onCreate carries on
		// either way.
		if (!isGooglePlayServicesAvailable()) {
			
		}

		createLocationRequest();

		// Connected in onStart and disconnected in onStop; once connected, onConnected starts the
		// location updates.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addApi(LocationServices.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).build();

		// listview stuff

		
		listView = (FrameLayout) findViewById(R.id.listView);
		mapView = (FrameLayout) findViewById(R.id.mapView);
		newsView = (FrameLayout) findViewById(R.id.newsView);
		listButton = (LinearLayout) findViewById(R.id.listBtn);
		mapButton = (LinearLayout) findViewById(R.id.mapBtn);
		newsButton = (LinearLayout) findViewById(R.id.newsBtn);

		// The list tab starts out highlighted as the selected one.
		listButton.setBackgroundColor(0x66000000);
		mapButton.setBackgroundColor(0x33000000);
		newsButton.setBackgroundColor(0x33000000);

		// Action Bar

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(null);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer);
		ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close){
			  @Override
			  public void onDrawerStateChanged(int newState) {
				  
				  // Tracking fires only while the drawer is fully hidden, so opening is logged but
				  // closing is not; dragging and settling get different labels.
				  if(!mDrawerLayout.isDrawerVisible(Gravity.START)){
					  
					  if(newState == DrawerLayout.STATE_DRAGGING){
						  newsWebView.loadUrl("javascript:eventTracking('Öppna meny','Slide')");
					  } else if(newState == DrawerLayout.STATE_SETTLING){
						  newsWebView.loadUrl("javascript:eventTracking('Öppna meny','Hamburgare')");
					  }
				  }
			  }
			};
		
		// Brings the toolbar's drawer icon into line with the drawer's current state before the
		// toggle is registered as listener.
		actionBarDrawerToggle.syncState();
        	mDrawerLayout.setDrawerListener(actionBarDrawerToggle);
        
		mDrawerList = (LinearLayout) findViewById(R.id.drawerList);
		ToTopBtn = (ImageButton) findViewById(R.id.toTop);

		listWebView = (ObservableWebView) findViewById(R.id.webView);

		listWebView.setOnScrollChangedCallback(new ObservableWebView.OnScrollChangedCallback() {
			public void onScroll(int l, int t) {

				// The back-to-top button appears once the list has scrolled more than 4000 px down
				// and hides again above that.
				if (listWebView.getScrollY() > 4000) {
					ToTopBtn.setVisibility(View.VISIBLE);
				} else {
					ToTopBtn.setVisibility(View.INVISIBLE);
				}
			}
		});

		mWebViewClient = new myWebViewClient();
		listWebView.setWebViewClient(mWebViewClient);

		mWebChromeClient = new myWebChromeClient();
		listWebView.setWebChromeClient(mWebChromeClient);

		// JavaScript must be on for the javascript: calls this class makes, and multiple windows
		// must be on for onCreateWindow in the chrome clients to be used.
		listWebView.getSettings().setJavaScriptEnabled(true);
		listWebView.getSettings().setAppCacheEnabled(true);
		listWebView.getSettings().setSupportMultipleWindows(true);

		newsWebView = (WebView) findViewById(R.id.newsWebView);

		newsWebViewClient = new newsWebViewClient();
		newsWebView.setWebViewClient(newsWebViewClient);

		newsWebChromeClient = new newsWebChromeClient();
		newsWebView.setWebChromeClient(newsWebChromeClient);

		newsWebView.getSettings().setJavaScriptEnabled(true);
		newsWebView.getSettings().setAppCacheEnabled(true);
		newsWebView.getSettings().setSupportMultipleWindows(true);

		// Both pages get the default user agent plus an app marker; only the list page also gets
		// the extra "callout" token.
		String ua = listWebView.getSettings().getUserAgentString();
		listWebView.getSettings().setUserAgentString(
				ua + " renrovel_app android callout");
		newsWebView.getSettings().setUserAgentString(ua + " renrovel_app android");

		listWebView.loadUrl(getString(R.string.main_page));
		newsWebView.loadUrl(getString(R.string.news_page));

		
		// First pin fetch; reloadPins repeats it after a failure.
		new JSONParse().execute();

		// Pass the current position to the list page every two seconds
		timer = new Timer();
		// Runs at once and then every 2000 ms on the Timer's thread, so the loadUrl is moved onto
		// the UI thread. onDestroy cancels it.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						String filterList = "javascript:setmypos(" + lat + ", "
								+ lng + ");";
						listWebView.loadUrl(filterList);
					}
				});
			}
		}, 0, 2000);

		mSwipeRefreshList = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_list);
		// A pull reloads the page, and the spinner is stopped by onProgressChanged when progress
		// reaches 100.
		mSwipeRefreshList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				listWebView.reload();
			}

		});

		mSwipeRefreshNews = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_news);
		mSwipeRefreshNews.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				newsWebView.reload();
			}

		});

	}

	@Override
	public void onStart() {
		super.onStart();
		// Connecting leads to onConnected, which requests the location updates.
		mGoogleApiClient.connect();
	}

	@Override
	public void onStop() {
		super.onStop();
		mGoogleApiClient.disconnect();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the timer so it no longer posts setmypos calls once the activity is gone.
		timer.cancel();
	}

	private boolean isGooglePlayServicesAvailable() {
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (status == ConnectionResult.SUCCESS) {
			return true;
		} else {
			// Request code 0 is passed to the Play Services error dialog.
			GooglePlayServicesUtil.getErrorDialog(status, this, 0).show();
			return false;
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		startLocationUpdates();
	}

	protected void startLocationUpdates() {

		LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
	}

	@Override
	public void onConnectionSuspended(int i) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}

	@Override
	public void onLocationChanged(Location location) {
		mCurrentLocation = location;
		updateUI();
	}

	private void updateUI() {

		// A null location keeps the previous strings, so the timer goes on sending the last known
		// position.
		if (mCurrentLocation != null) {
			lat = String.valueOf(mCurrentLocation.getLatitude());
			lng = String.valueOf(mCurrentLocation.getLongitude());
		}
	}

	public void onTryAginClicked(View v) {
		
		// Hides the retry overlay and the WebView; the chrome client shows the WebView again when
		// the reload reaches 100 %.
		RelativeLayout tryAgainBtn = (RelativeLayout) findViewById(R.id.tryAgain);
		tryAgainBtn.setVisibility(View.GONE);
		listWebView.reload();
		listWebView.setVisibility(View.GONE);
	}

	public void onTryAginNewsClicked(View v) {
		
		RelativeLayout tryAgainNewsBtn = (RelativeLayout) findViewById(R.id.tryAgainNews);
		tryAgainNewsBtn.setVisibility(View.GONE);
		newsWebView.reload();
		newsWebView.setVisibility(View.GONE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		listWebView.onPause();
		newsWebView.onPause();

	}

	protected void stopLocationUpdates() {
		LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restarts updates only if already connected; on a fresh start the client is not connected
		// yet, and onConnected starts them instead.
		if (mGoogleApiClient.isConnected()) {
			startLocationUpdates();
		}
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		listWebView.onResume();
		newsWebView.onResume();
		
		ApplicationController myApp = ((ApplicationController)this.getApplication());

		if (myApp.wasInBackground)
		{
		}

		// Called on every resume, before the first-run check.
		myApp.stopActivityTransitionTimer();
		
		// The flag defaults to true, so the first resume ever turns on push notifications, stores
		// false and opens the about page; later resumes skip all of this.
		if(prefs.getBoolean("firstrun", true)){
        UAirship.shared().getPushManager().setUserNotificationsEnabled(true);
	    
	    prefs.edit().putBoolean("firstrun", false).commit();   
	    
	    Intent intent = new Intent(this, imageViewer.class);
		intent.setData(Uri.parse(getString(R.string.about_app)));
		startActivity(intent);
	    
	    
		}

	}
	
	/**
	 * finish() returns first. After 500 ms each WebView is pointed at a blank page, hidden,
	 * emptied of child views and destroyed.
	 */
	public void thisFinish(){
		finish();
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
		    public void run() {
		    	listWebView.loadUrl("about:blank");
				listWebView.setVisibility(View.GONE);
				listWebView.removeAllViews();
				listWebView.destroy();
				
				newsWebView.loadUrl("about:blank");
				newsWebView.setVisibility(View.GONE);
				newsWebView.removeAllViews();
				newsWebView.destroy();
		    }
		}, 500);
	}
	
	// Pull Json Data

	private class JSONParse extends AsyncTask<String, String, JSONObject> {

		/**
		 * These fields are set when the task object is constructed, giving a 12-digit timestamp
		 * precise to the minute.
		 */
		Calendar c = Calendar.getInstance();
		SimpleDateFormat sdfminutes = new SimpleDateFormat("yyyyMMddHHmm");
		String strDateminutes = sdfminutes.format(c.getTime());

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected JSONObject doInBackground(String... args) {

			JSONParser jParser = new JSONParser();

			// Getting JSON from URL, the timestamp keeps caches fresh per minute
			JSONObject json = jParser.getJSONFromUrl(getString(R.string.mapJson)+ "?" + strDateminutes);
                
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject json) {

			// A null result, meaning the fetch or parse failed, shows the reload buttons instead
			// of markers.
			if (json != null) {
				try {

					allmarkers = json.getJSONArray(TAG_ARTICLE);

					for (int i = 0; i < allmarkers.length(); i++) {
						JSONObject c = allmarkers.getJSONObject(i);

						// Only articles with a "long" key become pins; such an article must also
						// have "lat" and the other fields, or getString throws.
						if (c.has("long")) {

							// Storing each json item in variable
							String title = c.getString(TAG_TITLE);
							title = title.replace("&amp;", "&");
							title = title.replace("&#039;", "'");
							// Two HTML entities are decoded, then semicolons are removed, because
							// ";" separates the fields packed into the marker title.
							title = title.replace(";", "");

							String preamble = c.getString(TAG_PREAMBLE);
							preamble = preamble.replace("&amp;", "&");
							preamble = preamble.replace("&#039;", "'");
							preamble = preamble.replace(";", "");

							String id = c.getString(TAG_ID);
							String image = c.getString(TAG_IMAGE);

							String thelat = c.getString(TAG_LAT);
							String thelong = c.getString(TAG_LONG);

							// The title carries title;preamble;id;image, which the info window
							// adapter and the click listener split apart again.
							map.addMarker(new MarkerOptions()
									.position(
											new LatLng(Double.parseDouble(thelat),
													Double.parseDouble(thelong)))
									.title(title + ";" + preamble + ";" + id
											+ ";" + image)
			
									);
							
							builder.include(new LatLng(Double.parseDouble(thelat),Double.parseDouble(thelong)));
						}

					}
					// Rebuilt after every successful parse, so fitAllPins covers every pin added
					// so far.
					bounds = builder.build();

				} catch (JSONException e) {
					// Markers added before the failing item stay on the map, and bounds keeps its
					// previous value.
					e.printStackTrace();
				}
			} else {
				
				reloadPinsButtons.setVisibility(View.VISIBLE);
			}
		}
	}

	private class LoadImage extends AsyncTask<String, String, Bitmap> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(String... args) {
			// Writes the activity-wide bitmap field rather than a local, then returns it.
			bitmap = null;
			try {
				bitmap = BitmapFactory
						.decodeStream((InputStream) new URL(args[0])
								.getContent());

			} catch (Exception e) {
				e.printStackTrace();
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap image) {

			if (image != null) {
				// Sets the image, then re-shows the open window so the map redraws its image of
				// the contents with the bitmap.
				img.setImageBitmap(image);

				// reshow the infowindow (if it was open)
				if (markerShowingInfoWindow != null
						&& markerShowingInfoWindow.isInfoWindowShown()) {
					markerShowingInfoWindow.showInfoWindow();
				}

				// loadImg holds the task started most recently by getInfoContents; once cancelled,
				// that task never reaches onPostExecute.
				loadImg.cancel(true);

				// Put the background image back once the info window has been redrawn
				img.setImageDrawable(getApplicationContext().getResources()
						.getDrawable(R.drawable.mapinfobg));

			} else {
				Toast.makeText(mapAndListView.this, "Kunde inte hämta bild",
						Toast.LENGTH_SHORT).show();

			}
		}
	}

	class newsWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// The last path segment, e.g. ".../abc/1.234" gives "1.234"; segments starting with
			// "1." on the app domain are treated as article ids.
			String ArticleID = url.substring(url.lastIndexOf('/') + 1);

			if (ArticleID.startsWith("1.")
					&& url.contains(getString(R.string.app_domain))) {

				String loadURL = "http://" + getString(R.string.app_domain)
						+ "/" + ArticleID;

				Intent intent = new Intent(mapAndListView.this, ArticleView.class);
				intent.setData(Uri.parse(loadURL));
				startActivity(intent);

			}

			// Always true, so the news WebView never navigates itself; links that are not articles
			// do nothing here.
			return true;

		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Any load error shows the news retry overlay; onTryAginNewsClicked hides it again.
			RelativeLayout tryAgainNewsBtn = (RelativeLayout) findViewById(R.id.tryAgainNews);
			tryAgainNewsBtn.setVisibility(View.VISIBLE);
		}

	}

	class newsWebChromeClient extends WebChromeClient {

		/**
		 * Reset each time a new window is created, so only the first page that window starts is
		 * passed on.
		 */
		Boolean iframeUrlloaded = false;

		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog,
				boolean isUserGesture, Message resultMsg) {
			iframeUrlloaded = false;

			// A throwaway WebView is handed back as the new window. The first URL it begins
			// loading opens in BrowserView, and the throwaway view is then destroyed through a
			// posted Runnable, outside this callback.
			WebView targetWebView = new WebView(view.getContext());
			targetWebView.setWebViewClient(new WebViewClient() {

				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
					super.onPageStarted(view, url, favicon);

					// Open only the first URL loaded in the new window
					if (iframeUrlloaded.equals(false)) {
						iframeUrlloaded = true;
						new Handler().post(new Runnable() { public void run() { view.destroy(); } });

						Intent intent = new Intent(mapAndListView.this,
								BrowserView.class);
						intent.setData(Uri.parse(url));
						startActivity(intent);

					}
				}
			});

			// resultMsg carries a WebViewTransport; sending it gives the new WebView to the
			// requesting page, and returning true reports that a window was created.
			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			transport.setWebView(targetWebView);
			resultMsg.sendToTarget();
			return true;

		}

		@Override
		public void onProgressChanged(WebView view, int progress) {
			// The bar is looked up again on every progress callback; at 100 the page is shown and
			// the pull-to-refresh spinner stops.
			progressBar2 = (ProgressBar) findViewById(R.id.progressBar2);
			if (progress == 100) {
				newsWebView.setVisibility(View.VISIBLE);
				progressBar2.setVisibility(View.GONE);
				mSwipeRefreshNews.setRefreshing(false);
			} else {
				progressBar2.setVisibility(View.VISIBLE);
			}

		}

	}

	class myWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Same article test as the news client; unlike the news client, other list links are
			// routed further below.
			String ArticleID = url.substring(url.lastIndexOf('/') + 1);

			if (ArticleID.startsWith("1.")
					&& url.contains(getString(R.string.app_domain))) {

				String loadURL = "http://" + getString(R.string.app_domain) + "/"
						+ ArticleID;

				Intent intent = new Intent(mapAndListView.this, ArticleView.class);
				intent.setData(Uri.parse(loadURL));
				startActivity(intent);

			}

			else if (url.contains("?panto=")) {
				// Panto on map
				listView.setVisibility(View.GONE);
				mapView.setVisibility(View.VISIBLE);
				listButton.setBackgroundColor(0x33000000);
				mapButton.setBackgroundColor(0x66000000);

				// The prefix is stripped, leaving "lat,long": "...?panto=12.5,34.25" gives
				// splitLat "12.5" and splitLong "34.25".
				String getCoords = url.replace("http:/?panto=", "");
				String[] splitCoords = getCoords.split(",");
				splitLat = splitCoords[0];
				splitLong = splitCoords[1];

				// Jumps without animation to zoom 18 on that point; the news tab's colour is left
				// unchanged.
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
						Double.parseDouble(splitLat), Double.parseDouble(splitLong)), 18));
			}

			// Callout
			else if (url.contains("?callout=")) {

				String decodedString = null;
				try {
					// The callout text arrives percent-encoded, so it is decoded before the prefix
					// is removed and the fields are split.
					decodedString = URLDecoder.decode(url, "UTF-8");
				} catch (UnsupportedEncodingException e) {

					e.printStackTrace();
				}

				String callout = decodedString.replace("http:/?callout=", "");
				// Fields are separated by " ; " with spaces, in the order title, preamble, article
				// link and image; the link is reduced to its last segment to serve as the id.
				String[] calloutFields = callout.split(" ; ");

				String title = calloutFields[0];
				String preamble = calloutFields[1];
				String link = calloutFields[2];
				String linkID = link.substring(link.lastIndexOf('/') + 1);
				String image = calloutFields[3];
				// Removes the callout's own width parameter so the info window adapter can append
				// ?maxWidth=100 without a clash.
				image = image.replace("?maxWidth=640", "");

				// Add temp callout marker at the last panned-to position

				tempmarker = map.addMarker(new MarkerOptions()
						.position(
								new LatLng(Double.parseDouble(splitLat), Double.parseDouble(splitLong)))
						.title(title + ";" + preamble + ";" + linkID + ";"
								+ image));

				// Opening the window at once runs getInfoContents, which starts the image download
				// for field 3.
				tempmarker.showInfoWindow();

			}

			else {
				// Any other link opens in BrowserView rather than inside the list page.
				Intent intent = new Intent(mapAndListView.this, BrowserView.class);
				intent.setData(Uri.parse(url));
				startActivity(intent);
			}
			// Always true, so the list WebView never follows a clicked link itself.
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Any load error shows the list retry overlay, which onTryAginClicked handles.
			RelativeLayout tryAgainBtn = (RelativeLayout) findViewById(R.id.tryAgain);
			tryAgainBtn.setVisibility(View.VISIBLE);
		}
	}

	class myWebChromeClient extends WebChromeClient {

		Boolean iframeUrlloaded = false;

		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog,
				boolean isUserGesture, Message resultMsg) {
			iframeUrlloaded = false;

			// Same throwaway-window approach as in newsWebChromeClient: the first URL the new
			// window starts goes to BrowserView.
			WebView targetWebView = new WebView(view.getContext());
			targetWebView.setWebViewClient(new WebViewClient() {

				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
					super.onPageStarted(view, url, favicon);

					// Open only the first URL loaded in the new window
					if (iframeUrlloaded.equals(false)) {
						iframeUrlloaded = true;
						new Handler().post(new Runnable() { public void run() { view.destroy(); } });

						Intent intent = new Intent(mapAndListView.this,
								BrowserView.class);
						intent.setData(Uri.parse(url));
						startActivity(intent);

					}
				}
			});

			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			transport.setWebView(targetWebView);
			resultMsg.sendToTarget();
			return true;

		}

		@Override
		public void onProgressChanged(WebView view, int progress) {
			// At 100 % the list page is shown, the bar hidden and the list's pull-to-refresh
			// spinner stopped; any other value shows the bar.
			progressBar = (ProgressBar) findViewById(R.id.progressBar1);
			if (progress == 100) {
				listWebView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				mSwipeRefreshList.setRefreshing(false);
			} else {
				progressBar.setVisibility(View.VISIBLE);
			}

		}

	}

}
