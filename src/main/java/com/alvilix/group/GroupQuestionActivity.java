/*
 * Shows a room's questions in a pull-to-refresh list and lets the user add one.
 * QuestionAnswerHelper does the fetching: init hands it this activity's handler, the message code,
 * a URL template, a cache directory and the room id. The handler expects messages whose arg1 is
 * one of the helper's HANDLER_NOTIFY codes and turns them into toasts, stops the list's refresh or
 * load-more indicators, and rebuilds the adapter from getList(0). onStart reruns init each time
 * the screen comes to the front and requests a refresh when the helper has no rows.
 */
package com.alvilix.group;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.alvilix.mlearning.R;
import com.alvilix.questionanswer.QuestionAddActivity;
import com.alvilix.questionanswer.QuestionAnswerAdapter;
import com.alvilix.questionanswer.QuestionAnswerEntity;
import com.alvilix.questionanswer.QuestionAnswerHelper;
import com.alvilix.ui.XListView;

import java.io.File;
import java.util.List;

public class GroupQuestionActivity extends Activity implements View.OnClickListener,XListView.IXListViewListener{

	/**
	 * The handler ignores any message whose what differs from this code.
	 */
	public static final int HANDLER_WHAT_QUESTION = 1024;
	private XListView mlistview;
	private ProgressBar progressbar;
	private QuestionAnswerAdapter adapter;
	private QuestionAnswerHelper qahelper = new QuestionAnswerHelper();
	
	/**
	 * From the "roomid" extra, -1 when absent; sent to the helper and to the add-question screen.
	 */
	private int roomid;
	
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Hidden on every message, before what or arg1 is checked.
			progressbar.setVisibility(View.INVISIBLE);
			if(msg.what==HANDLER_WHAT_QUESTION)
			{
		    	// No-data and exception results only show a toast; they leave the list indicators
		    	// as they are.
		    	if(msg.arg1 == QuestionAnswerHelper.HANDLER_NOTIFY_NODATA)//获取不到更多数据了
				{
		    		Toast.makeText(getApplicationContext(), "没有更多数据了噢！", Toast.LENGTH_SHORT).show();
				}
		    	else if(msg.arg1 == QuestionAnswerHelper.HANDLER_NOTIFY_EXCEPTION)//刷新失败
		    	{
		    		Toast.makeText(getApplicationContext(), "刷新失败！", Toast.LENGTH_SHORT).show();
		    	}
		    	else if(msg.arg1 == QuestionAnswerHelper.HANDLER_NOTIFY_NEWWORK_ERROR)//刷新失败
		    	{
		    		mlistview.stopRefresh();
					mlistview.stopLoadMore();
		    		Toast.makeText(getApplicationContext(), "刷新失败！", Toast.LENGTH_SHORT).show();
		    	}
				else if(msg.arg1 == QuestionAnswerHelper.HANDLER_NOTIFY_ERROR)// 加载失败
				{
					mlistview.stopRefresh();
					mlistview.stopLoadMore();
					Toast.makeText(getApplicationContext(),
							"加载失败！", Toast.LENGTH_SHORT)
							.show();
					Log.d("mlearning","无更多数据");
				}
				else if(msg.arg1 == QuestionAnswerHelper.HANDLER_NOTIFY_SYNC) //刷新成功
				{
					// On a sync a new adapter is built over the helper's current list instead of
					// notifying the old one.
					mlistview.stopRefresh();
					mlistview.setRefreshTime(qahelper.getrefresh_time());
					adapter = new QuestionAnswerAdapter(GroupQuestionActivity.this,qahelper.getList(0));
					mlistview.setAdapter(adapter);
					
				}
				else if(msg.arg1 == QuestionAnswerHelper.HANDLER_NOTIFY_MORE) // 加载状态，成功增加数据
				{
					// After more rows arrive only the load-more footer is stopped.
					mlistview.stopLoadMore();
					adapter = new QuestionAnswerAdapter(GroupQuestionActivity.this,qahelper.getList(0));
					mlistview.setAdapter(adapter);
				}
				else if(msg.arg1 == QuestionAnswerHelper.HANDLER_NOTIFY_CACHE)
				{
					adapter = new QuestionAnswerAdapter(GroupQuestionActivity.this,qahelper.getList(0));
					mlistview.setAdapter(adapter);
					
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.question_answer_single_layout);
		
		roomid=getIntent().getIntExtra("roomid", -1);
		((ImageButton)findViewById(R.id.qa_back)).setOnClickListener(this);
		((ImageView)findViewById(R.id.qa_img_addquestion)).setOnClickListener(this);
		progressbar = (ProgressBar)findViewById(R.id.question_progressbar);
		
		mlistview = (XListView)findViewById(R.id.qa_xListView);
		// Enables the load-more footer; pulls then call onRefresh and onLoadMore.
		mlistview.setPullLoadEnable(true);
		mlistview.setXListViewListener(this);
		
	}
	@Override
	protected void onStart() {
		super.onStart();
		
		// Runs on every start, so returning from the add screen reinitialises the helper.
		init();
		mlistview.setRefreshTime(qahelper.getrefresh_time());
		adapter = new QuestionAnswerAdapter(this,qahelper.getList(0));
		mlistview.setAdapter(adapter);
		
	}

	@Override
	public void onClick(View v) {
		
		switch(v.getId())
		{
			case R.id.qa_back:
				finish();
				break;
			case R.id.qa_img_addquestion:
				Intent mIntent = new Intent(this, QuestionAddActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("roomid", roomid);
				mIntent.putExtras(bundle);
				startActivity(mIntent);
				break;
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void onLoad() {
		// Stops both indicators as soon as the helper call returns, not when its result message
		// arrives.
		mlistview.stopRefresh();
		mlistview.stopLoadMore();
		mlistview.setRefreshTime(qahelper.getrefresh_time());
	}

	@Override
	public void onRefresh() {
		qahelper.refresh();
		onLoad();
	}

	@Override
	public void onLoadMore() {
		qahelper.more();
		onLoad();
	}
	
	public void init() {
		SharedPreferences preferences = getSharedPreferences("login", Activity.MODE_PRIVATE);
		String stuid = preferences.getString("login_stuid", "");
		// The student id read from preferences is inlined; three %d and one %s slots remain in the
		// string handed to the helper.
		String url = "http://qa.example/qacenter/fetch.ashx?stuid="+stuid+"&cmd=getquestions&ps=20&bqid=%d&aqid=%d&roomid=%d&order_type=%s";
		// 问答文件存放目录
		File file_path = new File(Environment.getExternalStorageDirectory() , "/ZYWY/QUESTIONANWSER");
		if (!file_path.exists())
			file_path.mkdirs();
		qahelper.init(this.handler, HANDLER_WHAT_QUESTION, url, file_path.getPath() , roomid);
		
		List<QuestionAnswerEntity> return_list = qahelper.getList(0);
		// A refresh is started here only when the helper has no rows yet.
		if (return_list.size() <= 0)
			qahelper.refresh();
	}
}
