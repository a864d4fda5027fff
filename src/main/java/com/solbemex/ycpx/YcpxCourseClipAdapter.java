/*
 * Adapts YcpxCourseClipEntity items to ycpx_clip_item rows and keeps one highlighted index.
 * Callers find a clip with findCourse, mark it with setCurrentItem and change its progress with
 * setItemPercent. These calls only change state; the rows show it after the caller refreshes the
 * list.
 */
package com.solbemex.ycpx;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvilix.mlearning.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a course's clips: name, type and the percent watched; the clip playing now is
 * highlighted (setCurrentItem, -1 for none).
 */
public class YcpxCourseClipAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private List<YcpxCourseClipEntity> items = new ArrayList<>();
    /**
     * -1 never matches a position, so no row is highlighted until setCurrentItem is called.
     */
    private int current = -1;

    public YcpxCourseClipAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void init(List<YcpxCourseClipEntity> list) {
        items = list;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** Index of the clip with this couwareid, or -1. */
    public int findCourse(String couwareid) {
        // A linear scan that returns the first match. equals is called on each item's couwareid,
        // so every item needs a non-null one.
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).couwareid.equals(couwareid))
                return i;
        return -1;
    }

    public void setCurrentItem(int position) {
        current = position;
    }

    public int getItemType(int position) {
        // This method, getItemPercent and setItemPercent call List.get directly, so an index
        // outside the list throws IndexOutOfBoundsException.
        return items.get(position).type;
    }

    public int getItemPercent(int position) {
        return items.get(position).percent;
    }

    /**
     * Both fields are written on the shared entity, so the caller's list sees the change as well.
     */
    public void setItemPercent(int position, int type, int percent) {
        items.get(position).type = type;
        items.get(position).percent = percent;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null)
            view = inflater.inflate(R.layout.ycpx_clip_item, parent, false);
        YcpxCourseClipEntity clip = items.get(position);
        TextView name = view.findViewById(R.id.ycpx_clip_name);
        name.setText(clip.couwarename);
        // The current clip's name is blue and every other name near-black. Both colours are set
        // every time, so a recycled view never keeps an old highlight. The type goes through
        // getTypeString, and percent gets a % sign, so 40 shows as "40%".
        name.setTextColor(position == current ? Color.rgb(0x1e, 0x5a, 0xa8) : Color.rgb(0x21, 0x21, 0x21));
        ((TextView) view.findViewById(R.id.ycpx_clip_type)).setText(YcpxCourseClipEntity.getTypeString(clip.type));
        ((TextView) view.findViewById(R.id.ycpx_clip_percent)).setText(clip.percent + "%");
        return view;
    }
}
