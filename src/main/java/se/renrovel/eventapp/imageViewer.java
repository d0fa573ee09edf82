/*
 * Full-screen WebView screen that chooses its content from the intent's data URL. Image-processor
 * URLs get a generated page centring the image. Article JSON URLs get a page that starts an
 * image-album script. Full-discussion URLs get a generated comment form, and any other URL is
 * loaded directly. myWebViewClient keeps links containing "http" in the WebView and hands rtsp,
 * mailto, tel and geo links to other apps. myWebChromeClient swaps the WebView for a full-screen
 * custom view and drives the progress bar. mCustomView is non-null exactly while such a view is
 * shown, and back, stop and repeated show requests all check it. thisFinish closes the screen and
 * destroys the WebView half a second later.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import org.json.JSONObject;

public class imageViewer extends Activity{

	/**
	 * Set by onShowCustomView and cleared by onHideCustomView; inCustomView reports whether it is
	 * non-null.
	 */
	private View mCustomView;
	private FrameLayout customViewContainer;
	private myWebChromeClient mWebChromeClient;
	private myWebViewClient mWebViewClient;
	/**
	 * Kept so that onHideCustomView can tell the WebView its custom view has been removed.
	 */
	private android.webkit.WebChromeClient.CustomViewCallback customViewCallback;
	private WebView webView;
	private LinearLayout mWebContainer;
	private ProgressBar progressBar;


	@Override
	public void onBackPressed() {
		// The first back press only leaves full-screen mode; a later one leaves the screen.
		if (inCustomView()) {
			hideCustomView();
		} else {
			// super.onBackPressed already finishes the activity; thisFinish adds the exit
			// animation and the delayed WebView teardown.
			super.onBackPressed();
			thisFinish();
		}
	}

	/**
	 * Reacts only to the view whose id is closebtn; clicks from other views are ignored.
	 */
	public void onCloseClicked(View v) {
		if(v.getId() == R.id.closebtn) {
			thisFinish();
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Setting the status bar colour needs FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and
		// FLAG_TRANSLUCENT_STATUS cleared; this is only done on Lollipop and later.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			final Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(Color.BLACK);
		}

		overridePendingTransition(R.anim.slide_up_up, R.anim.slide_up);
		setContentView(R.layout.imageviewer);

		customViewContainer = (FrameLayout) findViewById(R.id.customViewContainer);
		webView = (WebView) findViewById(R.id.webView);
		mWebContainer = (LinearLayout) findViewById(R.id.web_container);

		mWebViewClient = new myWebViewClient();
		webView.setWebViewClient(mWebViewClient);

		mWebChromeClient = new myWebChromeClient();
		webView.setWebChromeClient(mWebChromeClient);

		// JavaScript is required by the album and comment pages built below.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);

		// Adds an app marker and the app_alias string to the default user agent, so pages can
		// recognise requests from the app.
		String ua = webView.getSettings().getUserAgentString();
		webView.getSettings().setUserAgentString(ua + " renrovel_app android " + getString(R.string.app_alias));

		// The branches below test this string with contains in order, and the first match wins.
		String url = this.getIntent().getDataString();

		// The URL is HTML-encoded both in the title and in the img src, so quotes in it cannot
		// close the attribute. The media query switches to fit-by-height when the viewport is at
		// least 415px wide.
		if(url.contains("/image_processor/")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			webView.setBackgroundColor(Color.TRANSPARENT);
			String baseUrl = "http://news.example";
			String theHTML = "<!doctype html>" +
				"<html style='background-color: #000000;' lang='sv'>" +
					"<head>" +
						"<meta charset='UTF-8'>" +
						"<meta name='viewport' content='width=device-width, initial-scale=1.0, user-scalable=yes' />" +
						"<title>" + TextUtils.htmlEncode(url) + "</title>" +
						"<style>" +
							".img_container{" +
							"width: 100%;" +
							"height: 100%;" +
							"display: -webkit-box;" +
							"-webkit-box-orient: horizontal;" +
							"-webkit-box-pack: center;" +
							"-webkit-box-align: center;" +
							"display: box;" +
							"box-orient: horizontal;" +
							"box-pack: center;" +
							"box-align: center;" +
							"} " +
							".img_container img{" +
							"width: 100%; " +
							"height: auto;" +
							"}" +
							"@media all and (min-width: 415px){" +
							".img_container{" +
							"width:100%;" +
							"}" +
							".img_container img{" +
							"height: 100%; " +
							"width: auto; " +
							"display: block; " +
							"margin: 0 auto;" +
							"}" +
							"}" +
						"</style>" +
					"</head>" +
					"<body style='background-color: #000000; margin: 0; height: 100%; position: absolute; width: 100%;'>" +
						"<div class='img_container'>" +
							"<img src='" + TextUtils.htmlEncode(url) + "'/>" +
						"</div>" +
					"</body>" +
				"</html>";
			// The page is loaded from a string with a base URL, so relative references get that
			// origin; passing null for encoding and history URL leaves both to the WebView.
			webView.loadDataWithBaseURL(baseUrl, theHTML, "text/html", null, null);
		} else if(url.contains("?viewMode=article&m=json")) {
			// Orientation is unlocked and the background made transparent, the same as in the
			// image branch.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			webView.setBackgroundColor(Color.TRANSPARENT);
			String baseUrl = "http://" + getString(R.string.app_domain);
			// JSONObject.quote turns the URL into an escaped JavaScript string literal before it
			// is passed to ImageAlbum.init.
			String theHTML = "<!doctype html>" +
				"<html style='background-color: #000000;' lang='sv'>" +
					"<head>" +
						"<meta charset='UTF-8'>" +
						"<meta name='viewport' content='width=device-width, initial-scale=1.0, user-scalable=yes' />" +
						"<script src='https://news.example/misc/app/inspark/js/jquery-2.1.1.min.js'></script>" +
						"<script src='https://news.example/misc/app/inspark/js/imagealbum_android.js?4'></script>" +
						"<link href='https://news.example/misc/app/inspark/css/imagealbum_android.css?4' type='text/css' rel='stylesheet'>" +
					"</head>" +
					"<body style='background-color: #000000;'>" +
						"<div class='imageAlbum'>" +
							"<div class='flexslider'>" +
								"<ul class='slides'></ul>" +
							"</div>" +
						"</div>" +
						"<script>" +
							"ImageAlbum.init(" + JSONObject.quote(url) + ");" +
						"</script>" +
					"</body>" +
				"</html>";
			webView.loadDataWithBaseURL(baseUrl, theHTML, "text/html", null, null);
		} else if(url.contains("articleRenderMode=article_full_discussion")) {
			// Takes the nine characters after the last slash. For example, ".../123456789?x" gives
			// "/123456789?x", and substring(1, 10) gives "123456789". At least nine characters
			// must follow that slash.
			String subartickleID = url.substring(url.lastIndexOf("/")).substring(1, 10);
			String quotedText = "";
			String displayQuote = "none";

			if(url.contains("&quotedText=")) {
				// Decodes the whole URL, then keeps everything after the last "&quotedText=",
				// which is 12 characters long. For example, "...&quotedText=Hej%20du" gives "Hej
				// du". displayQuote then shows the read-only quote box.
				quotedText = Uri.decode(url).substring(Uri.decode(url).lastIndexOf("&quotedText=") + 12);
				displayQuote = "block";
			}

			// Comments are sent over https to app_domain, while the page's own base URL is the
			// app_alias string.
			String postCommentTo = "https://" + getString(R.string.app_domain);
			String baseUrl = getString(R.string.app_alias);
			// postComment marks empty required fields red, requires an '@' in the email and
			// requires the terms box to be checked. On success it navigates to a GET URL under
			// /mobil/app/comment/<id> with every field percent-encoded. It always returns false,
			// so the form never submits itself.
			String theHTML = "<!doctype html>" +
				"<html lang='sv'>" +
					"<head>" +
						"<style>" +
							"@font-face " +
							"{font-family:'flama_semicondensedbold';" +
							"src: url('file:///android_asset/FlamaSemicondBold.otf');" +
							"}" +
						"</style>" +
						"<meta charset='UTF-8'>" +
						"<meta name='viewport' content='width=device-width, initial-scale=1.0, user-scalable=no' />" +
						"<title>Article</title>" +
						"<script type='text/javascript' src='https://news.example/misc/app/inspark/js/jquery-2.1.1.min.js'></script>" +
						"<script>function postComment(){var e=false;jQuery('.required').each(function(){if(jQuery(this).val()==''){jQuery(this).css('border-color','red');e=true}else if(jQuery(this).is('#authorEMail')){if(jQuery(this).val().indexOf('@')==-1){jQuery(this).css('border-color','red');e=true}else{jQuery(this).css('border-color','#c2c2c2')}}else if(jQuery(this).val()=='yes'){if(!jQuery(this).is(':checked')){jQuery('#acceptTermsLabel').css('color','red');e=true}else{jQuery('#acceptTermsLabel').css('color','#000000')}}else{jQuery(this).css('border-color','#c2c2c2')}});if(e){alert('Vi behöver alla fält ifyllda. Glöm inte att acceptera villkoren.');return false}else{var t=encodeURIComponent(jQuery('#bodyQuote').val());var n=encodeURIComponent(jQuery('#body').val());var r=encodeURIComponent(jQuery('#authorAlias').val());var i=encodeURIComponent(jQuery('#authorRealName').val());var s=encodeURIComponent(jQuery('#authorEMail').val());var o=" + JSONObject.quote(postCommentTo + "/mobil/app/comment/" + subartickleID + "?articleRenderMode=article_full_discussion&quote=") + "+t+'&name='+i+'&text='+n+'&email='+s+'&alias='+r;window.location.href=o;return false}}</script>" +
						"<style>body{font-size:15px;font-family:arial}#commentForm{margin-top:50px}input,label,textarea{display:block;width:100%;box-sizing:border-box;-webkit-box-sizing:border-box;}label{font-size:13.5px;text-transform:uppercase;margin-top:15px;font-family:flama_semicondensedbold;font-weight:normal;margin-bottom:5px}label:after{content:\"*\";display:inline-block;margin-left:2px;color:#c21a24}label>span{color:#aaa;font-style:italic;font-size: 10px;}#bodyQuoteLabel:after{content:\"\"}input,textarea{border:1px solid #c2c2c2;padding:10px;font-size:14px}#acceptTerms{float:left;width:auto;transform:scale(2.5);transform-origin:2px -2px;-webkit-transform:scale(2.5);-webkit-transform-origin:2px -2px; margin:10px 3px;}#acceptTermsLabel{margin:22px 40px;width:auto}#readterms{color:#00497f;}#readtermsBox{font-size:12px;margin-bottom:10px;background-color:#f0f0f0;padding:10px;display:none;border-radius:5px;-webkit-border-radius:5px;border:solid 1px #c2c2c2;}.standardButton.btnDefault{color:#fff;background-color:" + getString(R.string.theme_accent) + ";padding:15px 20px;border-radius:10px;border:1px solid " + getString(R.string.theme_accent) + ";text-transform:uppercase;font-size:14px;text-align:center;outline:0;font-family:flama_semicondensedbold;font-weight:normal}</style>" +
					"</head>" +
					"<body>" +
						"<form id='commentForm' onSubmit='return postComment()'>" +
							"<label id='bodyQuoteLabel' for='bodyQuote' class='none' style='display: " + displayQuote + ";'>Kommentar som citeras</label>" +
							"<textarea class='inputfield' cols='30' rows='5' id='bodyQuote' name='bodyQuote' readonly='readonly' style='display: " + displayQuote + ";'>" + TextUtils.htmlEncode(quotedText) + "</textarea>" +
							"<label id='bodyLabel' for='body' class='label requiredfield maxcharsfield'>Din kommentar</label>" +
							"<textarea title='Skriv din kommentar här' class='inputfield enhancedHelp required' cols='30' rows='5' id='body' name='body'></textarea>" +
							"<label id='authorAliasLabel' for='authorAlias' class='label  requiredfield'>Din signatur</label>" +
							"<input class='required' type='text' value='' size='30' id='authorAlias' name='authorAlias'>" +
							"<label id='authorRealNameLabel' for='authorRealName' class='label  requiredfield'>Ditt namn <span>(publiceras inte)</span></label>" +
							"<input class='required' type='text' value='' size='30' id='authorRealName' name='authorRealName'>" +
							"<label id='authorEMailLabel' for='authorEMail' class='label  requiredfield'>Din e-postadress <span>(publiceras inte)</span></label>" +
							"<input class='required' type='text' value='' size='30' id='authorEMail' name='authorEMail'>" +
							"<input class='required' type='checkbox' value='yes' name='acceptTerms' id='acceptTerms'>" +
							"<label for='acceptTerms' id='acceptTermsLabel' class='label requiredfield'>Ja, jag accepterar villkoren. <span id='readterms'>Läs vilkoren</span></label>" +
							"<div id='readtermsBox'>Kommentarfunktionen på news.example är till för att ge läsare möjlighet att snabbt kommentera och reagera på nyheter. Men innehållet prövas i enlighet med samma etiska regler som övrigt innehåll i Exempeltidningen och på news.example. Exempeltidningens ansvariga utgivare är ansvarig för allt som publiceras på news.example. Varje inlägg bedöms separat men här följer exempel på sådant som leder till att ett inlägg inte publiceras:Kränkande inlägg eller personliga angrepp,vi tar särskild hänsyn om det handlar om människor utan medievana. Pornografiska,rasistiska eller sexistiska inlägg. Hot eller trakasserier. Ryktesspridning eller rena lögner. Uppgifter om etnisk grupp,sexuell läggning eller religion om det saknar betydelse. Kommersiella budskap. Alltför grovt språk,nonsensinlägg eller inlägg som avviker från ämnet. Uppmaningar till brott. Hets mot folkgrupp eller förtal. Obehörig publicering av upphovsrättsskyddat material. Externa webbadresser. Och du,skriv inte hela meningar med stora bokstäver. Sådana inlägg tas bort för att de är svårlästa. Ditt inlägg kan komma att publiceras i papperstidningen.</div>" +
							"<input type='submit' class='standardButton btnDefault' value='Skicka'>" +
						"</form>" +
						"<script>jQuery('#readterms').click(function(){'block'===jQuery('#readtermsBox').css('display')?jQuery('#readtermsBox').css('display','none'):jQuery('#readtermsBox').css('display','block')});</script>" +
					"</body>" +
				"</html>";
			// The quoted text is HTML-encoded inside the textarea so it cannot break the markup.
			webView.loadDataWithBaseURL(baseUrl, theHTML, "text/html", null, null);
		} else {
			// Any URL that matches none of the markers is loaded as a normal page.
			webView.loadUrl(getIntent().getDataString());
		}
	}

	class myWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView load the URL itself. This happens for every URL
			// containing "http" anywhere, not just at its start.
			boolean handled = false;

			if(!url.contains("http")) {
				// rtsp is matched with contains, and its branch does not return; it falls through
				// to handled = true.
				if(url.contains("rtsp")) {

					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), "Det finns ingen app som kan öppna länken.", Toast.LENGTH_LONG).show();
					}

				} else if(url.startsWith("mailto:")) {
					MailTo mail = MailTo.parse(url);
					// The address is trimmed and sent with the subject and body as a plain-text
					// ACTION_SEND intent.
					String address = mail.getTo().trim();

					Intent i = new Intent(android.content.Intent.ACTION_SEND);
					i.setType("text/plain").putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{address})
						.putExtra(Intent.EXTRA_SUBJECT, mail.getSubject()).putExtra(Intent.EXTRA_TEXT, mail.getBody());
					startActivity(i);
					return true;
				} else if(url.startsWith("tel:"))
				{
					final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), "Det finns ingen app som kan öppna länken.", Toast.LENGTH_LONG).show();
					}
					return true;

				} else if(url.startsWith("geo:")) {
					Intent searchAddress = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try {
						startActivity(searchAddress);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), "Det finns ingen app som kan öppna länken.", Toast.LENGTH_LONG).show();
					}
					return true;
				}

				// Any other scheme without "http" is consumed: returning true stops the WebView
				// from loading it.
				handled = true;
			}

			return handled;
		}

	}

	class myWebChromeClient extends WebChromeClient {
		final Activity MyActivity = imageViewer.this;

		/**
		 * Inflated on first request and reused afterwards.
		 */
		private View mVideoProgressView;

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// Only one custom view can be shown at a time; a second request is dismissed through
			// its own callback.
			if(mCustomView != null) { //if a view already exists then immediately terminate the new one
				callback.onCustomViewHidden();
			} else {
				mCustomView = view;
				// While the custom view is shown, rotation is allowed and the window is full
				// screen; onHideCustomView locks portrait again.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				webView.setVisibility(View.GONE);
				customViewContainer.setVisibility(View.VISIBLE);
				customViewContainer.addView(view);
				customViewCallback = callback;
			}
		}

		@SuppressLint("InflateParams")
		@Override
		public View getVideoLoadingProgressView() {
			if(mVideoProgressView == null) {
				LayoutInflater inflater = LayoutInflater.from(imageViewer.this);
				mVideoProgressView = inflater.inflate(R.layout.video_progress, null);
			}

			return mVideoProgressView;
		}

		@Override
		public void onHideCustomView() {
			super.onHideCustomView();
			// This guard makes repeated hides from back, onStop or the WebView do nothing once the
			// view is gone.
			if(mCustomView == null)
				return;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			webView.setVisibility(View.VISIBLE);
			customViewContainer.setVisibility(View.GONE);

			mCustomView.setVisibility(View.GONE);
			customViewContainer.removeView(mCustomView);
			// Tells the WebView the custom view is gone, using the callback saved in
			// onShowCustomView.
			customViewCallback.onCustomViewHidden();

			// Cleared last, so inCustomView stays true until the teardown is complete.
			mCustomView = null;
		}

		public void onProgressChanged(WebView view, int progress) {
			// Window progress runs from 0 to 10000, so WebView progress is scaled by 100; for
			// example, 50 becomes 5000.
			MyActivity.setProgress(progress * 100);
			// The bar is looked up on every callback and hidden only when loading reaches 100.
			progressBar = (ProgressBar) findViewById(R.id.progressBar1);

			if(progress == 100)
				progressBar.setVisibility(View.GONE);
			else
				progressBar.setVisibility(View.VISIBLE);
		}

	}

	public boolean inCustomView() {
		return (mCustomView != null);
	}

	public void hideCustomView() {
		// Delegates to the chrome client so the custom-view state is reset in one place.
		mWebChromeClient.onHideCustomView();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The WebView is paused and resumed together with the activity.
		webView.onPause();
		((ApplicationController) this.getApplication()).startActivityTransitionTimer();
	}

	@Override
	protected void onResume() {
		super.onResume();
		webView.onResume();
		ApplicationController myApp = (ApplicationController) this.getApplication();
		if(myApp.wasInBackground)
		{
		}
		myApp.stopActivityTransitionTimer();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen during full-screen playback removes the custom view so it is not left
		// attached.
		if(inCustomView()) {
			hideCustomView();
		}
	}

	public void thisFinish() {

        finish();
		// The exit animation is set right after finish so it replaces the default transition.
		overridePendingTransition(R.anim.slide_up, R.anim.slide_down);

		final Handler handler = new Handler();
		// The teardown is posted 500 ms later on the main thread, after the exit animation has
		// started. It first loads about:blank and detaches views, and only then destroys the
		// WebView.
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
}
