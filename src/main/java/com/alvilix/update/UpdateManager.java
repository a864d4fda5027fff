package com.alvilix.update;

import android.app.Activity;
import android.os.Handler;

/**
 * TEMPORARY (issue 7): only the members com.alvilix.activity.WelcomeActivity calls, so that it
 * compiles until issue 3's UpdateManager replaces this file. Start-up may always continue.
 */
public class UpdateManager {
	private Handler handler;
	private int what;

	public void init(Activity activity, Handler handler, int what) {
		this.handler = handler;
		this.what = what;
	}

	public void checkUpdate() {
		handler.sendEmptyMessage(what);
	}
}
