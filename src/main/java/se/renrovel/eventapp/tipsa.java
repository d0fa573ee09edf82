/*
 * Lets the user compose a news tip, attach a picked or captured image or video, optionally mark a
 * place on a map, and hand everything to an SMS/MMS or email app through intents. Shared fields
 * carry state between the handlers: uri holds the attachment, and myCurrentPosition holds the
 * place text appended to the message. The place flow has a set order. onChoosePosition enlarges
 * the map and starts a 500 ms polling chain that writes the camera centre into myCurrentPosition.
 * onSavePosition shrinks the map again but leaves polling running. Cancel, remove, back and
 * onDestroy set stopTimeout, which ends the chain and clears the text on its last tick.
 */
package se.renrovel.eventapp;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

@SuppressWarnings("deprecation")
public class tipsa extends ActionBarActivity  {
	
	/**
	 * When true, the next polling tick stops rescheduling itself and clears myCurrentPosition, so
	 * the place text disappears within about 500 ms, not at once.
	 */
	Boolean stopTimeout = false;
	/**
	 * Set by the first polling tick; after that the my-location listener no longer recentres the
	 * camera, so a chosen spot is not overwritten.
	 */
	Boolean locationChosen = false;
	/**
	 * True only between reSize("up") and reSize("down"); onBackPressed reads it to decide between
	 * collapsing the map and leaving the screen.
	 */
	Boolean mapFullScreen = false;
	String myLat;
	String myLong;
	/**
	 * Empty until polling runs, so a message sent without a chosen place ends in a trailing space
	 * only.
	 */
	String myCurrentPosition = "";
	GoogleMap map;
	static RelativeLayout choosePosition;
	LinearLayout textTargetUri;
	/**
	 * Map container height saved by the last expansion and restored on collapse; it stays 0 until
	 * the first reSize("up").
	 */
	int StartHeight = 0;
	Toolbar toolbar;
	EditText editText;
	
	
	String image;
	/**
	 * Current attachment, or null for none; its presence switches the SMS intent from ACTION_VIEW
	 * to ACTION_SEND.
	 */
	Uri uri;
    String mytext;


	/**
	 * With the map enlarged, back repeats the onCanselPosition steps instead of leaving, so the
	 * place is dropped and polling ends; otherwise it sets stopTimeout before the activity goes so
	 * no tick keeps running.
	 */
	@Override
	public void onBackPressed() {
		if(mapFullScreen==true){
			reSize("down");

	    	mapAndListView.listWebView.loadUrl("javascript:eventTracking('Tipsa','Click','removePlace')");
	    	stopTimeout = true;
			Button removePosition = (Button) findViewById(R.id.canselPositionBtn);
			removePosition.setVisibility(View.GONE);
			myCurrentPosition = "";
			choosePosition = (RelativeLayout)findViewById(R.id.choosePosition);
			choosePosition.setVisibility(View.VISIBLE);
			RelativeLayout markerWrapper = (RelativeLayout)findViewById(R.id.markerWrapper);
			markerWrapper.setVisibility(View.GONE);
			map.getUiSettings().setAllGesturesEnabled(false);

		} 
		else{
			finish();
			stopTimeout = true;
			uri = null;
			editText = null;
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out_left);
			}
	}
	@Override
	 public boolean onCreateOptionsMenu(Menu menu) {
	 getMenuInflater().inflate(R.menu.settingsmenu, menu);
	 return true;
	 
	 }
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
		 
		 // Both handled items still return false, as does any other item.
		 switch (item.getItemId()) {
			 case android.R.id.home:
				 finish();
				 stopTimeout = true;
				 uri = null;
				 editText = null;
				 overridePendingTransition(R.anim.slide_in, R.anim.slide_out_left);
				 break;
			 case R.id.infoBtn:
		    		mapAndListView.listWebView.loadUrl("javascript:eventTracking('Tipsa','Click','infoButton')");
		    		new AlertDialog.Builder(this)
					.setTitle("Skicka ditt nyhetstips!")
					.setMessage(getString(R.string.infoText))
					.setPositiveButton(
							"St\u00e4ng",
							new DialogInterface.OnClickListener() {
								// Empty listener, so the close button only dismisses the dialog.
								public void onClick(DialogInterface dialog,
										int which) {
								}
							})
					.setNegativeButton(
							"Ring oss",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// ACTION_CALL dials the configured number directly, without
									// showing a dialler first.
									Intent callIntent = new Intent(
											Intent.ACTION_CALL);
									callIntent.setData(Uri.parse("tel:"
											+ getString(R.string.phoneNumber)));
									startActivity(callIntent);
								}
							}).show();		 
					 break;
		 }
		 return false;
	 }
	/**
	 * The image, camera and video handlers share one pattern: report the click, save the typed
	 * text, hide the keyboard, then start the picker with request code 0 so onActivityResult
	 * handles all of them alike.
	 */
	public void onIMAGEClicked(View v){
		mapAndListView.listWebView.loadUrl("javascript:eventTracking('Tipsa','Click','chooseImage')");
		editText = (EditText)findViewById(R.id.EditText);
		mytext = editText.getText().toString();
		hideKeyboard(v);
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK );
		// Two MIME types in one string let the picker offer both images and videos.
		photoPickerIntent.setType("image/*,video/*");
		startActivityForResult( photoPickerIntent, 0 );  
		}
	
	public void onCAMERAClicked(View v){
		mapAndListView.listWebView.loadUrl("javascript:eventTracking('Tipsa','Click','takeImage')");
		editText = (EditText)findViewById(R.id.EditText);
		mytext = editText.getText().toString();
		hideKeyboard(v);
		Intent intent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(intent, 0);
		
	}

	
	public void onVIDEOClicked(View v){
		mapAndListView.listWebView.loadUrl("javascript:eventTracking('Tipsa','Click','filmVideo')");
		editText = (EditText)findViewById(R.id.EditText);
		mytext = editText.getText().toString();
		hideKeyboard(v);
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE); 
		// Per MediaStore, the limits below are 20 seconds of duration and the given number of
		// bytes, and quality 0 asks the camera for low quality.
		intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 20); 
		intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 13179648L); 
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0); 

		startActivityForResult(intent, 0);
	}
	/**
	 * requestCode is not checked, since every picker here uses 0. A cancelled or empty result
	 * leaves any earlier attachment in place.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		

		textTargetUri = (LinearLayout)findViewById(R.id.targeturi);
		// Some camera apps return no data URI
		if (resultCode == RESULT_OK && data != null && data.getData() != null) {  
			Uri targetUri = data.getData();

			// The URI goes through a string and back, so uri ends up equal to targetUri, and the
			// attachment row is made visible to show it.
			image = targetUri.toString(); 
			textTargetUri.setVisibility(View.VISIBLE);
			uri = Uri.parse(image);

		}

	}
	/**
	 * Uses the textTargetUri found in onActivityResult, so it assumes a result has arrived before
	 * the row's remove button can be tapped.
	 */
	public void onRemoveImgClicked(View v){
		uri = null;
		textTargetUri.setVisibility(View.GONE);
	}
	
	public void onSMSClicked(View v){
		mapAndListView.listWebView.loadUrl("javascript:eventTracking('Tipsa','Click','SMS')");
		editText = (EditText)findViewById(R.id.EditText);  
		// An empty prefix resource sends the text alone. For example, prefix "TIPS" and text
		// "fire" give "TIPS fire".
		if(getString(R.string.tipsaPrefix).isEmpty()){
			mytext = editText.getText().toString();
		}
		else{
			mytext = getString(R.string.tipsaPrefix) + " " + editText.getText().toString();
		}
		hideKeyboard(v);
		String action;
		if(uri != null){action = Intent.ACTION_SEND; }else{action = Intent.ACTION_VIEW;}
		Intent intent = new Intent(action);

		intent.putExtra("address", getString(R.string.tipsaPhone));
		// The text goes both to EXTRA_TEXT and to "sms_body", so apps reading either key see the
		// message followed by the place text.
		intent.putExtra(Intent.EXTRA_TEXT, mytext + " " + myCurrentPosition);
		intent.putExtra("sms_body",mytext + " " + myCurrentPosition );
		  // This generic type stays only for a text-only SMS; an attachment replaces it below.
		  intent.setType("vnd.android-dir/mms-sms");
			if(uri != null){
				if(uri.toString().contains("/video")){
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				intent.setType("video/mp4");
			} else {
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				intent.setType("image/png");
			}
			}

		startActivity(intent);
	}
	
	public void onMailClicked(View v){
		mapAndListView.listWebView.loadUrl("javascript:eventTracking('Tipsa','Click','Mail')");
		editText = (EditText)findViewById(R.id.EditText);
		mytext = editText.getText().toString();
		hideKeyboard(v);
		// Unlike SMS, mail adds no prefix; it puts the place text in the body and a fixed subject.
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { getString(R.string.tipsaEmail)});
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mytext + " " + myCurrentPosition);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Tipsa");
		emailIntent.setType("application/image");
		if(uri != null){emailIntent.putExtra(Intent.EXTRA_STREAM, uri);}  
        startActivity(emailIntent);
	 }


	public void hideKeyboard(View view) {
		InputMethodManager inputMethodManager =(InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}

	
	/**
	 * Sets up fonts and the call link, points the map at a fixed overview, tracks the device
	 * location, and locks map gestures until a place is being chosen.
	 */
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in);

		setContentView(R.layout.tipsa);
		
		Typeface flama = Typeface.createFromAsset(getAssets(),"FlamaSemicondBold.otf");
		Typeface flamaBook = Typeface.createFromAsset(getAssets(),"Flama-BookItalic.otf");

		
		TextView sms_font = (TextView)findViewById(R.id.sms_font);
		TextView mail_font = (TextView)findViewById(R.id.mail_font); 
		Button choosepos_font = (Button)findViewById(R.id.choosePositionBtn);
		Button camerabutton_font = (Button)findViewById(R.id.camerabtn);
		Button videobtn_font = (Button)findViewById(R.id.videobtn);
		Button imagebtn_font = (Button)findViewById(R.id.imagebtn);
		TextView removePos_font = (TextView)findViewById(R.id.removePos_font);
		Button removepos_font = (Button)findViewById(R.id.canselPositionBtn);
		TextView removeChosenPosition = (TextView)findViewById(R.id.removeChosenPosition_font);
		Button savePositionBtn = (Button)findViewById(R.id.savePositionBtn);
		TextView textLable = (TextView)findViewById(R.id.textLable);
		
			
    	sms_font.setTypeface(flama);
    	mail_font.setTypeface(flama);
    	choosepos_font.setTypeface(flama);
    	camerabutton_font.setTypeface(flama);
    	videobtn_font.setTypeface(flama);
    	imagebtn_font.setTypeface(flama);
    	removePos_font.setTypeface(flama);
    	removepos_font.setTypeface(flama);
    	removeChosenPosition.setTypeface(flama);
    	savePositionBtn.setTypeface(flama);
      	textLable.setTypeface(flama);
    	
    	
    	
    	TextView fylliText_font = (TextView)findViewById(R.id.fylliText);
    	TextView mapinfoText_font = (TextView)findViewById(R.id.mapinfoText);

    	fylliText_font.setTypeface(flamaBook);
    	mapinfoText_font.setTypeface(flamaBook);
    	
    	// LinkMovementMethod is needed for the tel: anchor in this HTML to react to taps.
    	fylliText_font.setText(Html.fromHtml("<b>Fyll i formul\u00E4ret nedan" + " eller" + " <a href='tel:" + getString (R.string.phoneNumber) + "'>ring</a> " +"f\u00f6r att tipsa.</b>"));
    	fylliText_font.setMovementMethod(LinkMovementMethod.getInstance());
    	
    	map = ((MapFragment) this.getFragmentManager().findFragmentById(R.id.map)).getMap();
 		map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
 		map.setMyLocationEnabled(true);
 		map.getUiSettings().setZoomControlsEnabled(false);
 		map.getUiSettings().setMyLocationButtonEnabled(false);
 		// Start view at latitude 62, longitude 15, zoom 5; the first location fix below moves to
 		// zoom 15 on the device unless a place is already chosen.
 		CameraPosition cameraPosition = new CameraPosition.Builder()
 	    .target(new LatLng(62.0f, 15.0f))      // Sets the center of the map
 	    .zoom(5)                   // Sets the zoom
 	    .build();                   // Creates a CameraPosition from the builder
 		
 		map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

 		
 		
 		map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

 			public void onMyLocationChange(Location location) {
 				// myLat and myLong hold the device position until polling starts, which then
 				// overwrites them with the map centre.
 				myLat = String.valueOf(location.getLatitude());
 				myLong = String.valueOf(location.getLongitude());
 				if(locationChosen==false){
 					CameraPosition myPosition = new CameraPosition.Builder()
 					.target(new LatLng(location.getLatitude(), location.getLongitude()))      // Sets the center of the map
 					.zoom(15)                   // Sets the zoom
 					.build();                   // Creates a CameraPosition from the builder

 					map.animateCamera(CameraUpdateFactory.newCameraPosition(myPosition));	
 				}    
 			}
 		});
 		// Gestures stay off so the user can only move the map after onChoosePosition turns them
 		// on.
 		map.getUiSettings().setAllGesturesEnabled(false);
 		
 		
		
		 toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(null);
		
		
		editText = (EditText) findViewById(R.id.EditText);
		// Losing focus both hides the keyboard and saves the text into mytext.
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    public void onFocusChange(View v, boolean hasFocus) {
		        if(!hasFocus){
		        	hideKeyboard(v);
		        	mytext = editText.getText().toString();
		        }
		        
		    }
		});

	}

	public void myTimeout(){
		// Polls the map centre every 500 ms until stopTimeout is set
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() { 
			public void run() { 
				// Reads the centre before checking the flag, so one extra tick still runs after
				// stopTimeout is set, and that tick is what clears myCurrentPosition.
				LatLng latLng = map.getCameraPosition().target;
				myLat = String.valueOf(latLng.latitude);
				myLong = String.valueOf(latLng.longitude);
				if(stopTimeout == false){
					myTimeout();
					// The next tick is posted before the text is built, so the chain keeps going
					// for as long as stopTimeout stays false. Each tick rebuilds the link from the
					// current centre, for example q=59.3,18.0.
					myCurrentPosition = "Vald plats: http://maps.google.com/?q="+myLat+","+myLong;
					locationChosen = true;
				}
				else{
					myCurrentPosition = "";
				}
			}
		}, 500); 
	}
	/**
	 * Clears stopTimeout before calling myTimeout so the new chain is not stopped on its first
	 * tick, then shows the centre marker and unlocks gestures.
	 */
	public void onChoosePosition(View v){
		if(v.getId()==R.id.choosePositionBtn){
			reSize("up");
			mapAndListView.listWebView.loadUrl("javascript:eventTracking('Tipsa','Click','choosePlace')");
			stopTimeout = false;
			myTimeout();
			choosePosition = (RelativeLayout)findViewById(R.id.choosePosition);
			choosePosition.setVisibility(View.GONE);
			Button removePosition = (Button) findViewById(R.id.canselPositionBtn);
			removePosition.setVisibility(View.VISIBLE);
			RelativeLayout markerWrapper = (RelativeLayout)findViewById(R.id.markerWrapper);
			markerWrapper.setVisibility(View.VISIBLE);
			map.getUiSettings().setAllGesturesEnabled(true);
			
		}
	}
	/**
	 * Undoes onChoosePosition: it collapses the map, ends polling, drops the place text, restores
	 * the choose button and relocks gestures.
	 */
	public void onCanselPosition(View v){
		if(v.getId()==R.id.canselPositionBtn){
			reSize("down");
	    	mapAndListView.listWebView.loadUrl("javascript:eventTracking('Tipsa','Click','removePlace')");
	    	stopTimeout = true;
			Button removePosition = (Button) findViewById(R.id.canselPositionBtn);
			removePosition.setVisibility(View.GONE);
			myCurrentPosition = "";
			choosePosition = (RelativeLayout)findViewById(R.id.choosePosition);
			choosePosition.setVisibility(View.VISIBLE);
			RelativeLayout markerWrapper = (RelativeLayout)findViewById(R.id.markerWrapper);
			markerWrapper.setVisibility(View.GONE);
			map.getUiSettings().setAllGesturesEnabled(false);

			
		}
		
	}
	/**
	 * Same reset as cancelling, but used after a save: the map is already collapsed, so instead of
	 * calling reSize it hides the saved-place row.
	 */
	public void onRemoveChosenPosition(View v){
		
		if(v.getId()==R.id.removeChosenPositionBtn){
	    	mapAndListView.listWebView.loadUrl("javascript:eventTracking('Tipsa','Click','removePlace')");
			stopTimeout = true;
			Button removePosition = (Button) findViewById(R.id.canselPositionBtn);
			removePosition.setVisibility(View.GONE);
			myCurrentPosition = "";
			choosePosition = (RelativeLayout)findViewById(R.id.choosePosition);
			choosePosition.setVisibility(View.VISIBLE);
			RelativeLayout markerWrapper = (RelativeLayout)findViewById(R.id.markerWrapper);
			markerWrapper.setVisibility(View.GONE);

			RelativeLayout removeChosenPositionWrapper = (RelativeLayout)findViewById(R.id.RemoveChosenPositionWrapper);
			removeChosenPositionWrapper.setVisibility(View.GONE);
			
			map.getUiSettings().setAllGesturesEnabled(false);

			
		}

	}
	/**
	 * Does not set stopTimeout, so polling keeps refreshing myCurrentPosition. Because gestures
	 * are locked and locationChosen is set, the centre, and so the saved place, stays put.
	 */
	public void onSavePosition(View v){
		if(v.getId()==R.id.savePositionBtn){
			reSize("down");

			mapAndListView.listWebView.loadUrl("javascript:eventTracking('Tipsa','Click','savePos')");
			RelativeLayout removeChosenPositionWrapper = (RelativeLayout)findViewById(R.id.RemoveChosenPositionWrapper);
			removeChosenPositionWrapper.setVisibility(View.VISIBLE);
			
			RelativeLayout markerWrapper = (RelativeLayout)findViewById(R.id.markerWrapper);

			markerWrapper.setVisibility(View.GONE);
			
			
			map.getUiSettings().setAllGesturesEnabled(false);

			}
	}


    @Override
	 public void onResume() {
	   super.onResume();
	  ApplicationController myApp = ((ApplicationController)getApplication());
	  // Empty branch; the call that follows runs either way.
	  if (myApp.wasInBackground)	{
	  }
	  myApp.stopActivityTransitionTimer();
	 }
	 @Override
	 public void onPause() {
	  super.onPause();
	  ApplicationController myApp = ((ApplicationController)getApplication());
	  myApp.startActivityTransitionTimer();
	 }	 
	 @Override
	 protected void onStop() {
		 super.onStop();
	 }
	 @Override
	 protected void onDestroy() {
		 super.onDestroy();
		 // Ends the polling chain however the screen goes, as on rotation.
		 stopTimeout = true;
	 }
	 /**
	  * The string "up" enlarges the map and any other value restores it. For example, at density
	  * 2.0 and a display height of 1920 px, the 20 dp margin becomes 40 px and the container
	  * becomes 1880 px tall.
	  */
	 void reSize(String direction){
		 Display display = getWindowManager().getDefaultDisplay();
			 
		 int paddingDp = 20;
		 float density = getResources().getDisplayMetrics().density;
		 int paddingPixel = (int)(paddingDp * density);
		 
		 int smallPaddingDp = 10;
		 int smallPaddingPixel = (int)(smallPaddingDp * density);

		   RelativeLayout rl = (RelativeLayout) findViewById(R.id.mapContainer);
		   FrameLayout buttonContainer = (FrameLayout) findViewById(R.id.buttonContainer);
		   TextView fylliText = (TextView) findViewById(R.id.fylliText);
		   EditText editText = (EditText) findViewById(R.id.EditText);
		   RelativeLayout fullHeightButton = (RelativeLayout) findViewById(R.id.fullHeightButton);
		   if(direction == "up"){
		   // The height must be saved before it is changed below, or collapsing could not restore
		   // it.
		   StartHeight = rl.getHeight();
		   Point size = new Point();
		   display.getSize(size);
		   rl.setPadding(0, 0, 0, 0);
		   rl.getLayoutParams().height = size.y - paddingPixel;
		   // The transition is only set while enlarged and removed on collapse, so layout changes
		   // animate in full-screen mode only.
		   rl.setLayoutTransition(new LayoutTransition());

		    buttonContainer.setVisibility(View.GONE);
		    fylliText.setVisibility(View.GONE);
		    editText.setVisibility(View.GONE);
		    fullHeightButton.setVisibility(View.VISIBLE);

		    toolbar.setVisibility(View.GONE);
		    map.getUiSettings().setZoomControlsEnabled(true);
		    map.getUiSettings().setMyLocationButtonEnabled(true);
		    mapFullScreen = true;
		   }
		   else{
			   // Collapse restores the 10 dp side padding that expansion removed, with 10 dp
			   // becoming 20 px at density 2.0.
			   rl.setPadding(smallPaddingPixel, 0, smallPaddingPixel, 0);
			   rl.getLayoutParams().height = StartHeight;
		  	   rl.setLayoutTransition(null);
		  	    buttonContainer.setVisibility(View.VISIBLE);
		  	    fylliText.setVisibility(View.VISIBLE);
		  	    editText.setVisibility(View.VISIBLE);
		  	    fullHeightButton.setVisibility(View.GONE);
		  	    toolbar.setVisibility(View.VISIBLE);
		  	    map.getUiSettings().setZoomControlsEnabled(false);
		  	    map.getUiSettings().setMyLocationButtonEnabled(false);
		  	    mapFullScreen = false;
		   }
		  }

}
