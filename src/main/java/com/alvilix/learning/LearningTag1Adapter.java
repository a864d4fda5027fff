/*
 * Feeds a list of tag entities to a ListView as single-text rows, painting the row at the selected
 * index lighter than the rest. The list is held by reference, so changes the caller makes to it
 * show up on the next redraw. The caller sets the highlighted row with setSelectItem and must then
 * have the list redrawn, since that setter only stores the index.
 */
package com.alvilix.learning;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvilix.mlearning.R;

import java.util.List;

/**
 * The first level of the tag popup: one text row per tag, the selected row highlighted (its
 * children are listed beside it by LearningTag2Adapter).
 */
public class LearningTag1Adapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final List<LearningTagEntity> list;
	/**
	 * Starts at 0, so the first row is highlighted before any selection is made.
	 */
	private int selectItem = 0;

	public LearningTag1Adapter(Context context, List<LearningTagEntity> list) {
		this.list = list;
		this.inflater = LayoutInflater.from(context);
	}

	public void setSelectItem(int position) {
		selectItem = position;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is simply its position, not anything taken from the entity.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(R.layout.menu_item_layout, null);
		// The background is set on every call because a recycled convertView still carries the
		// colour of the row it last showed.
		convertView.setBackgroundColor(Color.parseColor(position == selectItem ? "#F0F0F0" : "#D8D8D8"));
		((TextView) convertView.findViewById(R.id.item_text)).setText(list.get(position).name);
		return convertView;
	}
}
