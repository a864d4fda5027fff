/*
 * Tests YcpxPhotoActivity, which uploads a photo at a requested size for a record id. open passes
 * id P01, preview and upload addresses, a 300x400 target size and the screen texts, then waits for
 * the preview query to finish. The main test follows the whole path: the take-or-choose dialog,
 * the image picker in camera mode, a written camera file, the picker's result handed back, the
 * upload, and the preview on reopening.
 */
package com.solbemex.ycpx;

import static com.solbemex.AppTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvilix.imagepicker.ImagePickerSelectDialog;
import com.alvilix.mlearning.R;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.solbemex.AppTests;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import stubserver.LivePhotoScanApi;

@RunWith(RobolectricTestRunner.class)
public class YcpxPhotoActivityTest {
	static final String GATEWAY = "https://appgw.learning.example/modapp/photo/";

	private static YcpxPhotoActivity open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), YcpxPhotoActivity.class)
				.putExtra("id", "P01").putExtra("url_preview", GATEWAY + "preview").putExtra("url_upload", GATEWAY + "upload")
				.putExtra("width", 300).putExtra("height", 400).putExtra("title", "证件照").putExtra("tips", "请上传近期免冠照片")
				.putExtra("button_name", "拍照或选择");
		YcpxPhotoActivity activity = Robolectric.buildActivity(YcpxPhotoActivity.class, intent).setup().get();
		waitFor(() -> !activity.queryRequest.isRequesting());
		return activity;
	}

	@Test
	public void takesAPhotoCropsItUploadsItAndThePreviewShowsIt() throws Exception {
		StubServer server = AppTests.server();
		AppTests.logIn(server);
		// Granting CAMERA beforehand lets the camera choice go on to the picker.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		YcpxPhotoActivity activity = open();
		assertEquals("证件照", ((TextView) activity.findViewById(R.id.tv_des)).getText().toString());
		assertEquals("请上传近期免冠照片", ((TextView) activity.findViewById(R.id.person_tips)).getText().toString());

		// "拍照" in the take-or-choose dialog opens the picker in camera mode
		activity.findViewById(R.id.btn_fix).performClick();
		ImagePickerSelectDialog dialog = (ImagePickerSelectDialog) ShadowDialog.getLatestDialog();
		ListView list = dialog.findViewById(R.id.select_dialog_list);
		assertEquals("相册", list.getAdapter().getItem(1));
		// Row 0 is the camera choice and row 1 the album. Clicking row 0 starts ImageGridActivity
		// for a result.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ImageGridActivity.class.getName(), pick.intent.getComponent().getClassName());

		// the camera writes a 600x600 picture; the picker crops it to the 300x400 asked for
		ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class, pick.intent).setup().get();
		ShadowActivity.IntentForResult camera = shadowOf(grid).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Bitmap shot = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
		shot.eraseColor(Color.rgb(200, 60, 40));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		shot.compress(Bitmap.CompressFormat.PNG, 100, png);
		// The shot is written to takeImageFile, the file the picker expects the camera to fill,
		// before RESULT_OK is reported.
		Files.write(grid.takeImageFile.toPath(), png.toByteArray());
		shadowOf(grid).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// The picker finishes with code 1004. That code and its result intent are passed to the
		// photo activity as the picker's answer.
		assertEquals(1004, shadowOf(grid).getResultCode());
		shadowOf(activity).receiveResult(pick.intent, 1004, shadowOf(grid).getResultIntent());

		activity.findViewById(R.id.btn_ok).performClick();
		waitFor(activity::isFinishing);
		assertEquals("照片上传成功！", ShadowToast.getTextOfLatestToast());
		// The stored bytes decode to 300x400, so the 600x600 shot was cut to the requested size.
		// The pixel at (150, 200) keeps red 200 within 8, so the colour survived the round trip.
		byte[] stored = LivePhotoScanApi.photo(server, "S1001", "P01");
		assertNotNull(stored);
		Bitmap photo = BitmapFactory.decodeByteArray(stored, 0, stored.length);
		assertEquals(300, photo.getWidth());
		assertEquals(400, photo.getHeight());
		assertEquals(200, Color.red(photo.getPixel(150, 200)), 8);

		// opened again, the screen shows the stored photo from the preview address
		ImageView image = open().personImageView;
		// Reopening loads the stored photo through the preview address. Matching a 400-pixel-high
		// bitmap means only the uploaded picture satisfies the wait.
		waitFor(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight() == 400);
	}

	@Test
	public void submitWithoutAPictureSendsNothing() throws Exception {
		AppTests.logIn(AppTests.server());
		YcpxPhotoActivity activity = open();
		activity.findViewById(R.id.btn_ok).performClick();
		// With no picture chosen, OK starts no upload, the screen stays open and imagePath stays
		// null.
		assertEquals(false, activity.uploadRequest.isRequesting());
		assertEquals(false, activity.isFinishing());
		assertNull(activity.imagePath);
	}
}
