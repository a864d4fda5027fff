/*
 * Opens this app's notification settings screen from a given activity.
 */
package com.solbemex.utils;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

public class DevicUtils {
	/** Opens the system's notification settings of this app. */
	public static void openNotifyPermission(Activity activity) {
		// Any exception from building or starting the intent, such as no screen on the device
		// handling the action, is printed and ignored.
		try {
			Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
			activity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
