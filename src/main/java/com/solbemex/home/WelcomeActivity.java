/*
 * Paints the window background with the welcome image that BaseConstant picks for the app's
 * network, then waits one second on a Handler before routing. haveLogon is checked when the delay
 * ends, not when the screen is created. The login screen is started as root. The welcome screen
 * finishes in both cases, so back does not return to it.
 */
package com.solbemex.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.solbemex.common.BaseApplication;
import com.solbemex.common.BaseConstant;
import com.solbemex.login.LoginActivity;

/**
 * The launcher: shows the welcome picture, then opens the main screen when a login is stored,
 * the login screen otherwise.
 */
public class WelcomeActivity extends Activity {
	/** The portal sign-in code of the last portal login that was started. */
	public static String authCode = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawableResource(BaseConstant.queryWelcomeBackground(BaseConstant.getAppNetwork()));
		new Handler().postDelayed(new Runnable() {
			public void run() {
				Intent intent;
				if (BaseApplication.getInstance().haveLogon()) {
					intent = new Intent(WelcomeActivity.this, MainActivity.class);
				} else {
					intent = new Intent(WelcomeActivity.this, LoginActivity.class);
					intent.putExtra("isRoot", true);
				}
				startActivity(intent);
				finish();
			}
		}, 1000);
	}
}
