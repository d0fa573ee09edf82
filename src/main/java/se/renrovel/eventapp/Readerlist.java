/*
 * Lists the entries stored under the "ReadList" key of TinyDB, each a "title, url" string parsed
 * into a row map shown by a SimpleAdapter. A tap opens the row's link in ArticleView when it
 * points at an article path on the app domain, and in BrowserView otherwise. A long press stores
 * the row position in Pos and opens a context menu whose remove action deletes that index from
 * both the in-memory rows and the stored list, so the two must stay in the same order. onPause and
 * onResume start and stop the application's transition timer.
 */
package se.renrovel.eventapp;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("SetJavaScriptEnabled")
public class Readerlist extends ActionBarActivity {

    /**
     * Keys of each row map; SimpleAdapter binds them to R.id.vers and R.id.name, and the click
     * handlers read them back by the same literal strings.
     */
    private static final String TAG_TITLE = "title";
    private static final String TAG_URL = "url";
    /**
     * One map per stored entry, at the same index as its string in the stored list, which lets
     * removal use a single position for both.
     */
    ArrayList<HashMap<String, String>> articleList = new ArrayList<HashMap<String, String>>();
    ArrayList<String> readlist = new ArrayList<String>();
    /**
     * Item ids given to the context menu; onContextItemSelected acts only on CONTEXT_MENU_REMOVE,
     * so the other item falls through to the superclass.
     */
    final int CONTEXT_MENU_REMOVE = 1;
    final int CONTEXT_MENU_STANG = 2;
    /**
     * Position of the last long-pressed row, kept as text by the long-click listener and parsed
     * back when a context item is chosen.
     */
    String Pos;
    String theTitle, theUrl;
    Toolbar toolbar;
    TinyDB tinydb;
    /**
     * The <em>internal</em> listview resides here.
     */
    private ListView mainListView;
    /**
     * An <em>internal</em> arrayAdapter over the stored read list.
     */
    protected ArrayAdapter<String> listAdapter;

    /**
     * Ends the screen with the same slide transition as the toolbar's navigation button.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out_left);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.followlistmenu, menu);
        return true;

    }

    /**
     * Returning false leaves every menu item unconsumed by this activity.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle("Redigera");
        menu.add(0, CONTEXT_MENU_REMOVE, 0, "Ta bort");
        menu.add(0, CONTEXT_MENU_STANG, 0, "Stäng");

    }

    /**
     * Removal deletes the row from articleList and refreshes the adapter, then re-reads the stored
     * list, removes the same index and writes it back. For example, a long press on the third row
     * sets Pos to "2", and index 2 is dropped from both lists.
     */
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case CONTEXT_MENU_REMOVE:

                int posnr = Integer.parseInt(Pos);
                articleList.remove(posnr);
                ((SimpleAdapter) mainListView.getAdapter()).notifyDataSetChanged();
                readlist = tinydb.getList("ReadList");
                readlist.remove(posnr);
                tinydb.putList("ReadList", readlist);

                break;

        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs the enter transition as the screen opens; the exit paths use the reverse pair.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in);

        setContentView(R.layout.readerlist);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out_left);
            }
        });
        tinydb = new TinyDB(Readerlist.this);
        // The stored list is the only source of rows; articleList is rebuilt from it on each
        // creation.
        readlist = tinydb.getList("ReadList");
        mainListView = (ListView) findViewById(R.id.list);
        listAdapter = new ArrayAdapter<String>(
                Readerlist.this, R.layout.list_r, readlist);
        articleList = new ArrayList<HashMap<String, String>>();

        // Each stored entry is "title, url", split at the last ", " as the title may hold one
        for (int i = 0; i < readlist.size(); i++) {
            HashMap<String, String> map = new HashMap<String, String>();
            // The lookahead matches ", " only where no later ", " follows, so "Art, music, U"
            // splits into "Art, music" and "U".
            String listitem[] = readlist.get(i).split(", (?!.*, )");
            String sepTitel = listitem[0];
            String sepUrl = listitem[1];

            map.put(TAG_TITLE, sepTitel);
            map.put(TAG_URL, sepUrl);
            articleList.add(map);
        }

        // Each row shows its title in R.id.vers and its URL in R.id.name from the list_r layout.
        ListAdapter adapter = new SimpleAdapter(Readerlist.this, articleList,
                R.layout.list_r, new String[]{TAG_TITLE, TAG_URL}, new int[]{
                R.id.vers, R.id.name});
        mainListView.setAdapter(adapter);
        mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                if (articleList.get(position).get("url").contains("http://" + getString(R.string.app_domain) + "/1.")) {
                    Intent intent = new Intent(Readerlist.this, ArticleView.class);
                    intent.setData(Uri.parse(articleList.get(position).get("url")));
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(Readerlist.this, BrowserView.class);
                    intent.setData(Uri.parse(articleList.get(position).get("url")));
                    startActivity(intent);
                }
            }

        });

        mainListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                // Saved before the menu opens because onContextItemSelected receives no row
                // position of its own.
                Pos = String.valueOf(position);
                theTitle = articleList.get(position).get("title");
                theUrl = articleList.get(position).get("url");

                // The list is registered for a context menu each time, right before it is opened
                // for the pressed row.
                Readerlist.this.registerForContextMenu(mainListView);
                Readerlist.this.openContextMenu(mainListView);
                return true;
            }
        });
    }

    /**
     * Stops the application's timer that onPause started, so a move between activities is paired
     * with both calls.
     */
    public void onResume() {
        super.onResume();
        ApplicationController myApp = (ApplicationController) this.getApplication();
        if (myApp.wasInBackground) {

        }
        myApp.stopActivityTransitionTimer();
    }

    public void onPause() {
        super.onPause();
        ApplicationController myApp = (ApplicationController) this.getApplication();
        myApp.startActivityTransitionTimer();
    }

}
