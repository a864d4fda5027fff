/*
 * Hosts MessageSystemFragment in the shared single-fragment layout. A non-null "title" extra, even
 * an empty one, sets up the application's common action bar; without it the action bar is hidden.
 * The fragment is created with a null title, so its own in-layout title bar stays hidden.
 */
package com.solbemex.message;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;

import com.solbemex.common.BaseActivity;
import com.solbemex.common.BaseApplication;
import com.alvilix.common.R;

/**
 * 消息Activity
 * 
 * @see MessageSystemFragment
 * 
 */
public class MessageSystemActivity extends BaseActivity {
	public MessageSystemFragment messageFragment = null;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_activity_single_fragment);
		Bundle bundle = getIntent().getExtras();
		String title = bundle.getString("title", null);
		if (title != null) {
			BaseApplication app = (BaseApplication) this.getApplication();
			app.initCommonActionBar(this, title);
		} else {
			ActionBar actionbar = getSupportActionBar();
			if (actionbar != null)
				actionbar.hide();
		}

		FragmentManager fm = this.getSupportFragmentManager();
		// After recreation the restored fragment is found here and reused instead of adding
		// another copy.
		messageFragment = (MessageSystemFragment) fm.findFragmentById(R.id.id_fragment_container);
		if (messageFragment == null) {
			messageFragment = MessageSystemFragment.newInstance(null);
			fm.beginTransaction().add(R.id.id_fragment_container, messageFragment).commit();
		}
	}
	
	
	
	
}
