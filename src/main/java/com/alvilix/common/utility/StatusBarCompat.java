/*
 * Colors the status bar on API 21 and later, where setStatusBarColor exists.
 */
package com.alvilix.common.utility;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * Tints the status bar of an activity.
 */
public class StatusBarCompat {
	public static void compat(Activity activity, int color) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			return;
		Window window = activity.getWindow();
		// The color is drawn only when the window draws the system bar backgrounds itself.
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(color);
	}
}
