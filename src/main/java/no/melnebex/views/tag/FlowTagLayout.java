/*
 * Arranges the views an adapter supplies into wrapping rows and tracks which of them are selected.
 * setAdapter registers an observer, so every data change rebuilds the children through reload;
 * each child's click goes to onTagClick, which updates selected states under the checked mode and
 * reports every selected position. onMeasure and onLayout share arrange, which also records the
 * widest row in usedWidth for onMeasure to read.
 */
package no.melnebex.views.tag;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays the adapter's views out left to right, wrapping into rows. Tags can be selected by clicks
 * according to the checked mode (0 none, 1 single, 2 multiple).
 */
public class FlowTagLayout extends ViewGroup {
	/**
	 * Space between tags in a row and between rows: 8 dp in pixels, e.g. 16 px at density 2.
	 */
	private final int gap = (int) (8 * getResources().getDisplayMetrics().density);
	/**
	 * Any change or invalidation of the adapter's data rebuilds all children, dropping the user's
	 * clicks and restoring selection from the items' checked flags.
	 */
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			reload();
		}

		@Override
		public void onInvalidated() {
			reload();
		}
	};
	private ListAdapter adapter;
	private int checkedMode;
	private OnTagSelectListener listener;
	/**
	 * Width reached by the last arrange call, padding included; it is only meaningful right after
	 * arrange ran.
	 */
	private int usedWidth;

	public FlowTagLayout(Context context) {
		super(context);
	}

	public FlowTagLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 0 = tags cannot be selected, 1 = at most one selected, 2 = any number selected. */
	public void setTagCheckedMode(int mode) {
		checkedMode = mode;
	}

	public void setOnTagSelectListener(OnTagSelectListener listener) {
		this.listener = listener;
	}

	/** Shows the adapter's views, rebuilt whenever its data change; HSEQTagEntity items start selected when checked. */
	public void setAdapter(ListAdapter adapter) {
		// Unregistering the previous adapter stops its later changes from rebuilding this layout;
		// adapter must be non-null.
		if (this.adapter != null) this.adapter.unregisterDataSetObserver(observer);
		this.adapter = adapter;
		adapter.registerDataSetObserver(observer);
		reload();
	}

	private void reload() {
		removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each view is created fresh (convertView null), so no old child is reused.
			View child = adapter.getView(i, null, this);
			Object item = adapter.getItem(i);
			child.setSelected(item instanceof HSEQTagEntity && ((HSEQTagEntity) item).isChecked());
			final int position = i;
			// The captured position matches getChildAt(position) because reload removes all
			// children first and adds them in adapter order.
			child.setOnClickListener(v -> onTagClick(position));
			addView(child);
		}
	}

	private void onTagClick(int position) {
		// Mode 0 ignores clicks; any value other than 0 and 1 acts as multiple selection.
		if (checkedMode == 0) return;
		View clicked = getChildAt(position);
		boolean select = !clicked.isSelected();
		// In single mode, selecting clears all others first; clicking the selected tag only
		// deselects it, leaving none selected.
		if (checkedMode == 1 && select) {
			for (int i = 0; i < getChildCount(); i++) getChildAt(i).setSelected(false);
		}
		clicked.setSelected(select);
		// The listener gets all selected positions in ascending order, also after a deselect.
		List<Integer> selected = new ArrayList<>();
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i).isSelected()) selected.add(i);
		}
		if (listener != null) listener.onItemSelect(this, selected);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int unlimited = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < getChildCount(); i++) measureChild(getChildAt(i), widthMeasureSpec, unlimited);
		// An unspecified width gives arrange no wrap limit, so all tags go in one row.
		int height = arrange(widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : widthSize, false);
		// An exact width is taken as given; at-most takes the widest row capped by the limit, e.g.
		// rows up to 300 px under a 480 px limit measure 300.
		int width = widthMode == MeasureSpec.EXACTLY ? widthSize
				: widthMode == MeasureSpec.AT_MOST ? Math.min(usedWidth, widthSize) : usedWidth;
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Positions the children within the final width, which can differ from the width used
		// while measuring.
		arrange(r - l, true);
	}

	/** Places the children in rows within width (laying them out when apply); returns the height used. */
	private int arrange(int width, boolean apply) {
		int left = getPaddingLeft(), right = width - getPaddingRight();
		int x = left, y = getPaddingTop(), rowHeight = 0;
		usedWidth = left + getPaddingRight();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			// A tag wraps only if the row already holds one, so a tag wider than the row sits
			// alone. With right at 300, gap 16 and tags 120 wide: 0, then 136, then x 272 plus 120
			// exceeds 300, so it wraps.
			if (x > left && x + w > right) {
				x = left;
				y += rowHeight + gap;
				rowHeight = 0;
			}
			if (apply) child.layout(x, y, x + w, y + h);
			// Counts the tag's right edge plus right padding, not the trailing gap.
			usedWidth = Math.max(usedWidth, x + w + getPaddingRight());
			x += w + gap;
			rowHeight = Math.max(rowHeight, h);
		}
		// With no visible children the height is just the vertical padding.
		return y + rowHeight + getPaddingBottom();
	}
}
