/*
 * Shows the logged-in user's groups in a pull-to-refresh list and opens a detail screen for a
 * tapped row. onStart builds a fresh GroupAdapter from the login uid and a cache directory, and
 * onStop frees it and nulls the field, so onRefresh and the bind receiver check for null first.
 * Each row's view id holds its entity's aid, which onItemClick hands to findItem. A bind broadcast
 * from GroupDetailActivity flips that aid's bound flag in the list.
 */
package com.alvilix.group;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.alvilix.global.AppContext;
import com.alvilix.mlearning.R;
import com.alvilix.ui.XListView;

import java.io.File;

@SuppressLint({ "HandlerLeak", "NewApi" })
public class GroupActivity extends Activity implements XListView.IXListViewListener,AdapterView.OnItemClickListener{
        
	public static final int LIST_CHANGE_SUCCESS=200;
	public static final int LIST_CHANGE_ERROR=201;
	public static final int REQUEST_WHAT=1024;
	public static final int NOTIFY_LEARNING_ACTIVITY=1035;
	private String mTitle;
	private XListView groupListView;
	private GroupAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_layout);
		groupListView=(XListView) findViewById(R.id.list_activity);
		groupListView.setPullLoadEnable(true);
    	groupListView.setXListViewListener(this);
    	groupListView.setPullRefreshEnable(true);
		// The later call wins, so pull-to-load stays off and the empty onLoadMore is never
		// reached.
		groupListView.setPullLoadEnable(false);
    	groupListView.setOnItemClickListener(this);
    	
    	IntentFilter intentFilter =new IntentFilter(GroupDetailActivity.NOTIFY_BIND_INTENT);
    	// Registered here and unregistered in onDestroy, so these two calls must stay paired
    	// across the same callbacks.
    	registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}	

	@Override
	protected void onStart() {
		super.onStart();
		File file = new File (getExternalFilesDir(null),"/info");
		if (!file.exists()){
			file.mkdirs();
		}
		// A negative uid means no login: only a toast is shown and adapter stays null, leaving the
		// list empty.
		int uid= AppContext.getAppContext().getLoginUid(-1);
		if (uid<0) {
			Toast.makeText(this, "您还没有登录!", Toast.LENGTH_SHORT).show();
		}
		else{
			adapter = new GroupAdapter(this);
			// The adapter fills sid with uid and type with its fixed load type 2, and keeps its
			// cache file in the info directory.
			adapter.init("http://elearning.example/mobile/searchdata.ashx?cmd=8&sid=%d&type=%d",file.getPath(),uid);
			groupListView.setAdapter(adapter);
		}
	}
	
	@Override
	protected void onStop() {
		if (adapter != null) {
			adapter.free();
			adapter = null;
		}
		super.onStop();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getView sets each row's id to its aid, so the view id is the lookup key; findItem
		// returns a copy or null.
		GroupActivityEntity entity=adapter.findItem(view.getId());
		if (entity!=null) {
			Intent intent = new Intent(this,GroupDetailActivity.class);  
			Bundle bundle = new Bundle();
			bundle.putInt("aid", entity.aid);
			bundle.putInt("tid", entity.tid);
			bundle.putInt("isbind", entity.isbind);
			bundle.putString("name", entity.name);
			bundle.putString("description", entity.description);
			bundle.putString("image", entity.image);
			bundle.putString("vcode", entity.vcode);
			bundle.putString("durl", entity.durl);
			bundle.putString("iurl", entity.iurl);
			bundle.putInt("roomid", entity.roomid);
			bundle.putInt("stucount",entity.stucount);
			bundle.putInt("ccount",entity.ccount);
			intent.putExtras(bundle);  
			startActivity(intent); 
		}
	}
	
	BroadcastReceiver receiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			if(GroupDetailActivity.NOTIFY_BIND_INTENT.equals(intent.getAction())){
				int result=intent.getIntExtra("result", -1);
				if(result==GroupDetailActivity.NOTIFY_BIND_SUCCESS){
					int aid=intent.getIntExtra("aid", -1);
					// Non-positive aids, such as the -1 default, are ignored, as are broadcasts
					// that arrive while no adapter exists between onStop and onStart.
					if (aid>0 && adapter!=null) {
						adapter.updateBindStatus(aid, 1);
						adapter.notifyDataSetChanged();
					}
				}
			}			
		}
	};
	
	// The adapter calls this after every refresh reply, success or not, to end the pull indicator.
	public void stopRefreshStatus(){
		groupListView.stopRefresh();
		groupListView.stopLoadMore();
	}
	
	@Override
	public void onRefresh() {
		if (adapter != null) {
			adapter.refresh();
		}
	}
	
	@Override
	public void onLoadMore() {}
}
