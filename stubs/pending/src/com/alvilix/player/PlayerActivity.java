// TEMPORARY placeholder (issue 7) for com.alvilix.player.PlayerActivity, which issue 6 brings in; delete this
// file when it does. Only a screen that can be started and shows its name.
package com.alvilix.player;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class PlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(getClass().getSimpleName());
		setContentView(text);
	}
}
