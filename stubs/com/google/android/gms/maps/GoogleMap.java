// Stand-in for Google Play services' map (no renderer here): keeps markers, camera and listeners.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	private final MapFragment fragment;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(2).build();
	private InfoWindowAdapter infoWindowAdapter;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private boolean myLocationEnabled;
	private OnMyLocationChangeListener onMyLocationChangeListener;
	// Android's GPS listener, registered while the my-location layer is on and has a listener.
	private LocationServices.Forwarder myLocationUpdates;
	// The one info window open, if any, and the view it shows.
	private Marker infoWindowMarker;
	private View infoWindowView;

	GoogleMap(MapFragment fragment) {
		this.fragment = fragment;
	}

	// No renderer: the map type and the my-location layer show nothing.
	public void setMapType(int type) {
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		followMyLocation();
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	// No animation: the camera is where it ends up at once.
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void moveCamera(CameraUpdate update) {
		// Unlike the library, the zoom is not clamped to the map's range, so any value is kept.
		float zoom = Float.isNaN(update.zoom) ? camera.zoom : update.zoom;
		camera = new CameraPosition.Builder().target(update.target).zoom(zoom).build();
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		onMyLocationChangeListener = listener;
		followMyLocation();
	}

	// While the layer is on and has a listener, each of Android's GPS fixes goes to the listener.
	private void followMyLocation() {
		boolean follow = myLocationEnabled && onMyLocationChangeListener != null;
		if (follow == (myLocationUpdates != null)) {
			return;
		}
		LocationManager manager = (LocationManager) fragment.getActivity()
				.getSystemService(Context.LOCATION_SERVICE);
		if (!follow) {
			manager.removeUpdates(myLocationUpdates);
			myLocationUpdates = null;
			return;
		}
		myLocationUpdates = new LocationServices.Forwarder(
				location -> onMyLocationChangeListener.onMyLocationChange(location), manager);
		manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, myLocationUpdates,
				Looper.getMainLooper());
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	// Called by Marker.showInfoWindow(). The adapter's view goes into the fragment's FrameLayout,
	// and a click on that view is an info window click.
	public void showInfoWindow(final Marker marker) {
		if (!markers.contains(marker)) {
			return;
		}
		View view = null;
		if (infoWindowAdapter != null) {
			view = infoWindowAdapter.getInfoWindow(marker);
			if (view == null) {
				// Contents are shown bare, without the frame the library puts around them.
				view = infoWindowAdapter.getInfoContents(marker);
			}
		}
		hideInfoWindow();
		infoWindowMarker = marker;
		infoWindowView = view;
		// With no adapter, or two nulls from it, nothing is drawn but the marker still counts as
		// shown; the library shows a default window with the title.
		if (view == null) {
			return;
		}
		removeFromParent(view);
		// The view stays live here; the library draws it as an image, so only the whole window
		// takes a click.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onInfoWindowClickListener != null) {
					onInfoWindowClickListener.onInfoWindowClick(marker);
				}
			}
		});
		// Before the fragment's view exists, the window is tracked but not shown.
		if (fragment.frame != null) {
			fragment.frame.addView(view, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
					Gravity.CENTER));
		}
	}

	// Called by Marker.isInfoWindowShown().
	public boolean isInfoWindowShown(Marker marker) {
		return marker != null && marker == infoWindowMarker;
	}

	// Called by Marker.remove().
	public void removeMarker(Marker marker) {
		if (marker == infoWindowMarker) {
			hideInfoWindow();
		}
		markers.remove(marker);
	}

	private void hideInfoWindow() {
		if (infoWindowView != null) {
			infoWindowView.setOnClickListener(null);
			removeFromParent(infoWindowView);
		}
		infoWindowMarker = null;
		infoWindowView = null;
	}

	private static void removeFromParent(View view) {
		ViewParent parent = view.getParent();
		if (parent instanceof ViewGroup) {
			((ViewGroup) parent).removeView(view);
		}
	}
}
