/*
 * Feeds a ListView with one row per TransferTask, showing its name, percent and a start/pause
 * button. A click asks the service binder for the task's live status, then starts or stops the
 * task. It then reads the status back to relabel the button and update the row's TransferTask,
 * keeping the row in line with the service.
 */
package com.alvilix.transfer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvilix.mlearning.R;

import java.util.List;

public class TransferItemAdapter extends BaseAdapter {

	private Context context;
	/**
	 * The list is held by reference, so changes to it show only after notifyDataSetChanged is
	 * called on this adapter.
	 */
	private List<TransferTask> task_list;
	private ListView listView;
	/**
	 * Row buttons use the binder to read and change each task's status in the service.
	 */
	private TransferService.TransferBinder binder;

	public TransferItemAdapter(Context context, List<TransferTask> tasks_list, TransferService.TransferBinder binder) {
		this.context = context;
		this.task_list = tasks_list;
		this.binder = binder;
	}

	@Override
	public int getCount() {
		return task_list.size();
	}

	@Override
	public Object getItem(int index) {

		return task_list.get(index);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertview, ViewGroup parent) {
		View view = convertview;
		// Reuses a recycled row view when the ListView passes one, and inflates a new one
		// otherwise.
		if(convertview==null){
	    view = LayoutInflater.from(context).inflate(R.layout.transfer_item_layout, null);
		}

	    	TextView txttitle = (TextView) view.findViewById(R.id.course_title);
	    	ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.course_progress);
	    	TextView txtdescription = (TextView) view.findViewById(R.id.course_description);
	    	Button btnstart = (Button) view.findViewById(R.id.course_start);
			TextView txtpercent = (TextView) view.findViewById(R.id.course_percent);
	        
	   // The tag carries the courseid, so code that holds only the row view can tell which task it
	   // shows.
	   view.setTag(task_list.get(position).courseid);
	   
	        txttitle.setText(task_list.get(position).jsname);
	        txtpercent.setText(task_list.get(position).percent + "%");
	        progressBar.setProgress(task_list.get(position).percent);
	        final TransferTask task = task_list.get(position);
	        // The label reads start only for a stopped task and pause for every other status.
	        btnstart.setText(task.status == TransferTask.TASKSTATUS_STOP ? "开始" : "暂停");
	        btnstart.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// A running or waiting task stops, and a stopped one waits for a free slot.
					if(binder.findTask(task.courseid).status == TransferTask.TASKSTATUS_STOP)
						binder.startTask(task.courseid);
					else
						binder.stopTask(task.courseid);
					// The status is read back from the binder after the call, so the label shows
					// what the service actually set.
					task.status = binder.findTask(task.courseid).status;
					((Button) v).setText(task.status == TransferTask.TASKSTATUS_STOP ? "开始" : "暂停");
				}
				
			});
	    
	    return view;

	}

}
