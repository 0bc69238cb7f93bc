/*
 * Stand-in for Google Maps (com.google.android.gms.maps), which needs Google Play services, a host
 * program these machines lack. This plain version holds only the members the app calls, so the code
 * compiles and runs: the map is an empty light-grey view and markers/camera are merely remembered.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	private final List<MarkerOptions> markers = new ArrayList<>();
	private CameraPosition cameraPosition;

	public MarkerOptions addMarker(MarkerOptions options) {
		markers.add(options);
		return options;
	}

	public void clear() {
		markers.clear();
	}

	public void animateCamera(CameraUpdate update) {
		cameraPosition = update.position;
	}
}
