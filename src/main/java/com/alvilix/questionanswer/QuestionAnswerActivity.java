/*
 * Shows one room's questions in a pull-to-refresh list, with three ordering tabs (hot, new, all)
 * and a button that opens QuestionAddActivity for the same room. Loading is delegated to
 * QuestionAnswerHelper. init configures it with this activity's handler, a URL template, a cache
 * directory on external storage and the room id. Results return as messages whose what is
 * HANDLER_WHAT_QUESTION and whose arg1 names the kind of update. Each update that brings data
 * rebuilds the adapter from qahelper.getList(0). onStart reinitializes the helper every time the
 * activity becomes visible, and a refresh is requested only when that list is empty.
 */
package com.alvilix.questionanswer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alvilix.mlearning.R;
import com.alvilix.ui.XListView;

import java.io.File;
import java.util.List;

/**
 * 问答列表Activity
 */

public class QuestionAnswerActivity extends Activity implements View.OnClickListener, XListView.IXListViewListener {

	/**
	 * Tag passed to qahelper.init so the handler can tell question-list messages apart from
	 * others.
	 */
	public static final int HANDLER_WHAT_QUESTION = 1024;

	private QuestionAnswerHelper qahelper = new QuestionAnswerHelper();
	private XListView mlistview;
	private QuestionAnswerAdapter adapter;
	private int roomid;

	private ImageView mtab1;
	private ImageView mtab2;
	private ImageView mtab3;
	private TextView mtext1;
	private TextView mtext2;
	private TextView mtext3;
	private ImageView addquestionimg;
	
	private ProgressBar progressbar;
	/**
	 * Hides the progress bar for every message, including ones with another what, before
	 * dispatching on arg1.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			progressbar.setVisibility(View.INVISIBLE);
			if( msg.what == HANDLER_WHAT_QUESTION ){
				
				// The no-data and exception branches only show a toast and leave the list's
				// refresh and load-more indicators untouched.
				if (msg.arg1 == QuestionAnswerHelper.HANDLER_NOTIFY_NODATA) {		// 没有更多数据
				Toast.makeText(getApplicationContext(), "没有更多数据了噢！",Toast.LENGTH_SHORT).show();
				}else if (msg.arg1 == QuestionAnswerHelper.HANDLER_NOTIFY_EXCEPTION) {		// 刷新失败
				Toast.makeText(getApplicationContext(), "刷新失败！",Toast.LENGTH_SHORT).show();
				}else if (msg.arg1 == QuestionAnswerHelper.HANDLER_NOTIFY_NEWWORK_ERROR) {
				mlistview.stopRefresh();
				mlistview.stopLoadMore();
				Toast.makeText(getApplicationContext(), "刷新失败！",Toast.LENGTH_SHORT).show();
				}else if (msg.arg1 == QuestionAnswerHelper.HANDLER_NOTIFY_ERROR) {
				mlistview.stopRefresh();
				mlistview.stopLoadMore();
				Toast.makeText(getApplicationContext(), "加载失败！",Toast.LENGTH_SHORT).show();
				Log.d("mlearning","无更多数据");
				}else if (msg.arg1 == QuestionAnswerHelper.HANDLER_NOTIFY_SYNC) {		// 刷新完成
				// Sync, more and cache all build a new adapter from the whole of getList(0)
				// instead of updating the current one; only sync also updates the shown refresh
				// time.
				mlistview.stopRefresh();
				mlistview.setRefreshTime(qahelper.getrefresh_time());
				adapter = new QuestionAnswerAdapter(QuestionAnswerActivity.this,qahelper.getList(0));
				mlistview.setAdapter(adapter);
				}else if (msg.arg1 == QuestionAnswerHelper.HANDLER_NOTIFY_MORE) {		// 加载更多完成
				mlistview.stopLoadMore();
				adapter = new QuestionAnswerAdapter(QuestionAnswerActivity.this,qahelper.getList(0));
				mlistview.setAdapter(adapter);
				} else if( msg.arg1 == QuestionAnswerHelper.HANDLER_NOTIFY_CACHE){
				adapter = new QuestionAnswerAdapter(QuestionAnswerActivity.this,qahelper.getList(0));
				mlistview.setAdapter(adapter);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.question_answer_layout);

		Intent intent = getIntent();
		// Kept so the add-question screen and the helper work in the same room; -1 when no extra
		// was passed.
		roomid = intent.getIntExtra("roomid", -1); // 获取Intent传递来的roomid

		progressbar=(ProgressBar)findViewById(R.id.question_progressbar);

		mtext1=(TextView)findViewById(R.id.qa_text_hot);
		mtext2=(TextView)findViewById(R.id.qa_text_new);
		mtext3=(TextView)findViewById(R.id.qa_text_all);
		
		mtab1=(ImageView)findViewById(R.id.qa_img_hot);
		mtab1.setOnClickListener(this);
		mtab2=(ImageView)findViewById(R.id.qa_img_new);
		mtab2.setOnClickListener(this);
		mtab3=(ImageView)findViewById(R.id.qa_img_all);
		mtab3.setOnClickListener(this);
		addquestionimg=(ImageView)findViewById(R.id.qa_img_addquestion);
		addquestionimg.setOnClickListener(this);
		mlistview = (XListView) findViewById(R.id.qa_xListView);
		mlistview.setPullLoadEnable(true);
		mlistview.setXListViewListener(this);
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		// init must come first, because it hands the handler, URL template and room to the helper
		// before the list is read from it.
		init();
		
		mlistview.setRefreshTime(qahelper.getrefresh_time());
		adapter = new QuestionAnswerAdapter(QuestionAnswerActivity.this,qahelper.getList(0));
		mlistview.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.qa_img_addquestion:
				// Passes roomid in a Bundle under the key that QuestionAddActivity reads with
				// getIntExtra, so the new question goes to this room.
				Intent intent = new Intent(QuestionAnswerActivity.this,
						QuestionAddActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("roomid", roomid);
				intent.putExtras(bundle);
				QuestionAnswerActivity.this.startActivity(intent);
				break;
		case R.id.qa_img_hot:
				// Each tab case highlights its own icon and text in #FF6000, greys the other two
				// with #303030, and asks the helper for that ordering. It then shows the progress
				// bar, which stays up until the handler receives its next message.
				mtab1.setImageDrawable(getResources().getDrawable(R.drawable.default_icon_finish_f));
				mtab2.setImageDrawable(getResources().getDrawable(R.drawable.default_icon_finish));
				mtab3.setImageDrawable(getResources().getDrawable(R.drawable.default_icon_finish));
				mtext1.setTextColor(Color.parseColor("#FF6000"));
				mtext2.setTextColor(Color.parseColor("#303030"));
				mtext3.setTextColor(Color.parseColor("#303030"));	
				
				qahelper.queary_tab_local(QuestionAnswerHelper.REQUEST_ORDER_TYPE_HOT);		// 热门
				progressbar.setVisibility(View.VISIBLE);		
				break;
		case R.id.qa_img_new:
				mtab1.setImageDrawable(getResources().getDrawable(R.drawable.default_icon_finish));
				mtab2.setImageDrawable(getResources().getDrawable(R.drawable.default_icon_finish_f));
				mtab3.setImageDrawable(getResources().getDrawable(R.drawable.default_icon_finish));
				mtext1.setTextColor(Color.parseColor("#303030"));
				mtext2.setTextColor(Color.parseColor("#FF6000"));
				mtext3.setTextColor(Color.parseColor("#303030"));
				
				qahelper.queary_tab_local(QuestionAnswerHelper.REQUEST_ORDER_TYPE_NEW);		// 最新
				progressbar.setVisibility(View.VISIBLE);
				break;
		case R.id.qa_img_all:
				mtab1.setImageDrawable(getResources().getDrawable(R.drawable.default_icon_finish));
				mtab2.setImageDrawable(getResources().getDrawable(R.drawable.default_icon_finish));
				mtab3.setImageDrawable(getResources().getDrawable(R.drawable.default_icon_finish_f));
				mtext1.setTextColor(Color.parseColor("#303030"));
				mtext2.setTextColor(Color.parseColor("#303030"));
				mtext3.setTextColor(Color.parseColor("#FF6000"));
				
				qahelper.queary_tab_local(QuestionAnswerHelper.REQUEST_ORDER_TYPE_ALL);		// 全部
				progressbar.setVisibility(View.VISIBLE);						
				break;
			default:
				break;
		}
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed by returning true, so the activity is not finished directly. The user
		// must confirm, and confirming ends the whole process with System.exit(0).
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this)
			.setTitle("")
			.setMessage("确定要退出程序？")
			.setNegativeButton("再学习一会", null)
			.setPositiveButton("退出", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					System.exit(0);
				}
			}).show();
		return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Stops both indicators and updates the shown refresh time. It is called right after a refresh
	 * or load-more starts, so the indicators stop at once instead of waiting for the handler.
	 */
	private void onLoad() {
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
		SharedPreferences preferences = getSharedPreferences(
				"login", MODE_PRIVATE);
		String stu_id = preferences.getString("login_stuid", "");
		// stu_id is concatenated directly. bqid, aqid, roomid and order_type stay as %d, %d, %d
		// and %s placeholders in the template handed to qahelper.init, and the page size ps=20 is
		// fixed.
		String url = "http://qa-server.example/qacenter/fetch.ashx?stuid="
				+ stu_id
				+ "&cmd=getquestions&ps=20&bqid=%d&aqid=%d&roomid=%d&order_type=%s";
		
		// Cache directory under external storage; mkdirs is tried only when the directory is
		// missing, and its result is not checked.
		File file_path = new File( Environment.getExternalStorageDirectory(), "/ZYWY/QUESTIONANWSER" );
		
		if( !file_path.exists() )
			file_path.mkdirs();

		qahelper.init(handler, HANDLER_WHAT_QUESTION, url,
				file_path.getPath(), roomid);

		List<QuestionAnswerEntity> return_list = qahelper
				.getList(0);
		// A server refresh is requested only when the list for index 0 is empty, for example on
		// first launch.
		if (return_list.size() <= 0)
			qahelper.refresh();

	}
}
