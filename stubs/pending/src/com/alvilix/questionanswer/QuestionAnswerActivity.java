// TEMPORARY placeholder (issue 7) for com.alvilix.questionanswer.QuestionAnswerActivity, which issue 8 brings in; delete this
// file when it does. Only a screen that can be started and shows its name.
package com.alvilix.questionanswer;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class QuestionAnswerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(getClass().getSimpleName());
		setContentView(text);
	}
}
