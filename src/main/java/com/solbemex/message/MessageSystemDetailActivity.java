/*
 * Shows one message from the intent extras. "title" falls back to a default heading and "content"
 * to an empty string. The action bar always shows the same fixed heading, whatever title arrived.
 */
package com.solbemex.message;

import android.os.Bundle;
import android.widget.TextView;

import com.solbemex.common.BaseActivity;
import com.solbemex.common.BaseApplication;
import com.alvilix.mlearning.R;

public class MessageSystemDetailActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_notity_detail_layout);
		
		Bundle bundle = getIntent().getExtras();
		this.messageTitle = bundle.getString("title", "消息内容");
		this.messageContent = bundle.getString("content", "");
		
		BaseApplication app = (BaseApplication) this.getApplication();
		app.initCommonActionBar(this, "消息内容");
		
		((TextView)findViewById(R.id.message_title)).setText(messageTitle);
		((TextView)findViewById(R.id.message_content)).setText(messageContent);
	}
	
	public String messageTitle;
	public String messageContent;

}
