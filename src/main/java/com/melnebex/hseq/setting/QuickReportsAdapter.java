/*
 * Adapts a list of form names to a list view. Each row is the platform's simple_list_item_1 with
 * the name as its text.
 */
package com.melnebex.hseq.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/** One simple text row per quick report form name. */
public class QuickReportsAdapter extends BaseAdapter {

	private final Context context;
	private final List<String> names;

	/**
	 * The list is kept by reference, so changes made to it later show up after
	 * notifyDataSetChanged.
	 */
	public QuickReportsAdapter(Context context, List<String> names) {
		this.context = context;
		this.names = names;
	}

	@Override
	public int getCount() {
		return names.size();
	}

	@Override
	public Object getItem(int position) {
		return names.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids do not stay with a name when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is, and only its text is reset.
		View row = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
		((TextView) row.findViewById(android.R.id.text1)).setText(names.get(position));
		return row;
	}
}
