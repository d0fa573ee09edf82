// Stand-in for Google Play services' fused location: forwards Android's GPS fixes to the listeners.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {

	public static final Object API = new Object();

	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	public static class FusedLocationProviderApi {
		// One Android listener per gms listener, so a second request registers nothing new.
		private final Map<LocationListener, Forwarder> forwarders = new HashMap<LocationListener, Forwarder>();

		private FusedLocationProviderApi() {
		}

		public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
				LocationListener listener) {
			// A repeat call keeps the first interval; the library replaces the earlier request
			// with the new one.
			if (forwarders.containsKey(listener)) {
				return;
			}
			LocationManager manager = (LocationManager) client.getContext()
					.getSystemService(Context.LOCATION_SERVICE);
			Forwarder forwarder = new Forwarder(listener, manager);
			// GPS only, with no minimum distance; the fastest interval and the priority are not
			// used.
			manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0f,
					forwarder, Looper.getMainLooper());
			forwarders.put(listener, forwarder);
		}

		public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
			Forwarder forwarder = forwarders.remove(listener);
			if (forwarder != null) {
				forwarder.manager.removeUpdates(forwarder);
			}
		}
	}

	// Hands Android's fixes on to a listener; the map's my-location layer uses it too.
	public static class Forwarder implements android.location.LocationListener {
		final LocationListener listener;
		final LocationManager manager;

		public Forwarder(LocationListener listener, LocationManager manager) {
			this.listener = listener;
			this.manager = manager;
		}

		@Override
		public void onLocationChanged(Location location) {
			listener.onLocationChanged(location);
		}

		// Older Android versions have no defaults for these three.
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	}
}
