/*
 * Adapts YcpxCourseEntity items to ycpx_course_item rows with a name, a length and a picture
 * loaded through ImageLoader. init takes the caller's list by reference. remove_all swaps in a new
 * empty list and leaves that caller list untouched. Neither method notifies the list view.
 */
package com.solbemex.ycpx;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvilix.mlearning.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a course list: picture, name and length.
 */
public class YcpxCourseAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private List<YcpxCourseEntity> items = new ArrayList<>();
    /**
     * Unlike the class list, an empty picture url shows the same stub as a load in progress. A
     * failed load shows the error image.
     */
    private final DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showStubImage(R.drawable.image_loader_stub).showImageForEmptyUri(R.drawable.image_loader_stub)
            .showImageOnFail(R.drawable.image_loader_error).cacheInMemory(true).cacheOnDisc(true).build();

    public YcpxCourseAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void init(List<YcpxCourseEntity> list) {
        items = list;
    }

    public void remove_all() {
        items = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // A position outside the list gives null.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row is refilled with this course's values.
        if (view == null)
            view = inflater.inflate(R.layout.ycpx_course_item, parent, false);
        // The length is coulength followed by a fixed unit suffix, so 45 gives "45" and then that
        // suffix.
        YcpxCourseEntity entity = items.get(position);
        ((TextView) view.findViewById(R.id.ycpx_course_name)).setText(entity.lessonname);
        ((TextView) view.findViewById(R.id.ycpx_course_length)).setText(entity.coulength + "分钟");
        // The picture loads in the background, and caching works as set in options.
        ImageLoader.getInstance().displayImage(entity.coupicurl, (ImageView) view.findViewById(R.id.ycpx_course_image), options);
        return view;
    }
}
