/*
 * Loads pictures in three tiers: the synchronized memory map, then a file in dir, then an HTTP
 * download saved to that file. DisplayImage answers memory hits at once on the calling thread.
 * Otherwise it queues load on the shared POOL, caches the bitmap, and posts it to the main thread,
 * where the view's tag decides whether the picture is still wanted.
 */
package com.alvilix.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows the picture at a URL in an ImageView. Pictures are kept in memory and as files under
 * getExternalFilesDir(null) + folder + "/images"; a file once fetched is not fetched again until
 * clearCache(). The view is tagged with its URL, so a recycled row gets only its own picture.
 */
public class ImageLoader {
	private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
	private final Map<String, Bitmap> memory = Collections.synchronizedMap(new HashMap<String, Bitmap>());

	private final File dir;
	private final Handler main = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context, String folder) {
		File root = context.getExternalFilesDir(null);
		// getExternalFilesDir returns null when external storage is unavailable, and the files
		// then go under getCacheDir() instead.
		dir = new File(root == null ? context.getCacheDir() : root, folder + "/images");
	}

	public void DisplayImage(final String url, final ImageView view) {
		// The tag is set before any early return, so a pending load for the view's previous URL
		// finds a different tag and is dropped.
		view.setTag(url);
		Bitmap bitmap = memory.get(url);
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
			return;
		}
		POOL.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap loaded = load(url);
				// A failure caches nothing, so the next DisplayImage for this URL tries again.
				if (loaded == null)
					return;
				memory.put(url, loaded);
				main.post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(view.getTag()))
							view.setImageBitmap(loaded);
					}
				});
			}
		});
	}

	/** Forgets the pictures in memory and deletes this folder's picture files. */
	public void clearCache() {
		memory.clear();
		File[] files = dir.listFiles();
		if (files != null)
			for (File file : files)
				file.delete();
	}

	private Bitmap load(String url) {
		// The name is the hex of url.hashCode(): a hash of 255 gives "ff", and a negative hash
		// gives eight digits.
		File file = new File(dir, Integer.toHexString(url.hashCode()));
		if (!file.exists()) {
			try {
				dir.mkdirs();
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					return null;
				// Bytes go to a .part file that is renamed only when complete, so an interrupted
				// download never passes the exists() check.
				File part = new File(dir, file.getName() + ".part");
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0;)
						out.write(buffer, 0, n);
				}
				part.renameTo(file);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return BitmapFactory.decodeFile(file.getPath());
	}
}
