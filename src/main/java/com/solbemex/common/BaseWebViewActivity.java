/*
 * Hosts one BaseWebViewFragment in the single-fragment layout and builds it from the intent
 * extras. The action bar comes from BaseApplication.initCommonActionBar. When that succeeds and
 * showclose is true, the hidden close button is shown and finishes the screen when tapped. The
 * back key goes to the fragment first, so it walks back through the page history before it leaves
 * the screen.
 */
package com.solbemex.common;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.alvilix.mlearning.R;

/**
 * One web page under the common action bar. Extras: title, url, referer, param, showclose.
 */
public class BaseWebViewActivity extends BaseActivity {
	public BaseWebViewFragment webViewFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_activity_single_fragment);
		// Without extras an empty Bundle is used, so every lookup below returns its default or
		// null.
		Bundle extras = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();

		BaseApplication application = (BaseApplication) getApplication();
		// A null title extra also gives "" through getString's default. The && skips the showclose
		// check when the bar could not be set up, so getSupportActionBar below is not null.
		if (application.initCommonActionBar(this, extras.getString("title", "")) && extras.getBoolean("showclose", false)) {
			View close = getSupportActionBar().getCustomView().findViewById(R.id.common_title_close);
			close.setVisibility(View.VISIBLE);
			close.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
		}

		// After a recreation the fragment manager has already restored the fragment, so a new one
		// is added only the first time.
		webViewFragment = (BaseWebViewFragment) getSupportFragmentManager().findFragmentById(R.id.id_fragment_container);
		if (webViewFragment == null) {
			// Zoom is off and cache is off, so the page loads with LOAD_NO_CACHE.
			webViewFragment = BaseWebViewFragment.newInstance(extras.getString("url"), extras.getString("param"),
					extras.getString("referer"), false, false);
			getSupportFragmentManager().beginTransaction().add(R.id.id_fragment_container, webViewFragment).commit();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (webViewFragment != null && webViewFragment.onKeyDown(keyCode, event))
			return true;
		return super.onKeyDown(keyCode, event);
	}
}
