// Stand-in for the image picker library com.lzy.imagepicker (not on Maven Central): its picture chooser.
// The device's own camera (extra "TAKE") or its own picture picker stands in for the grid; the
// chosen picture is cropped to the focus frame's shape and the output size as ImagePicker says.
package com.lzy.imagepicker.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class ImageGridActivity extends Activity {
    static final int REQUEST_CAMERA = 1001;
    static final int REQUEST_PICK = 1002;

    /** Where the camera writes the picture. */
    public File takeImageFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            return;
        Intent intent;
        if (getIntent().getBooleanExtra("TAKE", false)) {
            // The photo stays in the app cache; the library saves it to shared storage and adds it
            // to the gallery.
            takeImageFile = newFile("camera", ".jpg");
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".imagepicker.provider", takeImageFile);
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            start(intent, REQUEST_CAMERA);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, ImagePicker.getInstance().isMultiMode());
            start(intent, REQUEST_PICK);
        }
    }

    private void start(Intent intent, int request) {
        try {
            startActivityForResult(intent, request);
        } catch (Exception e) {
            Toast.makeText(this, "没有可用的相机或相册", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private File newFile(String prefix, String suffix) {
        File dir = new File(getCacheDir(), "imagepicker");
        dir.mkdirs();
        return new File(dir, prefix + "_" + System.currentTimeMillis() + suffix);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ArrayList<ImageItem> items = new ArrayList<>();
        try {
            if (resultCode == RESULT_OK && requestCode == REQUEST_CAMERA && takeImageFile.length() > 0) {
                items.add(item(takeImageFile.getAbsolutePath()));
            } else if (resultCode == RESULT_OK && requestCode == REQUEST_PICK && data != null) {
                ClipData clip = data.getClipData();
                int limit = ImagePicker.getInstance().getSelectLimit();
                if (clip != null) {
                    // Extra pictures are dropped silently; the library's grid stops selection at
                    // the limit with a message.
                    for (int i = 0; i < clip.getItemCount() && items.size() < limit; i++)
                        items.add(item(copy(clip.getItemAt(i).getUri())));
                } else if (data.getData() != null) {
                    items.add(item(copy(data.getData())));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "读取图片失败", Toast.LENGTH_SHORT).show();
            items.clear();
        }
        if (items.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            // only a single picture is cropped, as in the library
            if (items.size() == 1 && ImagePicker.getInstance().isCrop() && !ImagePicker.getInstance().isMultiMode())
                items.get(0).path = crop(items.get(0).path);
            setResult(1004, new Intent().putExtra("extra_result_items", items));
        }
        finish();
    }

    private static ImageItem item(String path) {
        ImageItem item = new ImageItem();
        item.path = path;
        return item;
    }

    private String copy(Uri uri) throws Exception {
        // Returns a cache copy's path with an .img suffix; the library returns the picture's own
        // file path.
        File file = newFile("pick", ".img");
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        }
        return file.getAbsolutePath();
    }

    /** The middle part of the picture in the focus frame's shape, scaled to the output size. */
    private String crop(String path) {
        ImagePicker picker = ImagePicker.getInstance();
        Bitmap source;
        try (InputStream in = new FileInputStream(path)) {
            source = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            source = null;
        }
        if (source == null)
            return path;
        // The frame is always centred with no user step; the library's crop screen lets the user
        // move and zoom under it.
        int w = source.getWidth(), h = source.getHeight();
        float frame = (float) picker.getFocusWidth() / picker.getFocusHeight();
        if ((float) w / h > frame)
            w = Math.round(h * frame);
        else
            h = Math.round(w / frame);
        Bitmap part = Bitmap.createBitmap(source, (source.getWidth() - w) / 2, (source.getHeight() - h) / 2, w, h);
        Bitmap out = Bitmap.createScaledBitmap(part, picker.getOutPutX(), picker.getOutPutY(), true);
        File file = newFile("crop", ".jpg");
        try (OutputStream stream = new FileOutputStream(file)) {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            out.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            jpeg.writeTo(stream);
        } catch (Exception e) {
            e.printStackTrace();
            return path;
        }
        return file.getAbsolutePath();
    }
}
