// TEMPORARY placeholder (issue 7) for com.alvilix.transfer.TransferActivity, which issue 9 brings in; delete this
// file when it does. Only a screen that can be started and shows its name.
package com.alvilix.transfer;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class TransferActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(getClass().getSimpleName());
		setContentView(text);
	}
}
