/*
 * Picks the storage root by mount state: the external storage when mounted, otherwise the data
 * directory. The trailing "/" lets callers append a relative path directly.
 */
package com.alvilix.filehelp;

import android.os.Environment;

/**
 * Storage helpers of the file tools.
 */
public class CommonUtil {
	/** True when the external storage is mounted. */
	public static boolean hasSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** The external storage's root when mounted, else the data folder; ends with "/". */
	public static String getRootFilePath() {
		return (hasSDCard() ? Environment.getExternalStorageDirectory() : Environment.getDataDirectory()).getAbsolutePath() + "/";
	}
}
