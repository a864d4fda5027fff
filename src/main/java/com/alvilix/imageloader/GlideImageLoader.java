/*
 * Implements the picker's ImageLoader with Glide, turning each path into a file Uri. The grid
 * version shows a stub drawable while loading and an error drawable on failure. The preview
 * version loads the same file with neither.
 */
package com.alvilix.imageloader;

import android.app.Activity;
import android.net.Uri;
import android.widget.ImageView;

import com.alvilix.mlearning.R;
import com.bumptech.glide.Glide;
import com.lzy.imagepicker.loader.ImageLoader;

import java.io.File;

/**
 * The image picker's loader: shows local picture files with Glide.
 */
public class GlideImageLoader implements ImageLoader {

    @Override
    public void displayImage(Activity activity, String path, ImageView imageView, int width, int height) {
        Glide.with(activity).load(Uri.fromFile(new File(path)))
                .placeholder(R.drawable.image_loader_stub)
                .error(R.drawable.image_loader_error)
                .into(imageView);
    }

    @Override
    public void displayImagePreview(Activity activity, String path, ImageView imageView, int width, int height) {
        Glide.with(activity).load(Uri.fromFile(new File(path))).into(imageView);
    }
}
