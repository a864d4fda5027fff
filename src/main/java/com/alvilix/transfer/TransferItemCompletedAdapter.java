/*
 * Lists tasks with a title and a play button per row. The button opens PlayerActivity for that
 * course, passing the extras id, type and name, with local set to true.
 */
package com.alvilix.transfer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alvilix.mlearning.R;
import com.alvilix.player.PlayerActivity;

import java.util.List;

public class TransferItemCompletedAdapter extends BaseAdapter{

	private Context context;
	private List<TransferTask> task_list;
	private ListView listView;

	public TransferItemCompletedAdapter(Context context, List<TransferTask> tasks_list) {
		this.context = context;
		this.task_list = tasks_list;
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
		if(convertview==null){
	    view = LayoutInflater.from(context).inflate(R.layout.transfer_item_completed_layout, null);
		}
	    // Final copies are captured by the click listener, tying it to this row's task; a recycled
	    // view gets a new listener on its next getView.
	    final String courseid = task_list.get(position).courseid; 
	    	final int coursetype = task_list.get(position).type;
	    	final String coursename = task_list.get(position).jsname;
	    	
	    	TextView txttitle = (TextView) view.findViewById(R.id.course_title);
	    	Button btnplay = (Button) view.findViewById(R.id.course_play);
	    	
	   
	        txttitle.setText(task_list.get(position).jsname);
	        btnplay.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
			
				Intent intent = new Intent(context, PlayerActivity.class);
                Bundle extras = new Bundle();
                extras.putString("id", courseid);
                extras.putInt("type", coursetype);
                extras.putString("name", coursename);
                extras.putBoolean("local", true);
                intent.putExtras(extras);
                context.startActivity(intent);  
			}
        	
        });
    return view;

	}

}
