/*
 * Lists transfer tasks kept by a bound service and shows their progress. onCreate binds the
 * service; on connect, a message makes the handler run init_controls. That method registers the
 * handler for progress messages, wires the back, clear and two tab controls, appends a task when
 * the intent's command is COMMAND_NEWTASK, and builds the list. reset_listview re-queries the
 * binder for both task lists whenever the page or contents change. Progress messages go to
 * update_item, which finds the row by its course id tag, and onDestroy detaches the handler and
 * unbinds.
 */
package com.alvilix.transfer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvilix.mlearning.R;

import java.util.ArrayList;
import java.util.List;

public class TransferActivity extends Activity {
	
	public static final int COMMAND_NONE = 0;
	public static final int COMMAND_NEWTASK = 1;

	private TransferService.TransferBinder binder;
	private ServiceConnection conn;
	private ImageView imgview_down;
	private ImageView imgview_down_complete;
	private ListView task_listview;
	/**
	 * Message codes for this activity's handler: progress updates, and the signal that the binder
	 * has arrived.
	 */
	private final int MESSAGE_WHAT_TRANSFER = 100;
	private final int MESSAGE_WHAT_BINDER = 101;
	private Handler handler;
	
	/**
	 * Selects which page the list shows: false for tasks still transferring, true for completed
	 * ones.
	 */
	private boolean iscompletedpage = false;
	
	private Object notify = new Object();
	
	public TransferActivity() {
		// Created in the constructor, so the handler runs its messages on the thread that built
		// the activity.
		this.handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {				
				if(msg.what == MESSAGE_WHAT_TRANSFER) {
					String courseid = msg.getData().getString("courseid");
					int percent = msg.getData().getInt("percent");
					update_item(courseid, percent);
				}else if(msg.what == MESSAGE_WHAT_BINDER) {
					init_controls();
				}
			}
		};
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transfer_layout);
		bind_service();
	}
	
	private void reset_listview(boolean completed) {		
		
		String down_undone = getResources().getString(R.string.down_undone_count);
		String down_complete = getResources().getString(R.string.down_complete_count);
		
		// Both lists are fetched on every call, and a null answer is replaced by an empty list, so
		// the counts read 0.
		List<TransferTask> task_list = binder.queryTask(TransferService.QUERYTYPE_UNCOMPLETED);
		if(task_list == null){
			task_list = new ArrayList<TransferTask>(); 
		}
		List<TransferTask> task_list_complete = binder.queryTask(TransferService.QUERYTYPE_COMPLETED);
		if(task_list_complete == null) {
			task_list_complete = new ArrayList<TransferTask>();
		}
		
		((TextView)findViewById(R.id.txt_downing)).setText(String.format(down_undone, task_list.size()));
		((TextView)findViewById(R.id.txt_down)).setText(String.format(down_complete, task_list_complete.size()));

		// The two tab icons swap drawables to mark the active page. Only the uncompleted adapter
		// gets the binder.
		if(completed) {
			imgview_down.setBackgroundResource(R.drawable.default_icon_finish);
			imgview_down_complete.setBackgroundResource(R.drawable.default_icon_finish_bluef);
			
			TransferItemCompletedAdapter adapter = new TransferItemCompletedAdapter(this, task_list_complete);
			task_listview.setAdapter(adapter);
		}else{
			imgview_down.setBackgroundResource(R.drawable.default_icon_finish_bluef);
			imgview_down_complete.setBackgroundResource(R.drawable.default_icon_finish);
			
			TransferItemAdapter adapter = new TransferItemAdapter(this, task_list, binder);
			task_listview.setAdapter(adapter);
		}
	}
	
	private void init_controls() {
		// Registers the handler for progress messages, which handleMessage reads as courseid and
		// percent.
		binder.setHandler(handler, MESSAGE_WHAT_TRANSFER);
		
		findViewById(R.id.offlines_btnback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				finish();
			}
		});
		findViewById(R.id.offlines_btnclear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				// Passes the current page flag to removeTask, then rebuilds the counts and the
				// list.
				binder.removeTask(iscompletedpage);
				reset_listview(iscompletedpage);
			}
		});
		
		imgview_down = (ImageView)findViewById(R.id.imgview_downing);
		imgview_down.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				// Clicking the tab already shown does nothing, which avoids a needless rebuild.
				if(iscompletedpage) {
					iscompletedpage = false;
					reset_listview(iscompletedpage);
				}
			}
		});
		
		imgview_down_complete = (ImageView)findViewById(R.id.imgview_down);
		imgview_down_complete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				if(!iscompletedpage) {
					iscompletedpage = true;
					reset_listview(iscompletedpage);
				}
			}
		});
		
		// A new task from the intent is appended before the list is built, so it is included in
		// the first counts.
		Bundle bundle = getIntent().getExtras();
		if(bundle.getInt("command") == COMMAND_NEWTASK) {
			String id = bundle.getString("id");
			String name = bundle.getString("name");
			int type = bundle.getInt("type");
			binder.appendTask(id, name, type);
		}
		
		// The list view and both icons must be assigned before reset_listview, which uses all
		// three.
		task_listview = (ListView) findViewById(R.id.task_listview);
		reset_listview(iscompletedpage);
	}
	
	@Override
	protected void onDestroy() {
		unbind_transfer();
		super.onDestroy();
	}
	
	public void create_item(TransferTask task) {
		LinearLayout layout_root = (LinearLayout) findViewById(R.id.root);
		RelativeLayout layout_item = (RelativeLayout)(((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.transfer_item_layout, null));
		// The course id tag lets update_item find this row later with findViewWithTag.
		layout_item.setTag(task.courseid);
		
		((TextView)layout_item.findViewById(R.id.course_title)).setText(task.jsname);
		((TextView)layout_item.findViewById(R.id.course_description)).setText(task.jsname);
		
		ProgressBar progressBar = (ProgressBar) layout_item.findViewById(R.id.course_progress);
		// The same percent also feeds the text, so 42 becomes "42%".
		progressBar.setProgress(task.percent);
		
		((TextView)layout_item.findViewById(R.id.course_percent)).setText(new StringBuilder(String.valueOf(task.percent)).append("%").toString());
		
		Button button = (Button) layout_item.findViewById(R.id.course_start);
		button.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
			}
		});
		
		layout_root.addView(layout_item);
	}
	
	public void update_item(TransferTask task) {
		LinearLayout layout_root = (LinearLayout) findViewById(R.id.root);
		// When no row carries a matching tag, the update is ignored.
		RelativeLayout layout_item = (RelativeLayout) layout_root.findViewWithTag(task.courseid);		
		if(layout_item!=null) {
			ProgressBar progressBar = (ProgressBar) layout_item.findViewById(R.id.course_progress);
			progressBar.setProgress(task.percent);
			
			((TextView)layout_item.findViewById(R.id.course_percent)).setText(new StringBuilder(String.valueOf(task.percent)).append("%").toString());
		}
	}
	
	public void update_item(String courseid, int percent) {
		// Looks up the row by tag under the offline container; the handler uses this for service
		// progress.
		LinearLayout layout_root = (LinearLayout) findViewById(R.id.offline);
		RelativeLayout layout_item = (RelativeLayout) layout_root.findViewWithTag(courseid);		
		if(layout_item!=null) {
			ProgressBar progressBar = (ProgressBar) layout_item.findViewById(R.id.course_progress);
			progressBar.setProgress(percent);
			
			((TextView)layout_item.findViewById(R.id.course_percent)).setText(new StringBuilder(String.valueOf(percent)).append("%").toString());
		}		
	}
	
	private void bind_service() {
		conn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				binder = (TransferService.TransferBinder) service;
				
				// controls are set up on the UI thread once the binder is available
				Message msg = new Message();
				msg.what = MESSAGE_WHAT_BINDER;
				handler.sendMessage(msg);
			}
			@Override
			public void onServiceDisconnected(ComponentName name) {}
		};
		Intent intent = new Intent(); 
		// The service is found by this action within the app's own package, and BIND_AUTO_CREATE
		// starts it if it is not running.
		intent.setAction("com.alvilix.transfer.TRANSFERSERVICE"); 
		intent.setPackage(getPackageName());
		bindService(intent, conn, BIND_AUTO_CREATE);
	}

	private void unbind_transfer() {
		if(binder != null)
			binder.setHandler(null, 0);
		unbindService(conn);
	}
}
