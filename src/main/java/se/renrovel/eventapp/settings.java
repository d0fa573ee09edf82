/*
 * Settings screen with two switches that mirror the textSize and reverseComments keys in TinyDB,
 * stored as the text "on" or "off", and a button that opens followlist. The screen slides in and
 * out with its own animations. On resume it stops the application's transition timer and on pause
 * starts it again, so the timer runs only while no app screen is in front.
 */
package se.renrovel.eventapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

/**
 * The article settings DownloadTask reads ("on" when set) and the way into followlist.
 */
public class settings extends ActionBarActivity {

	TinyDB tinydb;
	Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the layout so this screen's entry uses the slide animation instead of the
		// default one.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in);
		setContentView(R.layout.settings);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		tinydb = new TinyDB(this);
		bindSwitch(R.id.textSize, "textSize");
		bindSwitch(R.id.reverseComments, "reverseComments");
	}

	private void bindSwitch(int id, final String key) {
		Switch setting = (Switch) findViewById(id);
		// Only the exact text "on" checks the switch; an unset key reads as "" and shows as off.
		setting.setChecked(tinydb.getString(key).equals("on"));
		// The listener is attached after setChecked, so restoring the stored state doesn't write
		// it straight back.
		setting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				tinydb.putString(key, isChecked ? "on" : "off");
			}
		});
	}

	public void onFollowlistClicked(View v) {
		// The id check makes the handler act only when the clicked view is the follow-list button.
		if (v.getId() == R.id.followlistBtn) {
			startActivity(new Intent(this, followlist.class));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		((ApplicationController) getApplication()).stopActivityTransitionTimer();
	}

	@Override
	public void onPause() {
		super.onPause();
		((ApplicationController) getApplication()).startActivityTransitionTimer();
	}

	@Override
	public void onBackPressed() {
		// The animation is set after finish so it applies to this screen's closing.
		finish();
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out_left);
	}
}
