/*
 * Stand-in for Google Maps (com.google.android.gms.maps), which needs Google Play services, a host
 * program these machines lack. This plain version holds only the members the app calls, so the code
 * compiles and runs: the map is an empty light-grey view and markers/camera are merely remembered.
 */
package com.google.android.gms.maps.model;

public class CameraPosition {
	public final LatLng target;
	public final float zoom;

	CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	public static class Builder {
		private LatLng target;
		private float zoom;

		public Builder target(LatLng target) {
			this.target = target;
			return this;
		}

		public Builder zoom(float zoom) {
			this.zoom = zoom;
			return this;
		}

		public CameraPosition build() {
			return new CameraPosition(target, zoom);
		}
	}
}
