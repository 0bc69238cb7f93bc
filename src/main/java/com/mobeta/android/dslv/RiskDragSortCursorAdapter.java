package com.mobeta.android.dslv;

import android.content.Context;
import android.database.Cursor;

/** The SJA risk list adapter (the app's own, on DSLV's SimpleDragSortCursorAdapter). */
public class RiskDragSortCursorAdapter extends SimpleDragSortCursorAdapter {

	public RiskDragSortCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
	}

	/** Swaps the rows at from and to. */
	@Override
	public void drop(int from, int to) {
		super.drop(from, to);
		// DSLV's drop moves a row and shifts those between; moving the displaced row back makes it a
		// swap, matching SJAActivity's Collections.swap of its risk list.
		if (from < to) {
			super.drop(to - 1, from);
		} else if (from > to) {
			super.drop(to + 1, from);
		}
	}
}
