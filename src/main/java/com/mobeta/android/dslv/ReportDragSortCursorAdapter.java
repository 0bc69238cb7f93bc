package com.mobeta.android.dslv;

import android.content.Context;
import android.database.Cursor;

/** The reports archive's list adapter (the app's own, on DSLV's SimpleDragSortCursorAdapter). */
public class ReportDragSortCursorAdapter extends SimpleDragSortCursorAdapter {

	public ReportDragSortCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
	}
}
