/*
 * Exercises the picked-images grid. The grid's last cell opens a dialog choosing camera or album,
 * and the picker's results are fed back with receiveResult. Tapping a picture opens a preview
 * whose delete result removes it from the grid. The picker's shared select limit is checked to
 * shrink to the slots left out of eight, and the add cell disappears once eight pictures are held.
 * The `activity` field is set first in the test, and every helper reads it.
 */
package com.alvilix.imagepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvilix.mlearning.R;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.lzy.imagepicker.ui.ImagePreviewDelActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerWxActivityTest {
	private ImagePickerWxActivity activity;

	/**
	 * Runs pending main-looper work so adapter changes land, then measures and lays out the
	 * RecyclerView at a fixed 720x1280. Without a layout pass no view holders are bound, and
	 * findViewHolderForAdapterPosition returns null.
	 */
	private RecyclerView grid() {
		RecyclerView grid = activity.findViewById(R.id.recyclerView);
		shadowOf(Looper.getMainLooper()).idle();
		grid.measure(0, 0);
		grid.layout(0, 0, 720, 1280);
		return grid;
	}

	/**
	 * Goes through grid() first so the holder at that adapter position exists before its itemView
	 * is clicked.
	 */
	private void tap(int position) {
		grid().findViewHolderForAdapterPosition(position).itemView.performClick();
	}

	/** Taps the add cell and picks the dialog's entry; returns the picker screen started. */
	private Intent add(int entry) {
		// The add cell is always the last item, so its index is the count minus one; for example,
		// 0 on an empty grid.
		tap(grid().getAdapter().getItemCount() - 1);
		ListView names = ShadowDialog.getLatestDialog().findViewById(R.id.select_dialog_list);
		// The dialog row's view is built from its adapter, and position and id are both passed as
		// the entry. Entry 0 starts the camera and entry 1 the album, as the assertions below
		// show.
		names.performItemClick(names.getAdapter().getView(entry, null, names), entry, entry);
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Writes real 8x8 PNG files into the cache dir so every ImageItem path decodes. Names mix the
	 * index with nanoTime, so a later call never overwrites files still shown in the grid.
	 */
	private ArrayList<ImageItem> pictures(int count) throws Exception {
		ArrayList<ImageItem> items = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			ImageItem item = new ImageItem();
			item.path = new File(activity.getCacheDir(), "p" + items.size() + "_" + System.nanoTime() + ".png").getPath();
			try (FileOutputStream out = new FileOutputStream(item.path)) {
				Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			items.add(item);
		}
		return items;
	}

	@Test
	public void pickedImagesJoinTheGridAndThePreviewRemovesThem() throws Exception {
		activity = Robolectric.buildActivity(ImagePickerWxActivity.class).setup().get();
		assertEquals(1, grid().getAdapter().getItemCount()); // only the add cell

		Intent album = add(1);
		assertEquals(ImageGridActivity.class.getName(), album.getComponent().getClassName());
		assertFalse(album.getBooleanExtra("TAKE", false));
		// With no pictures held, the album may pick all 8.
		assertEquals(8, ImagePicker.getInstance().getSelectLimit());
		ArrayList<ImageItem> three = pictures(3);
		// 1004 is passed as the result code along with the items under the extra key the activity
		// reads. Three pictures plus the add cell make 4 grid items.
		shadowOf(activity).receiveResult(album, 1004, new Intent().putExtra("extra_result_items", three));
		assertEquals(4, grid().getAdapter().getItemCount());

		// With three held, the camera entry gets 8 - 3 = 5 as its limit.
		Intent camera = add(0);
		assertTrue(camera.getBooleanExtra("TAKE", false));
		assertEquals(5, ImagePicker.getInstance().getSelectLimit()); // the free slots

		// Tapping picture 1 opens the preview at that index, flagged as coming from the held
		// items.
		tap(1);
		Intent preview = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImagePreviewDelActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals(1, preview.getIntExtra("selected_image_position", -1));
		assertTrue(preview.getBooleanExtra("extra_from_items", false));
		ImagePreviewDelActivity del = Robolectric.buildActivity(ImagePreviewDelActivity.class, preview).setup().get();
		ArrayList<View> delete = new ArrayList<>();
		// The delete control is found by its visible text in the preview's decor view. One click
		// removes the picture currently shown, which is the second one.
		del.getWindow().getDecorView().findViewsWithText(delete, "删除", View.FIND_VIEWS_WITH_TEXT);
		delete.get(0).performClick();
		del.onBackPressed();
		// The preview's own result code and intent go back to the grid. Pictures 0 and 2 remain,
		// so 2 images plus the add cell make 3 items.
		shadowOf(activity).receiveResult(preview, shadowOf(del).getResultCode(), shadowOf(del).getResultIntent());
		assertEquals(3, grid().getAdapter().getItemCount());
		ImagePickerAdapter adapter = (ImagePickerAdapter) grid().getAdapter();
		assertEquals(three.get(0).path, adapter.getImages().get(0).path);
		assertEquals(three.get(2).path, adapter.getImages().get(1).path);

		// Six more bring 2 + 6 = 8, the limit, so the item count equals the image count.
		shadowOf(activity).receiveResult(add(1), 1004, new Intent().putExtra("extra_result_items", pictures(6)));
		assertEquals(8, grid().getAdapter().getItemCount()); // full: no add cell
		assertEquals(8, adapter.getImages().size());
	}
}
