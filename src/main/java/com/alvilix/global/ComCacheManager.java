/*
 * Empties cache and files folders by walking them recursively; the named folder itself is kept and
 * only its contents are deleted.
 */
package com.alvilix.global;

import android.content.Context;

import java.io.File;

/**
 * Clears the app's cache folders (first run after an install or upgrade).
 */
public class ComCacheManager {
	/** Everything under getCacheDir(). */
	public static void cleanInternalCache(Context context) {
		deleteContents(context.getCacheDir());
	}

	/** Everything under getExternalCacheDir(). */
	public static void cleanExternalCache(Context context) {
		deleteContents(context.getExternalCacheDir());
	}

	/** Everything under getExternalFilesDir(null) + folder, e.g. "/info". */
	public static void cleanExternalFiles(Context context, String folder) {
		File root = context.getExternalFilesDir(null);
		if (root != null)
			deleteContents(new File(root, folder));
	}

	private static void deleteContents(File dir) {
		// A null folder, as getExternalCacheDir gives without external storage, or an unreadable
		// one ends the walk without error.
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null)
			return;
		for (File file : files) {
			// Children go first because File.delete fails on a folder that is not empty.
			if (file.isDirectory())
				deleteContents(file);
			file.delete();
		}
	}
}
