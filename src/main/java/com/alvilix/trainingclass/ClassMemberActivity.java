/*
 * Shows the member list of one training class, chosen by the "aid" intent extra, in a
 * pull-to-refresh list. A new ClassMemberAdapter is created and loaded in onStart only when a
 * login uid exists, and it is freed in onStop, so pull gestures reach it only while it exists. The
 * adapter reports each finished load back here, which stops both list spinners.
 */
package com.alvilix.trainingclass;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.alvilix.global.AppContext;
import com.alvilix.global.ComInterface;
import com.alvilix.mlearning.R;
import com.alvilix.ui.XListView;

public class ClassMemberActivity extends Activity implements View.OnClickListener{
	
	private int aid;
	private XListView listview_member;
	private ClassMemberAdapter adapter_member;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trainingclass_member_layout);
		
		// Defaults to -1 when the extra is absent; the value goes unchanged into the request URL.
		aid = getIntent().getIntExtra("aid", -1);
		
		((ImageButton) findViewById(R.id.activity_back)).setOnClickListener(this);
		
		listview_member = (XListView) findViewById(R.id.trainingclass_member_listview);
		listview_member.setXListViewListener(new XListView.IXListViewListener() {			
			@Override
			public void onRefresh() {
				// The adapter is null before onStart, after onStop, or when no user is logged in,
				// and the gesture is then ignored.
				if (adapter_member != null) adapter_member.refresh();
			}
			
			@Override
			public void onLoadMore() {
				if (adapter_member != null) adapter_member.more();
			}
		});
		listview_member.setPullLoadEnable(true);
		listview_member.setPullRefreshEnable(true);
	}
	
	@Override
	protected void onStart() {	
		super.onStart();
		int uid = AppContext.getAppContext().getLoginUid(-1);
		// A negative uid counts as not logged in: only a toast is shown, and the list stays
		// without an adapter.
		if(uid < 0) {
			Toast.makeText(this, "您还没有登录!", Toast.LENGTH_SHORT).show();
		}else {
			adapter_member = new ClassMemberAdapter(this);
			adapter_member.init("http://mlearning.example/mobile/searchdata.ashx?cmd=16&aid=%d&ctype=%d&brid=%d&ps=%d", aid, 0, new ComInterface.OnBaseAdapterListener() {
				
				@Override
				public void onProgressCompleted() {
					listview_member.stopRefresh();
					listview_member.stopLoadMore();
				}
			});
			listview_member.setAdapter(adapter_member);
		}
	}
	
	@Override
	protected void onStop() {		
		if(adapter_member != null) {
			adapter_member.free();
			adapter_member = null;
		}
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.activity_back:
			finish();
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}else {
			return super.onKeyDown(keyCode, event);
		}

	}
		
}
