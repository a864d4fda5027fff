/*
 * Shows a grid of picked images in a RecyclerView and appends a blank ImageItem as an "add" tile
 * while fewer images than the limit are present. setImages rebuilds the list from a copy of the
 * caller's data and records whether the tile was appended. bind uses that flag to draw the tile or
 * load the image. Clicks report the bound position, or -1 for the tile, to one listener. getImages
 * strips the tile back off.
 */
package com.alvilix.imagepicker;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.alvilix.mlearning.R;

import java.util.ArrayList;
import java.util.List;

public class ImagePickerAdapter extends RecyclerView.Adapter<ImagePickerAdapter.SelectedPicViewHolder> {

    public LayoutInflater inflater;
    public List<ImageItem> imageList;
    public Context context;
    /**
     * True exactly when the last entry of imageList is the blank placeholder; getImages and bind
     * both depend on it staying in step with the list.
     */
    public boolean addItemShown;

    public int selectLimit;

    public OnRecyclerViewItemClickListener onItemClickListener;

    public interface OnRecyclerViewItemClickListener {
        /**
         * 加号的thumbnail id = -1
         *
         * @param view     被点击的view
         * @param position 该view的位置
         */
        void onItemClick(View view, int position);
    }

    /**
     * The limit must be stored before setImages runs, because setImages compares the item count
     * against it to decide whether to append the add tile.
     */
    public ImagePickerAdapter(Context context, List<ImageItem> images, int maxNum) {
        this.context = context;
        this.selectLimit = maxNum;
        inflater = LayoutInflater.from(context);
        setImages(images);
    }

    /**
     * With a limit of 8 and 3 images the list holds 4 entries, so this returns a new list of the
     * first 3; with 8 images there is no tile and the internal list itself is returned.
     */
    public List<ImageItem> getImages(){
        List<ImageItem> imageItemList;
        if(addItemShown){
            imageItemList=  new ArrayList<>(imageList.subList(0, imageList.size()-1));
        }else{
            imageItemList = imageList;
        }
        return imageItemList;
    }

    @Override
    public int getItemCount() {
        return imageList.size();
    }

    public void setImages(List<ImageItem> data) {
        // Copying keeps the placeholder from being added to the caller's list, so the caller must
        // call this again whenever its own list changes.
        this.imageList = new ArrayList<>(data);
        // For example, 3 images against a limit of 8 gives a count of 3 < 8, so a tile is added; 8
        // images gives 8 < 8 false, so the grid holds only images.
        if (getItemCount() < selectLimit) {
            this.imageList.add(new ImageItem());
            addItemShown = true;
        } else {

            addItemShown = false;
        }
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnRecyclerViewItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public void onBindViewHolder(SelectedPicViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public SelectedPicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.imagepicker_image_item, parent, false);
        return new SelectedPicViewHolder(view);
    }

    public class SelectedPicViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView image;
        public int position;

        public SelectedPicViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.iv_img);
        }

        /**
         * The click listener is set on every bind because a recycled holder is reused for
         * different positions, and the position field is what onClick reports.
         */
        public void bind(int _position) {
            this.itemView.setOnClickListener(this);
            ImageItem imageItem = imageList.get(_position);
            //若显示添加button
            if (addItemShown && _position == getItemCount() - 1) {
                image.setImageResource(R.drawable.selector_image_add);
                // -1 marks the add tile for the listener and matches IMAGE_ITEM_ADD in the
                // activity.
                position = -1;
            } else {//否则显示图片
                // The context is cast to Activity here, so the adapter must be built with an
                // Activity context.
                ImagePicker.getInstance().getImageLoader()
                        .displayImage((Activity)context, imageItem.path, image, 0, 0);
                position = _position;
            }
        }

        @Override
        public void onClick(View v) {
            // With no listener set, clicks are ignored.
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(v, position);
            }
        }
    }
}
