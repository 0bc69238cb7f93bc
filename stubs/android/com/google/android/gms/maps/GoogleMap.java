/*
 * Stand-in for Google Maps (com.google.android.gms.maps), which needs Google Play services, a host
 * program these machines lack. This plain version holds only the members the app calls, so the code
 * compiles and runs: the map is an empty light-grey view, markers/camera are merely remembered and a
 * snapshot is that view drawn into a bitmap.
 */
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	private final List<MarkerOptions> markers = new ArrayList<>();
	private CameraPosition cameraPosition;
	View view;

	public interface SnapshotReadyCallback {
		void onSnapshotReady(Bitmap snapshot);
	}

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

	/** Draws the map's view into a bitmap of its size, once it has one, and hands that over. */
	public void snapshot(final SnapshotReadyCallback callback) {
		if (view.getWidth() > 0 && view.getHeight() > 0) {
			Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap));
			callback.onSnapshotReady(bitmap);
			return;
		}
		view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				v.removeOnLayoutChangeListener(this);
				snapshot(callback);
			}
		});
	}
}
