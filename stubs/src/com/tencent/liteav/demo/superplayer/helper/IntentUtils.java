// Stand-in for the Tencent player demo kit's IntentUtils (superplayerkit, not served by Maven
// Central): starts an activity unless nothing handles the intent.
package com.tencent.liteav.demo.superplayer.helper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

public class IntentUtils {
	public static void safeStartActivity(Context context, Intent intent) {
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
}
