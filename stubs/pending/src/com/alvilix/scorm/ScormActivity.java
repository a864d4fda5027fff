// TEMPORARY placeholder (issue 7) for com.alvilix.scorm.ScormActivity, which issue 6 brings in; delete this
// file when it does. Only a screen that can be started and shows its name.
package com.alvilix.scorm;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class ScormActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(getClass().getSimpleName());
		setContentView(text);
	}
}
