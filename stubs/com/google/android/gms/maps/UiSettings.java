// Stand-in for Google Play services' map UI settings: only keeps the flags.
package com.google.android.gms.maps;

public class UiSettings {
	private boolean zoomControlsEnabled = true;
	private boolean myLocationButtonEnabled = true;
	private boolean allGesturesEnabled = true;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	public void setAllGesturesEnabled(boolean enabled) {
		allGesturesEnabled = enabled;
	}
}
