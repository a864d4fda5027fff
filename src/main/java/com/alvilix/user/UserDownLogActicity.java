/*
 * Lists finished downloads so they can be played from local storage. onCreate binds the transfer
 * service. When the connection arrives, the completed tasks are fetched into a field that the
 * inner adapter reads directly, and the adapter is attached. Each row's play button opens
 * PlayerActivity for that task. The binding made in onCreate is released in onDestroy.
 */
package com.alvilix.user;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.alvilix.mlearning.R;
import com.alvilix.player.PlayerActivity;
import com.alvilix.transfer.TransferService;
import com.alvilix.transfer.TransferTask;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载日志
 * */
public class UserDownLogActicity extends Activity implements View.OnClickListener{

	/**
	 * Assigned in bind_service during onCreate. onDestroy hands the same object to unbindService,
	 * so the field must be set before the activity is destroyed.
	 */
	private ServiceConnection conn;
	private TransferService.TransferBinder binder; 
	/**
	 * Owned by the activity and read directly by UserDownLogAdapte. It stays null until
	 * onServiceConnected, which always leaves it non-null.
	 */
	private List<TransferTask> transferTask_list;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_down_log_layout);
		((ImageButton)findViewById(R.id.user_downlog_back_imgbtn)).setOnClickListener(this);
		bind_service();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
	}
	
	@Override
	protected void onDestroy() {
		// Unbinds before the superclass teardown, using the connection created in onCreate.
		unbindService(conn);//解除绑定服务
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_downlog_back_imgbtn:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Binds to the transfer service by its action, within this app (API 21+ binds no implicit
	 * service intent). The list is filled only when the connection arrives, so it stays empty
	 * until then.
	 */
	private void bind_service(){
		conn=new ServiceConnection() 
		{                 
			public void onServiceDisconnected(ComponentName name) {                
			}
			public void onServiceConnected(ComponentName name, IBinder service) {
				binder=(TransferService.TransferBinder)service;
				ListView learning_down_log=(ListView)findViewById(R.id.downlog_listview);
				TextView learning_nodcount=(TextView)findViewById(R.id.user_nodcount);
				transferTask_list=binder.queryTask(TransferService.QUERYTYPE_COMPLETED);//已完成的下载任务
				// When the service returns no completed tasks, the "nothing downloaded" text is
				// shown. The list is then replaced with an empty one, so the adapter's size() and
				// get() calls have a list to work on.
				if(transferTask_list==null||transferTask_list.size()==0){
					learning_nodcount.setVisibility(View.VISIBLE);
					transferTask_list=new ArrayList<TransferTask>();
				}
				UserDownLogAdapte adapter= new UserDownLogAdapte();
				// The adapter inflates rows with this context, so it must be set before setAdapter
				// lets the ListView call getView.
				adapter.init_LearnDetailAdapter(UserDownLogActicity.this);
				learning_down_log.setAdapter(adapter);
			}
		};
		Intent intent=new Intent();
		intent.setAction("com.alvilix.transfer.TRANSFERSERVICE");
		intent.setPackage(getPackageName());
		bindService(intent, conn, Context.BIND_AUTO_CREATE);//绑定服务
	}
	
	public class UserDownLogAdapte extends BaseAdapter{
		private Context context;
		
		public void init_LearnDetailAdapter(Context context){
			this.context=context;
		}
		@Override
		public int getCount() {
			return transferTask_list.size();
		}
		@Override
		public Object getItem(int position) {
			return transferTask_list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as it is. Every text, tag and click listener below is set
			// again, so nothing from its previous position stays.
			if(convertView==null){
				convertView=LayoutInflater.from(context).inflate(R.layout.transfer_item_completed_layout, null);
			}
			// These values are copied into finals for the click listener. A recycled row then
			// opens the task it shows now, not one it showed before.
			final String courseid=transferTask_list.get(position).courseid;
			final int coursetype=transferTask_list.get(position).type;
			final String coursename=transferTask_list.get(position).jsname;
			((TextView)convertView.findViewById(R.id.course_title)).setText(transferTask_list.get(position).jsname);
			((Button)convertView.findViewById(R.id.course_play)).setTag(transferTask_list.get(position).courseid);
			((Button)convertView.findViewById(R.id.course_play)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,PlayerActivity.class);
					Bundle bundle= new Bundle();
					// Extras: id is the task's courseid, type is its type, name its title, and
					// local is always true here.
					bundle.putString("id", courseid);
					bundle.putInt("type", coursetype);
					bundle.putString("name", coursename);
					bundle.putBoolean("local", true);
					intent.putExtras(bundle);
					context.startActivity(intent);
				}
			});
			return convertView;
		}
		
	}
}
