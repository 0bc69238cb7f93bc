/*
 * Holds a list of tags and builds a padded TextView for each; onlyAddAll replaces the list and
 * fires the observers, which in FlowTagLayout rebuild every child.
 */
package no.melnebex.views.tag;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import no.melnebex.hseq.trollheim.R;

/** Shows each HSEQTagEntity as a TextView whose background follows its selected state. */
public class TagAdapter extends BaseAdapter {
	private final Context context;
	private final List<HSEQTagEntity> data = new ArrayList<>();

	public TagAdapter(Context context) {
		this.context = context;
	}

	/** Replaces the data and notifies observers. */
	public void onlyAddAll(List<HSEQTagEntity> list) {
		data.clear();
		data.addAll(list);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public HSEQTagEntity getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A passed TextView is reused; its padding, background, colour and text are all set again
		// below.
		TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		// Padding is 8 dp vertically and 16 dp horizontally, e.g. 16 and 32 px at density 2.
		int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
		tv.setPadding(2 * pad, pad, 2 * pad, pad);
		tv.setBackgroundResource(R.drawable.tag_bg);
		// Opaque black text, whatever the theme.
		tv.setTextColor(0xFF000000);
		tv.setText(data.get(position).getTitle());
		return tv;
	}
}
