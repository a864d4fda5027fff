// Stand-in for the JPush push SDK (not served by Maven Central; a push service cannot be had
// here): a registration id made once per install, and the alias kept locally.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class JPushInterface {
	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("jpush_stand_in", Context.MODE_PRIVATE);
	}

	public static void init(Context context) {
		if (!prefs(context).contains("registration_id"))
			prefs(context).edit().putString("registration_id", UUID.randomUUID().toString().replace("-", "")).commit();
	}

	public static String getRegistrationID(Context context) {
		return prefs(context).getString("registration_id", "");
	}

	public static void setAlias(Context context, int sequence, String alias) {
		// Kept locally; real JPush sends it to its server asynchronously.
		prefs(context).edit().putString("alias", alias).commit();
	}
}
