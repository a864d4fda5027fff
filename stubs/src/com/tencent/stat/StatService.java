// Stand-in for Tencent MTA statistics (com.tencent.stat, not served by Maven Central; the
// service cannot be reached here): sessions and custom events are written to the log only.
package com.tencent.stat;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class StatService {
	private static final String TAG = "StatService";

	public static void startNewSession(Context context) {
		if (StatConfig.isDebugEnable())
			Log.d(TAG, "new session " + context.getClass().getName());
	}

	public static void trackCustomEvent(Context context, String event, String... args) {
		if (StatConfig.isDebugEnable())
			Log.d(TAG, "event " + event + " " + Arrays.toString(args));
	}
}
