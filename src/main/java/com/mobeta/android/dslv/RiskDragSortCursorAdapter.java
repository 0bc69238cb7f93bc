package com.mobeta.android.dslv;

import android.content.Context;
import android.database.Cursor;

/** The SJA risk list adapter (the app's own, on DSLV's SimpleDragSortCursorAdapter). */
public class RiskDragSortCursorAdapter extends SimpleDragSortCursorAdapter {

	public RiskDragSortCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
	}
}
