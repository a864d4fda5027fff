/*
 * Subclasses call super.onCreate first and then set their content, as BaseWebViewActivity and
 * YcpxCourseActivity do, so the status bar colour is applied from the colorPrimaryDark resource
 * during that super call.
 */
package com.solbemex.common;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.alvilix.mlearning.R;

/**
 * Base of the app's screens: colours the status bar unless a screen turns update_statusbar off
 * before super.onCreate.
 */
public class BaseActivity extends AppCompatActivity {
	public boolean update_statusbar = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The flag is read only here. A subclass's field initialiser runs during construction,
		// before onCreate, so it can clear the flag in time.
		if (update_statusbar)
			getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
	}
}
