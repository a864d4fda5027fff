/*
 * Lists the questionnaires of one group. The group id comes from the "aid" extra, and on every
 * start the screen looks up the logged-in user id: if it is negative a toast says the user is not
 * logged in, otherwise a new GroupQuestionnaireAdapter is given a URL template with both ids and
 * attached to the list. The back button and back key both finish the activity.
 */
package com.alvilix.group;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.alvilix.global.AppContext;
import com.alvilix.mlearning.R;

/**
 * 群组中的问卷
 *
 */
@SuppressLint("DefaultLocale") 
public class GroupQuestionnaireActivity extends Activity implements View.OnClickListener {

	private GroupQuestionnaireAdapter adapter_questionnaire;
	
	private int aid; // 群组的 ID
	
	private ListView listview_questionnaire;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.questionnaire_layout);
		aid = getIntent().getIntExtra("aid", -1);
		
		((ImageButton)findViewById(R.id.qa_back)).setOnClickListener(this);
		
		listview_questionnaire = (ListView)findViewById(R.id.activity_questionnaire_list);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Any negative id is treated as not logged in, leaving the list without an adapter.
		int uid = AppContext.getAppContext().getLoginUid(-1);
		if (uid < 0)
			Toast.makeText(this, "您还没有登录!", Toast.LENGTH_SHORT).show();
		else {
			adapter_questionnaire = new GroupQuestionnaireAdapter(this);
			// The two %d slots are filled with aid then uid, in that order.
			adapter_questionnaire.init("http://portal.example/mobile/interfaces/activity.ashx?cmd=4&aid=%d&uid=%d" 
					, aid, uid);
			listview_questionnaire.setAdapter(adapter_questionnaire);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.qa_back:
			this.finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
