package no.melnebex.views.tag;

import java.util.List;

/** Told the selected tag positions, ascending, after each tag click. */
public interface OnTagSelectListener {
	void onItemSelect(FlowTagLayout parent, List<Integer> selectedList);
}
