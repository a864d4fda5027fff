/*
 * Adapts YcpxClassEntity items to ycpx_class_item rows. It fills the texts and starts a background
 * picture load through the shared ImageLoader that BaseApplication initialises. init takes the
 * caller's list by reference, so later changes to that list show on the next refresh.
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
 * Rows of the class list: picture, name, major and dates.
 */
public class YcpxClassAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * Starts empty, so getCount is 0 before init.
     */
    private List<YcpxClassEntity> items = new ArrayList<>();
    /**
     * A stub image shows while a picture loads. An empty picurl, which CreateFromJson produces
     * when the field is missing, shows the default photo, and a failed load shows the error image.
     * Pictures are cached in memory and on disk.
     */
    private final DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showStubImage(R.drawable.image_loader_stub).showImageForEmptyUri(R.drawable.info_default_photo)
            .showImageOnFail(R.drawable.image_loader_error).cacheInMemory(true).cacheOnDisc(true).build();

    public YcpxClassAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void init(List<YcpxClassEntity> list) {
        items = list;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // A position outside the list gives null instead of an exception.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row is refilled, and every text and the picture are set again so no values
        // from an earlier row remain.
        if (view == null)
            view = inflater.inflate(R.layout.ycpx_class_item, parent, false);
        // The dates are shown as given, joined as "start - end".
        YcpxClassEntity entity = items.get(position);
        ((TextView) view.findViewById(R.id.training_item_name)).setText(entity.classname);
        ((TextView) view.findViewById(R.id.training_item_type)).setText(entity.zymc);
        ((TextView) view.findViewById(R.id.training_item_date)).setText(entity.startdate + " - " + entity.enddate);
        // The picture loads in the background while the row is returned at once.
        ImageLoader.getInstance().displayImage(entity.picurl, (ImageView) view.findViewById(R.id.training_item_image), options);
        return view;
    }
}
