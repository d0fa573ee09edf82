/*
 * Shows the articles this device follows and lets the user open one or stop following it. onCreate
 * sets up the toolbar and starts JSONParse. Its background step downloads a JSON file named after
 * the push channel id, and onPostExecute turns the file into rows in articleList bound to the
 * ListView. A tap opens the row's url in ArticleView. A long press stores the row in Pos, theTitle
 * and theUrl and opens the context menu, whose stop-follow item reads those fields back. If the
 * download yields null, one of two info texts is shown, chosen by whether a channel id exists.
 */
package se.renrovel.eventapp;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.urbanairship.UAirship;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class followlist extends ActionBarActivity {
	Toolbar toolbar;
	/**
	 * Folder of per-channel follow files; doInBackground appends "<channelId>.js?<millis>" to it.
	 */
	private static String fileurl = "http://follow.example/news/app/follow/filer/";
	// JSON Node names
	private static final String TAG_ARTICLE = "article";
	private static final String TAG_TITLE = "title";
	private static final String TAG_URL = "url";

	// articles JSONArray
	JSONArray articles = null;
	/**
	 * theUrl, theTitle and Pos are written by the long-press listener and read by
	 * onContextItemSelected, so a long press must come before the menu item is chosen.
	 */
	String theUrl;
	String theTitle;
	// Hashmap for ListView
	ArrayList<HashMap<String, String>> articleList = new ArrayList<HashMap<String, String>>();
	String Pos;
	 String theuserid;
	@Override
	public void onBackPressed() {
		// The transition is overridden after finish so this screen leaves with its own slide
		// animations.
		finish();
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out_left);
	}

	ListView list; 
	TextView ver;
	TextView infotext;
	TextView infotext_nopush;
	TextView name;
	ProgressBar progressBar;
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu items for use in the action bar
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.followlistmenu, menu);
	    return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	   // Action bar items are not handled here
	    switch (item.getItemId()) {

	    	  // No item is handled here; returning false leaves the item to other handlers, and
	    	  // the up arrow is served by the toolbar's navigation listener.
	    	  default:
	              return false;
	    }
	}
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Built each time openContextMenu is called from the long-press listener.
		menu.setHeaderTitle("Följ Artikel");
    	menu.add(0, CONTEXT_MENU_STOPFOLLOW, 0, "Sluta Följ");
    	menu.add(0, CONTEXT_MENU_STANG, 0, "Stäng");

    }
	/**
	 * Item ids start at Menu.FIRST; choosing the close item hits the default case, which does
	 * nothing beyond letting the menu close.
	 */
	final int CONTEXT_MENU_STOPFOLLOW = Menu.FIRST;
	final int CONTEXT_MENU_STANG = Menu.FIRST + 1;
	 @Override
	    public boolean onContextItemSelected(MenuItem item) {

	    	switch (item.getItemId()) {
	        case CONTEXT_MENU_STOPFOLLOW:
	        	// Pos holds the position as text. For example, a long press on the third row
	        	// stored "2", so index 2 is removed and notifyDataSetChanged redraws the list from
	        	// the shared articleList.
	        	int posnr = Integer.parseInt(Pos);
	        	articleList.remove(posnr);
	        	
	        	((SimpleAdapter) list.getAdapter()).notifyDataSetChanged();
	        	
	        	// The channel id is read again at removal time and becomes the token parameter.
	        	theuserid = UAirship.shared().getPushManager().getChannelId()  ;
	    	  
	    	  // Url and title are percent-encoded with Uri.encode; remove=yes and an empty update
	    	  // parameter are sent. The request is made by opening imageViewer with this address,
	    	  // which loads it in its WebView.
	    	  String followurl = "http://follow.example/news/app/follow/savecustomtemplate.php?token=" + theuserid + "&update=&url="+Uri.encode(theUrl)+"&title="+Uri.encode(theTitle)+"&remove=yes";
	    	  
	    	  Intent intent= new Intent(this, imageViewer.class);
			  intent.setData(Uri.parse(followurl));
			  startActivity(intent);
	        	break;
	        default:
	        	break;
	    	}
			return super.onContextItemSelected(item);
	 }

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
	    // Sets the entry animation before the activity's content is created.
	    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in);
	    
	    // The channel id can be null; onPostExecute later uses that to choose which info text to
	    // show.
	    theuserid = UAirship.shared().getPushManager().getChannelId()  ;
	    
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.follow);

		toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_in, R.anim.slide_out_left);
			}
		});
			    	    
		// Starts from an empty list, so rows from the download are the only rows shown.
		articleList = new ArrayList<HashMap<String, String>>();
       	// Both info texts are looked up before the download starts, because the null branch of
       	// onPostExecute needs them.
       	infotext = (TextView)findViewById(R.id.infotext);
       	  infotext_nopush = (TextView)findViewById(R.id.infotext_nopush);
      
		// The task is started from the main thread; its pre- and post-execute steps run on the UI
		// thread.
		new JSONParse().execute();

		}

	@Override
	public void onResume() {
		super.onResume();
		ApplicationController myApp = (ApplicationController) this.getApplication();
		if (myApp.wasInBackground)
		{
		}
		// Pairs with onPause: every pause starts the application's transition timer and every
		// resume stops it.
		myApp.stopActivityTransitionTimer();
	}

	@Override
	public void onPause() {
		super.onPause();
		((ApplicationController) this.getApplication()).startActivityTransitionTimer();
	}


	private class JSONParse extends AsyncTask<String, String, JSONObject> {

		@Override
            protected void onPreExecute() {
               super.onPreExecute();
               // Views are looked up on the UI thread before the background step runs.
               ver = (TextView)findViewById(R.id.vers);
               name = (TextView)findViewById(R.id.name);
               progressBar = (ProgressBar)findViewById(R.id.progressBar1);
               
               progressBar.setVisibility(View.VISIBLE);
          }
		 @Override
         protected JSONObject doInBackground(String... args) {
       	// The current time in milliseconds is added as a query string, so each request address
       	// differs, for example "<channelId>.js?<millis>".
       	long unixTime = System.currentTimeMillis();

				String fileName = UAirship.shared().getPushManager().getChannelId()  + ".js?" + unixTime;
       	 
           JSONParser jParser = new JSONParser();
           
           // Getting JSON from URL
           JSONObject json = jParser.getJSONFromUrl(fileurl + fileName);
           return json;

		  }
		
		  @SuppressWarnings({ "deprecation", "unused" })
		  @SuppressLint("CutPasteId")
          @Override
          protected void onPostExecute(JSONObject json) {
        	  // The progress bar is hidden on both success and failure.
        	  progressBar = (ProgressBar)findViewById(R.id.progressBar1);
        	  progressBar.setVisibility(View.GONE);
        	    
           theuserid = UAirship.shared().getPushManager().getChannelId()  ;

              if(json != null){
               try{
                // Getting Array of articles
                articles = json.getJSONArray(TAG_ARTICLE);
                // looping through All articles
                for(int i = 0; i < articles.length(); i++){
                 JSONObject c = articles.getJSONObject(i);
                 
                 // Storing each json item in variable
                 String title = c.getString(TAG_TITLE);
                 String url = c.getString(TAG_URL);

                 // creating new HashMap
                 HashMap<String, String> map = new HashMap<String, String>();
                  
                 // adding each child node to HashMap key => value
                 map.put(TAG_TITLE, title);
                 map.put(TAG_URL, url);
    	    	  
                 // adding HashList to ArrayList
                articleList.add(map);  
                // The adapter and listeners are rebuilt on every pass. Each one wraps the whole
                // articleList, so the last one covers all rows.
                list = (ListView)findViewById(R.id.list);
                
                // Title is shown in R.id.vers and url in R.id.name of the list_v row layout.
                ListAdapter adapter = new SimpleAdapter(followlist.this, articleList, R.layout.list_v, 
                      new String[] { TAG_TITLE, TAG_URL }, new int[] {
                              R.id.vers,  R.id.name});

                list.setAdapter(adapter);
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                	  @Override
                	  public void onItemClick(AdapterView<?> parent, View view,
                	    int position, long id) {
                		   

                 	     Intent intent= new Intent(followlist.this, ArticleView.class);
      		             // "&fromlist" is appended as-is, so it joins a query string that the
      		             // stored url already has.
      		             intent.setData(Uri.parse( articleList.get(position).get("url") + "&fromlist"  ));

      		             startActivity(intent);

                		  }
                
                	});
                list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                	  @Override
                	  public boolean onItemLongClick(AdapterView<?> parent, View view,
                	    int position, long id) {
              		    
                		  // The position is kept as text and parsed back with Integer.parseInt
                		  // when the menu item is chosen.
                		  Pos = String.valueOf(position);
                		  theTitle = articleList.get(position).get("title");
              		    theUrl = articleList.get(position).get("url");
              		    
              		    // Registering first lets openContextMenu trigger onCreateContextMenu for
              		    // the list.
              		    registerForContextMenu(list);
              		openContextMenu(list);


                	    return true;
                	  }
                	});
                
               }         
              } catch (JSONException e) {
               e.printStackTrace();
              }
              }else{
            	
                  // theuserid was refreshed at the start of onPostExecute. A non-null id shows
                  // infotext; a null id shows infotext_nopush.
                  if (theuserid != null){
                
                	infotext.setVisibility(View.VISIBLE);
                	 
                  }
                  else{
                	  infotext_nopush.setVisibility(View.VISIBLE);
                  }
             }  
          }
         }
}
