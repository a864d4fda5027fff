// Stand-in for the image picker library com.lzy.imagepicker (not on Maven Central): preview of the
// chosen pictures with a delete button; back returns what is left (result 1005, "extra_image_items").
package com.lzy.imagepicker.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;

import java.util.ArrayList;

public class ImagePreviewDelActivity extends Activity {
    ArrayList<ImageItem> images;
    int position;
    ImageView imageView;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        images = (ArrayList<ImageItem>) getIntent().getSerializableExtra("extra_image_items");
        if (images == null)
            images = new ArrayList<>();
        position = getIntent().getIntExtra("selected_image_position", 0);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Shows one picture with no swiping; the library pages through them.
        imageView = new ImageView(this);
        root.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button delete = new Button(this);
        delete.setText("删除");
        delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Deletes at once; the library asks for confirmation first.
                if (position < images.size())
                    images.remove(position);
                if (images.isEmpty())
                    onBackPressed();
                else
                    show(Math.min(position, images.size() - 1));
            }
        });
        root.addView(delete);
        setContentView(root);
        show(Math.max(0, Math.min(position, images.size() - 1)));
    }

    void show(int index) {
        position = index;
        if (index < images.size())
            ImagePicker.getInstance().getImageLoader().displayImagePreview(this, images.get(index).path, imageView, 0, 0);
    }

    @Override
    public void onBackPressed() {
        setResult(1005, new Intent().putExtra("extra_image_items", images));
        finish();
    }
}
