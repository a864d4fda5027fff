/*
 * Lets the user build up to eight images in a four-column grid, adding through the camera or album
 * and editing through a preview screen. Setup sets options on the shared ImagePicker singleton,
 * then wires an ImagePickerAdapter to this activity as click listener. The add tile opens a
 * two-choice dialog that starts ImageGridActivity. Any other tile opens ImagePreviewDelActivity.
 * onActivityResult merges or replaces selectedImages from the returned extras and pushes the list
 * back into the adapter.
 */
package com.alvilix.imagepicker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.lzy.imagepicker.ui.ImagePreviewDelActivity;
import com.lzy.imagepicker.view.CropImageView;
import com.alvilix.imageloader.GlideImageLoader;
import com.alvilix.mlearning.R;

import java.util.ArrayList;
import java.util.List;

/*
 *
 * @Description: 微信图片选择界面
 */
public class ImagePickerWxActivity extends AppCompatActivity implements ImagePickerAdapter.OnRecyclerViewItemClickListener {

    /**
     * The two request codes let onActivityResult tell a picker result from a preview result.
     */
    public static final int REQUEST_CODE_SELECT = 100;           //请求码
    public static final int REQUEST_CODE_PREVIEW = 101;           //请求码
    /**
     * Equal to the position the adapter reports for its add tile.
     */
    public static final int IMAGE_ITEM_ADD = -1;

    public ImagePickerAdapter adapter;

    public ArrayList<ImageItem> resultItems = null;
    /**
     * The activity owns this list; the adapter only holds a copy, so every change here is followed
     * by setImages.
     */
    public ArrayList<ImageItem> selectedImages;
    /**
     * Used both as the picker's limit and as the adapter's limit for showing the add tile.
     */
    public int selectLimit = 8;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imagepicker_weixin_layout);
        initImagePicker();
        initRecyclerView();
    }


    /**
     * The settings go on the ImagePicker singleton, so they apply to any picker screen started
     * later from this activity.
     */
    public final void initImagePicker() {
        ImagePicker imagePicker = ImagePicker.getInstance();
        imagePicker.setImageLoader(new GlideImageLoader());   //设置图片加载器
        imagePicker.setShowCamera(true);                      //显示拍照按钮
        imagePicker.setCrop(true);                           //允许裁剪
        imagePicker.setSaveRectangle(true);                   //是否按矩形区域保存
        imagePicker.setSelectLimit(selectLimit);              //选中数量限制
        imagePicker.setStyle(CropImageView.Style.RECTANGLE);  //裁剪框的形状
        imagePicker.setFocusWidth(800);                       //裁剪框的宽度。单位像素
        imagePicker.setFocusHeight(800);                      //裁剪框的高度。单位像素
        imagePicker.setOutPutX(1000);                         //保存文件的宽度。单位像素
        imagePicker.setOutPutY(1000);                         //保存文件的高度。单位像素
    }

    public final void initRecyclerView(){
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        selectedImages = new ArrayList<>();
        // The list starts empty, so the adapter's copy holds only the add tile at first.
        adapter = new ImagePickerAdapter(this, selectedImages, selectLimit);
        adapter.setOnItemClickListener(this);
        recyclerView.setLayoutManager(new GridLayoutManager(ImagePickerWxActivity.this, 4));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
    }


    /** 弹出底部框 */
    public final ImagePickerSelectDialog showSelectDialog(
            ImagePickerSelectDialog.SelectDialogListener listener, List<String> names) {
        ImagePickerSelectDialog dialog = new ImagePickerSelectDialog(this,
                R.style.transparentFrameWindowStyle, listener, names);
        // A dialog is not shown on a finishing activity, but it is still built and returned.
        if (!this.isFinishing()) {
            dialog.show();
        }
        return dialog;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == 1004) { //添加图片返回
            if (data != null && requestCode == REQUEST_CODE_SELECT) {
                // Picker results are appended to what is already selected.
                resultItems = (ArrayList<ImageItem>) data.getSerializableExtra("extra_result_items");
                if (resultItems != null) {
                    selectedImages.addAll(resultItems);
                    adapter.setImages(selectedImages);
                }
            }
        } else if (resultCode == 1005) {   //预览图片返回
            if (data != null && requestCode == REQUEST_CODE_PREVIEW) {
                // The list is cleared first so it ends up equal to the returned items, which drops
                // any image not in the result.
                resultItems = (ArrayList<ImageItem>) data.getSerializableExtra("extra_image_items");
                if (resultItems != null) {
                    selectedImages.clear();
                    selectedImages.addAll(resultItems);
                    adapter.setImages(selectedImages);
                }
            }
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        if (position != IMAGE_ITEM_ADD) {
            //打开预览
            Intent intentPreview = new Intent(this, ImagePreviewDelActivity.class);
            // The cast holds because getImages returns either a new ArrayList or the adapter's own
            // list, which setImages always creates as an ArrayList.
            intentPreview.putExtra("extra_image_items", (ArrayList<ImageItem>) adapter.getImages());
            // The placeholder is always last, so image positions index the same items in the list
            // sent to preview.
            intentPreview.putExtra("selected_image_position", position);
            intentPreview.putExtra("extra_from_items", true);
            startActivityForResult(intentPreview, REQUEST_CODE_PREVIEW);
        } else {
            List<String> names = new ArrayList<>();
            names.add("拍照");
            names.add("相册");
            showSelectDialog(new ImagePickerSelectDialog.SelectDialogListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    switch (position) {
                        case 0: // 直接调起相机
                            // The picker gets only the remaining room; with a limit of 8 and 3
                            // selected it allows 5. The add tile appears only while fewer than 8
                            // are selected, so this is at least 1. The singleton keeps this value,
                            // which is why each branch sets it again before starting the picker.
                            ImagePicker.getInstance().setSelectLimit(selectLimit - selectedImages.size());

                            Intent intent = new Intent(ImagePickerWxActivity.this, ImageGridActivity.class);
                            // Asks the grid screen to open the camera at once instead of showing
                            // the album.
                            intent.putExtra("TAKE", true); // 是否是直接打开相机
                            startActivityForResult(intent, REQUEST_CODE_SELECT);
                            break;
                        case 1:
                            ImagePicker.getInstance().setSelectLimit(selectLimit - selectedImages.size());

                            Intent intent1 = new Intent(ImagePickerWxActivity.this, ImageGridActivity.class);
                            startActivityForResult(intent1, REQUEST_CODE_SELECT);
                            break;
                    }

                }
            }, names);
        }
    }
}
