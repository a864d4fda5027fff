/*
 * Backs a list of course comments, filled by remove_all and append and then read by the list view
 * through getCount and getView. Neither remove_all nor append calls notifyDataSetChanged, so after
 * changing the rows the caller must notify the adapter or the list keeps its old count. Each row's
 * layout is inflated once and reused. On every bind its three texts are set from the entity and
 * its picture is handed to the shared image loader, which uses one placeholder for stub, empty and
 * failed loads.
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
 * Rows of a course's comments: picture, name, time and text.
 */
public class YcpxCourseCommentAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<YcpxCourseCommentEntity> items = new ArrayList<>();
    /**
     * Built once per adapter and shared by every row; pictures are kept in both the memory and the
     * disc cache.
     */
    private final DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showStubImage(R.drawable.info_default_photo).showImageForEmptyUri(R.drawable.info_default_photo)
            .showImageOnFail(R.drawable.info_default_photo).cacheInMemory(true).cacheOnDisc(true).build();

    public YcpxCourseCommentAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void remove_all() {
        items.clear();
    }

    public void append(YcpxCourseCommentEntity entity) {
        items.add(entity);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions give null instead of throwing: with three rows, getItem(3) and
        // getItem(-1) both return null.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Only a null view is inflated. A recycled view already has the row layout, and every
        // field below is overwritten, so no text from the previous entity remains.
        if (view == null)
            view = inflater.inflate(R.layout.learning_comment_item_layout, parent, false);
        // Unlike getItem, this indexes the list directly and throws for a position outside it.
        YcpxCourseCommentEntity entity = items.get(position);
        ((TextView) view.findViewById(R.id.learn_comment_username)).setText(entity.uname);
        ((TextView) view.findViewById(R.id.learn_comment_ctime)).setText(entity.pltime);
        ((TextView) view.findViewById(R.id.learn_comment)).setText(entity.content);
        // Runs on every bind, recycled views included, so the stub picture shows in this row until
        // its own picture arrives.
        ImageLoader.getInstance().displayImage(entity.picurl, (ImageView) view.findViewById(R.id.learn_comment_userimg), options);
        return view;
    }
}
