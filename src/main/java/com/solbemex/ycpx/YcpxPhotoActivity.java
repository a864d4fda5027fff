/*
 * Lets the user take or pick one photo, crop it to a set output size, preview it and upload it.
 * onCreate reads its settings from intent extras: record id, preview and upload URLs, style bits,
 * output size and labels. It then sizes the preview view, shows the existing photo and configures
 * the shared ImagePicker singleton. The change button opens a select dialog that launches
 * ImageGridActivity, and onActivityResult stores the chosen file in imagePath. The submit button
 * Base64-encodes that file into an encrypted JSON param and posts it as a multipart form to
 * uploadUrl, closing the activity when the result code is 0.
 */
package com.solbemex.ycpx;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.solbemex.common.BaseApplication;
import com.solbemex.login.LoginEntity;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.lzy.imagepicker.view.CropImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.alvilix.common.rpc.ServiceRequestAsync;
import com.alvilix.common.rpc.ServiceRequestHelper;
import com.alvilix.common.rpc.ServiceRequestResult;
import com.alvilix.imageloader.GlideImageLoader;
import com.alvilix.imagepicker.ImagePickerSelectDialog;
import com.alvilix.mlearning.R;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.MultipartBody;

import org.json.JSONException;
import org.json.JSONObject;

public class YcpxPhotoActivity extends AppCompatActivity {
    /**
     * Bit values tested against styleFlags with a mask. A "style" extra of 3 sets both this bit
     * and FUNC_STYLE_OLD_INTERFACE.
     */
    public static final int FUNC_STYLE_NO_BACK = 1;
    public static final int FUNC_STYLE_OLD_INTERFACE = 2;
    /**
     * Unlike REQUEST_CODE_SELECT, this code is not used by any method in this class.
     */
    public static final int REQUEST_CODE_PREVIEW = 101;
    public static final int REQUEST_CODE_SELECT = 100;

    /**
     * The query and the upload each have their own request object, so an upload is not refused
     * while the preview query is still running.
     */
    public ServiceRequestAsync queryRequest = new ServiceRequestAsync(2);
    /**
     * Bit set read from the "style" extra in onCreate and tested by onBackPressed, the back button
     * setup, the submit handler and the preview setup.
     */
    public int styleFlags = 0;

    public DisplayImageOptions displayOptions;
    /**
     * Stays null until onActivityResult receives a picked image; the submit handler does nothing
     * while it is null.
     */
    public String imagePath;
    public int outputHeight = 0;
    /**
     * Target crop size in pixels, passed to the picker as its output size and used for the aspect
     * ratios of the crop frame and preview.
     */
    public int outputWidth = 0;

    public ImageView personImageView;
    /**
     * Used in two ways: as a direct image URL in the old-interface style, otherwise as the POST
     * endpoint of query_image.
     */
    public String previewUrl;
    /**
     * Optional record id from the "id" extra; when it is null, the query and upload params carry
     * no "id" field.
     */
    public String recordId;
    public String uploadUrl;
    public ServiceRequestAsync uploadRequest = new ServiceRequestAsync(2);

    /**
     * The 300x300 defaults match the fallbacks in onCreate, which overwrites them from the intent.
     * Memory and disc caching are off in the display options, so each show loads the image again.
     */
    public YcpxPhotoActivity() {
        this.outputWidth = 300;
        this.outputHeight = 300;

        this.displayOptions = new DisplayImageOptions.Builder()
            .showStubImage(R.drawable.image_loader_stub)
            .showImageForEmptyUri(R.drawable.image_loader_stub)
            .showImageOnFail(R.drawable.image_loader_stub)
            .cacheInMemory(false)
            .cacheOnDisc(false)
            .build();
    }

    /**
     * Static bridges that let the anonymous listeners in onCreate reach the dialog helper and the
     * instance fields.
     */
    public static ImagePickerSelectDialog createSelectDialog(YcpxPhotoActivity ycpxPhotoActivity, ImagePickerSelectDialog.SelectDialogListener selectDialogListener, List<String> list) {
        return ycpxPhotoActivity.showSelectDialog(selectDialogListener, list);
    }

    public static String getImagePath(YcpxPhotoActivity ycpxPhotoActivity) {
        return ycpxPhotoActivity.imagePath;
    }

    public static int getStyleFlags(YcpxPhotoActivity ycpxPhotoActivity) {
        return ycpxPhotoActivity.styleFlags;
    }

    /**
     * Reads the whole file into one array sized to the file length, then encodes it as a single
     * Base64 line. NO_WRAP keeps line breaks out of the JSON string value.
     */
    public static String encodeBase64File(String path) throws Exception {
        File file = new File(path);
        FileInputStream inputFile = new FileInputStream(file);
        byte[] buffer = new byte[((int) file.length())];
        inputFile.read(buffer);
        inputFile.close();
        return Base64.encodeToString(buffer, Base64.NO_WRAP);
    }

    /**
     * Produces the JSON query body with "stuid" and an "id" only when recordId is set. Any
     * exception yields an empty string, which query_image still encrypts and sends.
     */
    public String build_param_query_image(String stuid) {
        JSONObject json_obj = new JSONObject();
        try {
            json_obj.put("stuid", stuid);
            if (this.recordId != null) {
                json_obj.put("id", this.recordId);
            }
            return json_obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        } catch (Exception e2) {
            e2.printStackTrace();
            return "";
        }
    }

    /**
     * Upload body: the student id from the login entity, a fixed "jpg" type and the Base64 image
     * bytes. Any failure, including a file that cannot be read, returns "" instead of throwing.
     */
    public String build_param_upload_image(BaseApplication baseapp, String path, String recordid) {
        JSONObject json_obj = new JSONObject();
        LoginEntity entity = baseapp.getLoginEntity();
        try {
            String picStream = encodeBase64File(path);
            json_obj.put("stuid", entity.stuid);
            json_obj.put("picType", "jpg");
            json_obj.put("picStream", picStream);
            if (recordid != null) {
                json_obj.put("id", recordid);
            }
            return json_obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        } catch (Exception e2) {
            e2.printStackTrace();
            return "";
        }
    }

    /**
     * TypedValue scales dp by the screen density; at density 2.0, 222 dp gives 444 px. The result
     * is truncated by the int cast.
     */
    public final int dpToPx(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Must run after onCreate has read the width and height extras, otherwise the crop uses the
     * constructor defaults.
     */
    public final void configureImagePicker() {
        // Fit the crop frame to the output aspect ratio within a 600x800 box
        float aspectRatio = ((float) this.outputWidth) / ((float) this.outputHeight);
        float focusWidth = 600.0f;
        float focusHeight = 800.0f;
        // 0.75 is the box ratio 600/800. With 300x300 (ratio 1.0) the frame becomes 600x600. With
        // 300x600 (ratio 0.5) the height stays 800 and the width becomes 400.
        if (aspectRatio >= 0.75f) {
            focusHeight = (float) ((int) (600.0f / aspectRatio));
        } else {
            focusWidth = (float) ((int) (aspectRatio * 800.0f));
        }

        // The picker is a process-wide singleton, so these settings stay in effect for later
        // picker use until something changes them.
        ImagePicker imagePicker = ImagePicker.getInstance();
        imagePicker.setImageLoader(new GlideImageLoader());
        imagePicker.setShowCamera(true);
        imagePicker.setCrop(true);
        imagePicker.setSaveRectangle(true);
        imagePicker.setSelectLimit(1);
        imagePicker.setStyle(CropImageView.Style.RECTANGLE);
        imagePicker.setFocusWidth((int) focusWidth);
        imagePicker.setFocusHeight((int) focusHeight);
        imagePicker.setOutPutX(this.outputWidth);
        imagePicker.setOutPutY(this.outputHeight);
    }

    public final ImagePickerSelectDialog showSelectDialog(ImagePickerSelectDialog.SelectDialogListener listener, List<String> names) {
        ImagePickerSelectDialog selectDialog = new ImagePickerSelectDialog(this, R.style.transparentFrameWindowStyle, listener, names);
        // The dialog is still created and returned when the activity is finishing, but it is not
        // shown.
        if (!isFinishing()) {
            selectDialog.show();
        }
        return selectDialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ArrayList<ImageItem> images;
        // A result is accepted only for REQUEST_CODE_SELECT, with the picker's result code 1004
        // and a non-null intent. Anything else leaves imagePath unchanged.
        if (resultCode == 1004 && data != null && requestCode == REQUEST_CODE_SELECT) {
            images = (ArrayList) data.getSerializableExtra("extra_result_items");
            if (images != null && images.size() >= 1) {
                // Only the first item is taken; the picker was limited to one selection.
                this.imagePath = images.get(0).path;
                ImageLoader.getInstance().displayImage(Uri.fromFile(new File(this.imagePath)).toString(), this.personImageView, this.displayOptions);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // With FUNC_STYLE_NO_BACK set, the system back key is ignored, matching the hidden back
        // button, so the screen can only close through a successful upload.
        if ((this.styleFlags & FUNC_STYLE_NO_BACK) == 0) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.person_photo_layout);
        this.recordId = getIntent().getStringExtra("id");
        this.previewUrl = getIntent().getStringExtra("url_preview");
        this.uploadUrl = getIntent().getStringExtra("url_upload");
        // Defaults apply when extras are missing: style 0 (no bits), size 300x300. Null title, tip
        // or button texts are passed straight to setText.
        this.styleFlags = getIntent().getIntExtra("style", 0);
        this.outputWidth = getIntent().getIntExtra("width", 300);
        this.outputHeight = getIntent().getIntExtra("height", 300);
        String titleString = getIntent().getStringExtra("title");
        String tipString = getIntent().getStringExtra("tips");
        String buttonName = getIntent().getStringExtra("button_name");
        ((TextView) findViewById(com.alvilix.common.R.id.tv_des)).setText(titleString);
        ((TextView) findViewById(R.id.btn_fix)).setText(buttonName);
        ((TextView) findViewById(R.id.person_tips)).setText(tipString);
        if ((this.styleFlags & FUNC_STYLE_NO_BACK) == FUNC_STYLE_NO_BACK) {
            findViewById(com.alvilix.common.R.id.btn_back).setVisibility(View.GONE);
        }
        findViewById(com.alvilix.common.R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                YcpxPhotoActivity.this.finish();
            }
        });
        findViewById(R.id.btn_fix).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Position 0 of this list is the camera choice and position 1 the gallery choice;
                // the item handler below depends on that order.
                final List<String> names = new ArrayList();
                names.add("拍照");
                names.add("相册");
                YcpxPhotoActivity.createSelectDialog(YcpxPhotoActivity.this, new ImagePickerSelectDialog.SelectDialogListener() {
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        Intent intent;
                        if (position == 0) {
                            // Camera path: with CAMERA granted it opens the picker at once.
                            // Otherwise it shows an explanation dialog first.
                            if (ContextCompat.checkSelfPermission(YcpxPhotoActivity.this, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
                                ImagePicker.getInstance().setSelectLimit(1);
                                ImagePicker.getInstance().setMultiMode(false);
                                intent = new Intent(YcpxPhotoActivity.this, ImageGridActivity.class);
                                // This extra is added only in the camera branch; the gallery
                                // branch starts the same activity without it.
                                intent.putExtra("TAKE", true);
                                YcpxPhotoActivity.this.startActivityForResult(intent, REQUEST_CODE_SELECT);
                                return;
                            }
                            AlertDialog.Builder dialog = new AlertDialog.Builder(YcpxPhotoActivity.this);
                            dialog.setTitle("权限申请");
                            dialog.setMessage("设置头像功能需要获取相机访问权限，用于拍摄头像，请允许获取相机访问权限！");
                            // The positive button starts the same picker intent as the granted
                            // branch; the negative one only shows a toast.
                            dialog.setPositiveButton("允许", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ImagePicker.getInstance().setSelectLimit(1);
                                    ImagePicker.getInstance().setMultiMode(false);
                                    Intent intent = new Intent(YcpxPhotoActivity.this, ImageGridActivity.class);
                                    intent.putExtra("TAKE", true);
                                    YcpxPhotoActivity.this.startActivityForResult(intent, REQUEST_CODE_SELECT);
                                }
                            });
                            dialog.setNegativeButton("不允许", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    YcpxPhotoActivity.this.showToast("权限被禁止，无法打开相机");
                                }
                            });
                            Dialog cameraDialog = dialog.create();
                            // Not cancelable, so the user must choose one of the two buttons.
                            cameraDialog.setCancelable(false);
                            cameraDialog.show();
                        } else if (position == 1) {
                            // Gallery path: the same pattern, gated on WRITE_EXTERNAL_STORAGE,
                            // with its own explanation dialog and toast.
                            if (ContextCompat.checkSelfPermission(YcpxPhotoActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                                ImagePicker.getInstance().setSelectLimit(1);
                                ImagePicker.getInstance().setMultiMode(false);
                                intent = new Intent(YcpxPhotoActivity.this, ImageGridActivity.class);
                                YcpxPhotoActivity.this.startActivityForResult(intent, REQUEST_CODE_SELECT);
                                return;
                            }
                            AlertDialog.Builder dialog1 = new AlertDialog.Builder(YcpxPhotoActivity.this);
                            dialog1.setTitle("权限申请");
                            dialog1.setMessage("设置头像功能需要获取相册访问权限，用于访问相册，请允许获取相册访问权限！");
                            dialog1.setPositiveButton("允许", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ImagePicker.getInstance().setSelectLimit(1);
                                    ImagePicker.getInstance().setMultiMode(false);
                                    Intent intent = new Intent(YcpxPhotoActivity.this, ImageGridActivity.class);
                                    YcpxPhotoActivity.this.startActivityForResult(intent, REQUEST_CODE_SELECT);
                                }
                            });
                            dialog1.setNegativeButton("不允许", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    YcpxPhotoActivity.this.showToast("权限被禁止，无法选择本地图片");
                                }
                            });
                            Dialog albumDialog = dialog1.create();
                            albumDialog.setCancelable(false);
                            albumDialog.show();
                        }
                    }
                }, names);
            }
        });
        Button btn_ok = (Button) findViewById(com.alvilix.common.R.id.btn_ok);
        btn_ok.setText("提交");
        btn_ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Nothing happens until a picture has been picked. The FUNC_STYLE_OLD_INTERFACE
                // bit selects upload_image_old instead of upload_image.
                if (YcpxPhotoActivity.getImagePath(YcpxPhotoActivity.this) != null) {
                    if ((YcpxPhotoActivity.getStyleFlags(YcpxPhotoActivity.this) & FUNC_STYLE_OLD_INTERFACE) == FUNC_STYLE_OLD_INTERFACE) {
                        YcpxPhotoActivity.this.upload_image_old(YcpxPhotoActivity.getImagePath(YcpxPhotoActivity.this));
                    } else {
                        YcpxPhotoActivity.this.upload_image(YcpxPhotoActivity.getImagePath(YcpxPhotoActivity.this));
                    }
                }
            }
        });
        // Fit the preview to the output aspect ratio within a 222x296 dp box
        float aspectRatio = ((float) this.outputWidth) / ((float) this.outputHeight);
        float previewWidth = 222.0f;
        float previewHeight = 296.0f;
        // 222/296 is also 0.75. A 300x300 output gives a 222x222 dp preview; a 300x600 output
        // gives 148x296 dp.
        if (aspectRatio >= 0.75f) {
            previewHeight = (float) ((int) (222.0f / aspectRatio));
        } else {
            previewWidth = (float) ((int) (aspectRatio * 296.0f));
        }
        this.personImageView = (ImageView) findViewById(R.id.person_image);
        // The cast assumes the person_image view sits in a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.personImageView.getLayoutParams();
        layoutParams.width = dpToPx(this, previewWidth);
        layoutParams.height = dpToPx(this, previewHeight);
        this.personImageView.setLayoutParams(layoutParams);
        // Old interface: previewUrl is shown directly if it is non-empty. Otherwise previewUrl is
        // queried and the returned URL is shown.
        if ((this.styleFlags & FUNC_STYLE_OLD_INTERFACE) == FUNC_STYLE_OLD_INTERFACE) {
            if (this.previewUrl != null && !this.previewUrl.isEmpty()) {
                ImageLoader.getInstance().displayImage(this.previewUrl, this.personImageView, this.displayOptions);
            }
        } else {
            query_image();
        }
        // Called last so the picker uses the output size read from the intent.
        configureImagePicker();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Expects a JSON object whose "data" string is an image URI. An empty or missing value still
     * returns true, and only a parse error returns false.
     */
    public boolean parse_query_image_data(String data) {
        try {
            String imgData = new JSONObject(data).optString("data", "");
            if (!imgData.isEmpty()) {
                ImageLoader.getInstance().displayImage(imgData, this.personImageView, this.displayOptions);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void query_image() {
        // A query already in progress causes the call to be skipped rather than queued.
        if (!this.queryRequest.isRequesting()) {
            this.queryRequest.setToken(BaseApplication.getInstance().getLoginEntity().uaa_token);
            this.queryRequest.setRequestListener(this, new ServiceRequestAsync.OnServiceRequestListener() {
                public void onCompletion(int id, int status, ServiceRequestResult result, String value) {
                    // The response is parsed only when status is 0; other statuses leave the
                    // preview as it is.
                    if (status == 0) {
                        YcpxPhotoActivity.this.parse_query_image_data(value);
                    }
                }
            }, false);
            // The stuid comes from the login entity; the encrypted JSON is sent as the form field
            // "param" to previewUrl.
            String sparam = ServiceRequestHelper.encryptParam(build_param_query_image(BaseApplication.getInstance().getLoginEntity().stuid), 2, 2);
            this.queryRequest.openPost(this.previewUrl, new FormBody.Builder().add("param", sparam).build(), 0);
        }
    }

    public void showToast(String text) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Skipped while an upload is already running, which guards against double taps on submit.
     */
    public void upload_image(String local_image_path) {
        if (!this.uploadRequest.isRequesting()) {
            String param = build_param_upload_image(BaseApplication.getInstance(), local_image_path, this.recordId);
            param = ServiceRequestHelper.encryptParam(param, 2, 2);
            // The encrypted JSON is sent as the single "param" part of a multipart form with a
            // fixed boundary string.
            MultipartBody requestBody = new MultipartBody.Builder("AaB03x").setType(MultipartBody.FORM).addFormDataPart("param", param).build();
            this.uploadRequest.setTimeout(30, 120, 0);
            this.uploadRequest.setToken(BaseApplication.getInstance().getLoginEntity().uaa_token);
            this.uploadRequest.setRequestListener(this, new ServiceRequestAsync.OnServiceRequestListener() {
                public void onCompletion(int id, int status, ServiceRequestResult result, String value) {
                    // Only result code 0 counts as success: it shows a toast and finishes the
                    // activity. Any other code leaves the screen open so the user can resubmit.
                    if (result.code == 0) {
                        Toast.makeText(YcpxPhotoActivity.this, "照片上传成功！", Toast.LENGTH_LONG).show();
                        YcpxPhotoActivity.this.finish();
                    }
                }
            }, true);
            this.uploadRequest.openPostMulti(this.uploadUrl, requestBody, 0, "正在提交照片数据...");
        }
    }

    /**
     * Builds the same param, timeout, token, listener and multipart body as upload_image, and
     * posts to the same uploadUrl.
     */
    public void upload_image_old(String local_image_path) {
        if (!this.uploadRequest.isRequesting()) {
            String param = build_param_upload_image(BaseApplication.getInstance(), local_image_path, this.recordId);
            param = ServiceRequestHelper.encryptParam(param, 2, 2);
            MultipartBody requestBody = new MultipartBody.Builder("AaB03x").setType(MultipartBody.FORM).addFormDataPart("param", param).build();
            this.uploadRequest.setTimeout(30, 120, 0);
            this.uploadRequest.setToken(BaseApplication.getInstance().getLoginEntity().uaa_token);
            this.uploadRequest.setRequestListener(this, new ServiceRequestAsync.OnServiceRequestListener() {
                public void onCompletion(int id, int status, ServiceRequestResult result, String value) {
                    if (result.code == 0) {
                        Toast.makeText(YcpxPhotoActivity.this, "照片上传成功！", Toast.LENGTH_LONG).show();
                        YcpxPhotoActivity.this.finish();
                    }
                }
            }, true);
            this.uploadRequest.openPostMulti(this.uploadUrl, requestBody, 0, "正在提交照片数据...");
        }
    }
}
