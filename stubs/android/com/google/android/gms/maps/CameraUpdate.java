/*
 * Stand-in for Google Maps (com.google.android.gms.maps), which needs Google Play services, a host
 * program these machines lack. This plain version holds only the members the app calls, so the code
 * compiles and runs: the map is an empty light-grey view and markers/camera are merely remembered.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public class CameraUpdate {
	final CameraPosition position;

	CameraUpdate(CameraPosition position) {
		this.position = position;
	}
}
