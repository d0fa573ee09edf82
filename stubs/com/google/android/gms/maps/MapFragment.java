// Stand-in for Google Play services' map fragment: an empty FrameLayout holding one GoogleMap.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap(this);

	// The map shows its info windows in here; null until the view is created.
	FrameLayout frame;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		frame = new FrameLayout(inflater.getContext());
		return frame;
	}

	public GoogleMap getMap() {
		// Never null here, even before the view exists, unlike the library.
		return map;
	}
}
