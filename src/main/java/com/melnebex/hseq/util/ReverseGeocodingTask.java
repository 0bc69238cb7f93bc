/*
 * Turns a LatLng into an address text. doInBackground asks Geocoder for one result off the UI
 * thread and joins that address's lines with ", ". onPostExecute then hands the text to the
 * listener on the UI thread. Only the first position passed to execute is used.
 */
package com.melnebex.hseq.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;

/** Looks up the address of a position and hands it to the listener on the UI thread ("" if none). */
public class ReverseGeocodingTask extends AsyncTask<LatLng, Void, String> {

	public interface ReverseGeocodingListener {
		void onCompletion(String address);
	}

	private final Context context;
	private final ReverseGeocodingListener listener;

	public ReverseGeocodingTask(Context context, ReverseGeocodingListener listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected String doInBackground(LatLng... positions) {
		try {
			List<Address> addresses = new Geocoder(context).getFromLocation(positions[0].latitude, positions[0].longitude, 1);
			// No match gives an empty string, and an IOException from Geocoder does the same.
			if (addresses == null || addresses.isEmpty()) return "";
			Address address = addresses.get(0);
			StringBuilder sb = new StringBuilder();
			// getMaxAddressLineIndex is inclusive, hence the <=. It is -1 when there are no lines,
			// which yields an empty string.
			for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
				if (i > 0) sb.append(", ");
				sb.append(address.getAddressLine(i));
			}
			return sb.toString();
		} catch (IOException e) {
			return "";
		}
	}

	@Override
	protected void onPostExecute(String address) {
		listener.onCompletion(address);
	}
}
