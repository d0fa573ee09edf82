/*
 * Drives tipsa, the tip screen, opened through the main screen's first menu button. Before each
 * test it is built through a controller from the intent that button started, so a test can destroy
 * it, and a tip text is typed. Tests check the sms and mail intents, picked image or video
 * attachments, a chosen map position added to the text, cancel and destroy during choosing, and
 * the info dialog's call button.
 */
package se.renrovel.eventapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class TipsaTest extends AppTest {

	tipsa a;
	/**
	 * Kept so a test can pause, stop and destroy the screen.
	 */
	ActivityController<tipsa> screen;

	@Before
	public void open() {
		// Clicking the menu button gives the intent the app itself uses to open tipsa.
		start(mapAndListView.class, new Intent(Intent.ACTION_MAIN)).findViewById(R.id.menuBtn1).performClick();
		screen = Robolectric.buildActivity(tipsa.class, nextStarted()).setup();
		a = screen.get();
		((EditText) a.findViewById(R.id.EditText)).setText("Brand");
	}

	/**
	 * Clicks a view and returns the intent that click started, or null if none.
	 */
	Intent click(int id) {
		a.findViewById(id).performClick();
		return nextStarted();
	}

	int shown(int id) {
		return a.findViewById(id).getVisibility();
	}

	/**
	 * Answers the picker started by the button with RESULT_OK and the given uri as its data.
	 */
	void pick(int button, String uri) {
		Intent picker = click(button);
		shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
	}

	@Test
	public void smsAndMailCarryTheTypedTip() {
		// Without an attachment, sms is a VIEW intent with the address and an sms_body of TIPS,
		// the typed text and a trailing space; mail is a SEND with the recipient and the text
		// without the TIPS prefix, and with no stream.
		Intent sms = click(R.id.sms_font);
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("0701234567", sms.getStringExtra("address"));
		assertEquals("TIPS Brand ", sms.getStringExtra("sms_body"));
		Intent mail = click(R.id.mail_font);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"tips@news.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Brand ", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void pickedImageOrVideoIsAttached() {
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, click(R.id.camerabtn).getAction());
		// Once an image is picked, sms becomes a SEND of type image/png with the uri as its
		// stream.
		pick(R.id.imagebtn, "content://media/external/images/media/7");
		assertEquals(View.VISIBLE, shown(R.id.targeturi));
		Intent sms = click(R.id.sms_font);
		assertEquals(Intent.ACTION_SEND, sms.getAction());
		assertEquals("image/png", sms.getType());
		assertEquals(Uri.parse("content://media/external/images/media/7"), sms.getParcelableExtra(Intent.EXTRA_STREAM));
		// A picked video takes the image's place: type video/mp4 and the video's uri in both sms
		// and mail.
		pick(R.id.videobtn, "content://media/external/video/media/8");
		assertEquals("video/mp4", click(R.id.sms_font).getType());
		assertEquals(Uri.parse("content://media/external/video/media/8"),
				click(R.id.mail_font).getParcelableExtra(Intent.EXTRA_STREAM));
		// Removing the attachment hides its view and brings sms back to a VIEW intent.
		click(R.id.removeImgBtn);
		assertEquals(View.GONE, shown(R.id.targeturi));
		assertEquals(Intent.ACTION_VIEW, click(R.id.sms_font).getAction());
	}

	@Test
	public void chosenPositionGoesWithTheTipUntilRemoved() {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(57.7);
		fix.setLongitude(11.97);
		// The fix centres the map on it at zoom 15.
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(57.7, a.map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(15f, a.map.getCameraPosition().zoom, 0);
		// Choosing hides the choose button and shows the cancel button and the centre marker.
		click(R.id.choosePositionBtn);
		assertEquals(View.GONE, shown(R.id.choosePosition));
		assertEquals(View.VISIBLE, shown(R.id.canselPositionBtn));
		assertEquals(View.VISIBLE, shown(R.id.markerWrapper));
		// Half a second lets the screen take the map centre as the position before saving.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		click(R.id.savePositionBtn);
		assertEquals(View.VISIBLE, shown(R.id.RemoveChosenPositionWrapper));
		assertEquals(View.GONE, shown(R.id.markerWrapper));
		// The saved position is added to the sms text after a label, as a maps query of lat,lng:
		// 57.7,11.97.
		assertEquals("TIPS Brand Vald plats: http://maps.google.com/?q=57.7,11.97",
				click(R.id.sms_font).getStringExtra("sms_body"));
		// Removing the position restores the choose button and leaves the mail text without it.
		click(R.id.removeChosenPositionBtn);
		assertEquals(View.GONE, shown(R.id.RemoveChosenPositionWrapper));
		assertEquals(View.VISIBLE, shown(R.id.choosePosition));
		assertEquals(View.GONE, shown(R.id.canselPositionBtn));
		assertEquals("Brand ", click(R.id.mail_font).getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void cancelledPositionIsNotSent() {
		click(R.id.choosePositionBtn);
		// Cancelling restores the buttons and hides the marker; after half a second the sms text
		// still holds no position.
		click(R.id.canselPositionBtn);
		assertEquals(View.VISIBLE, shown(R.id.choosePosition));
		assertEquals(View.GONE, shown(R.id.canselPositionBtn));
		assertEquals(View.GONE, shown(R.id.markerWrapper));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("TIPS Brand ", click(R.id.sms_font).getStringExtra("sms_body"));
	}

	@Test
	public void destroyedScreenStopsFollowingTheMapCentre() {
		click(R.id.choosePositionBtn);
		screen.pause().stop().destroy(); // as on rotation
		// A second of idling after destroy must leave myCurrentPosition empty, so nothing keeps
		// reading the map centre.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("", a.myCurrentPosition);
	}

	@Test
	public void infoDialogCallsUs() {
		// The info menu item shows a dialog with the infoText string; its negative button starts
		// an ACTION_CALL intent to a tel: number.
		shadowOf(a).clickMenuItem(R.id.infoBtn);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.infoText), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent call = nextStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0101234567", call.getDataString());
	}
}
