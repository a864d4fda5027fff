/*
 * Adapter that lists LearningTagEntity names, one row per list element, from the list it was given
 * without copying it.
 */
package com.alvilix.learning;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvilix.cache.ImageLoader;
import com.alvilix.mlearning.R;

import java.util.List;

public class LearningTag2Adapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private ImageLoader loader;
	private final List<LearningTagEntity> list;
	
	public LearningTag2Adapter(Context context, List<LearningTagEntity> list){
		this.list = list;
		this.inflater = LayoutInflater.from(context);
		
		//设置文件缓存目录
		loader = new ImageLoader(context,"/learning");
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
		// The item id is just the row position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		//取记录
		LearningTagEntity tag_info = list.get(position);
		
		if(convertView == null){
			// Inflation and the background colour happen only for new rows; recycled rows keep
			// that colour.
			convertView = inflater.inflate(R.layout.menu_item_layout, null);
			
			//设置背景颜色
			convertView.setBackgroundColor(Color.parseColor("#F0F0F0"));
		}
		
		// Sets the tag and id on every call, recycled or not, so a click handler gets this row's
		// entity from getTag and its tid from getId.
		convertView.setTag(tag_info);
		convertView.setId(tag_info.tid);
		
		//设置标题
		final TextView view_title = (TextView) convertView.findViewById(R.id.item_text);
		view_title.setText(tag_info.name);
		
		return convertView;
	}
}
