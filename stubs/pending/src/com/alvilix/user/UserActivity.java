// TEMPORARY placeholder (issue 7) for com.alvilix.user.UserActivity, which issue 8 brings in; delete this
// file when it does. Only a screen that can be started and shows its name.
package com.alvilix.user;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class UserActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(getClass().getSimpleName());
		setContentView(text);
	}
}
