/*
 * Creates a new ComLog on every call, tagged with the given tag, or with "CommonLog" when the tag
 * is null or empty.
 */
package com.alvilix.global;

import com.alvilix.mlearning.common.ComLog;

/**
 * log记录工厂类
 */
public class ComLogFactory {
	private static final String TAG = "CommonLog";

	/**
	 * Holds only the most recently created log; each call replaces it.
	 */
	private static ComLog log = null;

	public static ComLog createLog() {
		log = new ComLog();
		log.setTag(TAG);
		return log;
	}

	public static ComLog createLog(String tag) {
		log = new ComLog();
		if (tag == null || tag.length() < 1) {
			log.setTag(TAG);
		} else {
			log.setTag(tag);
		}
		return log;
	}

}
