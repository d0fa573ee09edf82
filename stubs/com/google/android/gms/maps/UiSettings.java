// Stand-in for Google Play services' map UI settings: no renderer, so there is nothing to show or hide.
package com.google.android.gms.maps;

public class UiSettings {

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
	}

	public void setAllGesturesEnabled(boolean enabled) {
	}
}
