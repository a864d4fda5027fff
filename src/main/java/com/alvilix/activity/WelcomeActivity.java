/*
 * Shows a splash layout that fades in over two seconds, then clears caches and reinitialises
 * AppContext on the first launch of each installed version, and starts an update check through
 * UpdateManager. UpdateManager gets the handler together with the code 1024. When the handler
 * receives that code, it opens LoginActivity or HomeActivity depending on whether a login uid is
 * stored, and then closes the splash screen. A statistics session and event are also recorded on
 * create.
 */
package com.alvilix.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.alvilix.global.AppContext;
import com.alvilix.global.ComCacheManager;
import com.alvilix.mlearning.R;
import com.alvilix.update.UpdateManager;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatService;

public class WelcomeActivity extends Activity {
	/**
	 * The message code passed to UpdateManager.init; the handler acts only on this value.
	 */
	private static final int START_LONGIN_ACTIVITY_WHAT = 1024;
	private UpdateManager manager = new UpdateManager();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_layout);
		((AppContext) getApplicationContext()).init();

		manager.init(this, handler, START_LONGIN_ACTIVITY_WHAT);

		LinearLayout main_layout = (LinearLayout) findViewById(R.id.main_layout);
		// Alpha goes from 0.01 to 1.0, so the layout fades in from almost transparent over 2000
		// ms.
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.01f, 1.0f);
		alphaAnimation.setDuration(2000);
		main_layout.startAnimation(alphaAnimation);
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Caches are cleared before init runs again, and the update check always follows,
				// whether or not this is a first run.
				if (checkFirstRun()) {
					ComCacheManager.cleanInternalCache(WelcomeActivity.this);
					ComCacheManager.cleanExternalCache(WelcomeActivity.this);
					ComCacheManager.cleanExternalFiles(WelcomeActivity.this,
							"/info");
					ComCacheManager.cleanExternalFiles(WelcomeActivity.this,
							"/learning");
					((AppContext) getApplicationContext()).init();
				}
				manager.checkUpdate();
			}
		});

		StatConfig.setDebugEnable(false);
		StatService.startNewSession(this);
		StatService.trackCustomEvent(this, "onCreate", "");
	}

	/**
	 * Looks up the version by a fixed package name and returns 0 if that package is not found.
	 */
	private int getVersionCode() {
		int version = 0;
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					"com.alvilix.mlearning", 0);
			version = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	@SuppressLint("CommitPrefEdits")
	private boolean checkFirstRun() {
		boolean firstrun = false;
		SharedPreferences preferences = getSharedPreferences("run",
				Context.MODE_PRIVATE);
		int save_version = preferences.getInt("version", 0);
		boolean save_firstrun = preferences.getBoolean("firstrun", true);
		int current_version = getVersionCode();
		if (current_version != save_version) {
			firstrun = true;
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("version", current_version);
			editor.putBoolean("firstrun", false);
			// commit writes synchronously, so the flag is stored before this method returns.
			editor.commit();
		} else if (save_firstrun) {
			firstrun = true;
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("firstrun", false);
			editor.commit();
		}
		return firstrun;
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == START_LONGIN_ACTIVITY_WHAT) {
				SharedPreferences preferences = getSharedPreferences("login",
						Context.MODE_PRIVATE);
				// -1 marks that no login is stored, which sends the user to LoginActivity.
				int login_uid = preferences.getInt("login_uid", -1);
				Intent intent_home = new Intent();
				intent_home.setClass(WelcomeActivity.this, login_uid == -1 ? LoginActivity.class
						: HomeActivity.class);
				startActivity(intent_home);
				WelcomeActivity.this.finish();
			}
		}
	};
}
