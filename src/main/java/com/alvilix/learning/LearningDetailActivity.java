/*
 * Shows one course from the launching intent's extras and lets the user play, download, like and
 * comment on it. onCreate fills the views and builds courseparam from the login info. onStart
 * creates the comment adapter only when the login uid is non-negative, and onStop frees it again.
 * onClick routes each button: play picks PlayerActivity or ScormActivity by media type, download
 * opens TransferActivity, and like and submit go through the adapter. The comment box is toggled
 * by a button and hidden by any unhandled touch-down on the activity.
 */
package com.alvilix.learning;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvilix.cache.ImageLoader;
import com.alvilix.common.HttpRequestAsync;
import com.alvilix.common.MeasureListview;
import com.alvilix.global.AppContext;
import com.alvilix.global.ComConstant;
import com.alvilix.global.ComConvert;
import com.alvilix.global.ComInterface;
import com.alvilix.mlearning.R;
import com.alvilix.player.PlayerActivity;
import com.alvilix.scorm.ScormActivity;
import com.alvilix.transfer.TransferActivity;

import java.io.File;

public class LearningDetailActivity extends Activity implements View.OnClickListener {
	public static final int HANDLE_WHAT_FETCH_COMMENT = 100;
	public static final int HANDLE_WHAT_ADD_COMMENT = 101;
	public static final int HANDLE_WHAT_ADD_LOVELY = 102;
	
	public static final int NOTIFY_UPDATE_LEARNACTIVITY = 0;
	public static String NOTIFY_UPDATE_INTENT = "update_learncenter";
	
	
	private MeasureListview comment_listview;
	private LearningCommentAdapter comment_adapter;
	private RelativeLayout comment_layout;
	private EditText comment_text;
	private ProgressBar progressbar;
	
	/**
	 * Filled from the extras in onCreate; open_resource and download_resource read them later,
	 * after the Bundle is gone.
	 */
	private String courseid = "";
	private String coursetype = "";
	private String courseparam = "";  //&cid=500000&uid=123&stuid=456&unm=test
	private String coursepath = "";
	private int duration = 0;
	
	/**
	 * Only freed and polled in this class; the progress bar is set from isRequesting in onCreate
	 * and onStop.
	 */
	private HttpRequestAsync request = new HttpRequestAsync();
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.learning_detail_layout);
		
		//获取缓存图片
		ImageLoader mImageLoader = new ImageLoader(this,"/learning");
		
		//取课程信息
		Bundle bundle = getIntent().getExtras();
		// These extra keys must match what the launching screen puts in; type is a string here and
		// is converted to a media-type int wherever it is used.
		courseid = bundle.getString("courseid");
		coursetype = bundle.getString("type");
		coursepath = bundle.getString("path");
		duration = bundle.getInt("duration");
		
		
		
		//初始化控件
		comment_listview = (MeasureListview) findViewById(R.id.learn_commentitem_List);
		progressbar = (ProgressBar) findViewById(R.id.learning_progressbar);
		comment_layout = (RelativeLayout) findViewById(R.id.learning_comment_scanner);
		comment_text = (EditText) findViewById(R.id.learn_detail_comments_text);
		
		//显示课程信息
		((TextView) findViewById(R.id.learning_detail_title)).setText(bundle.getString("name"));
		((TextView) findViewById(R.id.learning_detail_teacher)).setText(bundle.getString("teacher"));
		((TextView) findViewById(R.id.learning_detail_times)).setText(Integer.toString(bundle.getInt("duration")) + "分钟");
		((TextView) findViewById(R.id.learning_detail_type)).setText(ComConvert.ShowNameMediaType(bundle.getString("type")));
		((TextView) findViewById(R.id.learning_detail_label)).setText(" " + bundle.getString("label") + " ");
		((TextView) findViewById(R.id.learning_detail_description)).setText(bundle.getString("description"));
		((TextView) findViewById(R.id.learning_detail_commentcount)).setText(Integer.toString(bundle.getInt("commentcount")));
		((TextView) findViewById(R.id.learning_detail_lovely)).setText(Integer.toString(bundle.getInt("lovecount")));
		
		//如果描述信息为空，则隐藏
		if(bundle.getString("description").equals("")) findViewById(R.id.learning_detail_description).setVisibility(View.GONE);
		
		//非1、2类媒体隐藏下载按钮
		int mediatype = ComConvert.ConvertMediaType(bundle.getString("type"));
		// The download button stays only for CSF and video, the same two types that open_resource
		// sends to PlayerActivity.
		if(mediatype != ComConstant.MEDIATYPE_CSF && mediatype != ComConstant.MEDIATYPE_VIDEO) findViewById(R.id.learning_detail_img_download).setVisibility(View.GONE);
		
		//绑定OnCilck事件
		findViewById(R.id.learning_detail_back).setOnClickListener(this);
		findViewById(R.id.learning_detail_img_download).setOnClickListener(this);
		findViewById(R.id.learning_detail_img_lovely).setOnClickListener(this);
		findViewById(R.id.learning_detail_img_comment).setOnClickListener(this);
		findViewById(R.id.learning_detail_submit).setOnClickListener(this);
		findViewById(R.id.learning_detail_img_show_comment).setOnClickListener(this);
		
		ImageView video_image = (ImageView) findViewById(R.id.learning_detail_image);
		// The cover image doubles as the play button through the click listener set next.
		mImageLoader.DisplayImage(bundle.getString("imgurl"), video_image);
		video_image.setOnClickListener(this);
		
		//取用户信息
		int uid = AppContext.getAppContext().getLoginUid(-1);
		String uname = AppContext.getAppContext().getLoginName("");
		String stuid = AppContext.getAppContext().getLoginStuid("");
		
		// Passed with the fetch URL to the comment adapter in onStart. For example cid "7", uid
		// -1, empty stuid and name give "&cid=7&uid=-1&stuid=&unm=".
		courseparam = String.format("&cid=%s&uid=%d&stuid=%s&unm=%s", courseid, uid, stuid, uname);
		
		progressbar.setVisibility(request.isRequesting() ?View.VISIBLE : View.GONE);  
	}
	
	@Override
	protected void onStart() {
		// Creates the external learning folder on every start if it is missing.
		File external_file = new File(this.getExternalFilesDir(null),"/learning");
		if(!external_file.exists()) external_file.mkdirs();
		
		//判断是否登录
		int uid = AppContext.getAppContext().getLoginUid(-1);
		// The adapter is rebuilt on each start because onStop frees it. When logged out it stays
		// null, so the like and submit handlers in onClick do nothing.
		if(uid >= 0){
			//初始数据
			comment_adapter = new LearningCommentAdapter(this);
			// The listener hides the progress bar when the adapter reports its loading is
			// finished.
			comment_adapter.init("http://learning-host.example/mobile/fetchdata.ashx?cmd=fetchcomment&eid=0&before=-1&after=-1&ps=20",courseparam, new ComInterface.OnBaseAdapterListener() {
				@Override
				public void onProgressCompleted() {
					progressbar.setVisibility(View.GONE);
				}
			});
			
			//加载Adapter
			comment_listview.setAdapter(comment_adapter);
			super.onStart();
		}else{
			Toast.makeText(this, "您还没有登录!", Toast.LENGTH_SHORT).show();
			
			super.onStart();
		}		
	}
	
	@Override
	protected void onStop() {
		// Setting the field to null after free makes the null checks in onClick skip like and
		// comment until the next onStart.
		if(comment_adapter != null){
			comment_adapter.free();
			comment_adapter = null;
		}
		request.free();
		// After free, the bar shows whatever the request still reports.
		progressbar.setVisibility(request.isRequesting() ?View.VISIBLE : View.GONE);
		super.onStop();
	}
	
	@Override
	public void onClick(View view) {
		
		switch (view.getId()) {
		//点击返回
		case R.id.learning_detail_back:
			this.finish();
			break;
		
		//点击播放
		case R.id.learning_detail_image:
			open_resource();
			break;
		
		//点击喜欢	
		case R.id.learning_detail_img_lovely:
			if(comment_adapter != null) comment_adapter.addLovely();
			break;
			
		//点击下载	
		case R.id.learning_detail_img_download:
			download_resource();
			break;
		
		//点击提交评论	
		case R.id.learning_detail_submit:
			// Trimmed first, so whitespace-only text counts as empty and only the toast is shown.
			String comment_string = comment_text.getText().toString().trim();
			if(comment_string.equals("")){
				Toast.makeText(this, "评论内容不能为空!", Toast.LENGTH_SHORT).show();
				break;
			}
			// Without a login, or while another request of the adapter runs, the text stays in the box.
			if(comment_adapter == null || !comment_adapter.addComment(comment_string)) break;
			// This runs only after the adapter has accepted the comment. The onProgressCompleted
			// listener set in onStart hides the bar.
			progressbar.setVisibility(View.VISIBLE);
			
			//关闭软键盘 
			InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
			// Uses the edit box's window token, because the keyboard belongs to that field.
			manager.hideSoftInputFromWindow(comment_text.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  
			//清空评论文本
			comment_text.setText("");
			
			//隐藏评论框
			comment_layout.setVisibility(View.GONE);
			break;
			
		case R.id.learning_detail_img_show_comment:
			// The button toggles the comment box between visible and gone.
			if(comment_layout.getVisibility() == View.VISIBLE){
				comment_layout.setVisibility(View.GONE);
			}else{
				comment_layout.setVisibility(View.VISIBLE);
			}
			break;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);        
        // Activity.onTouchEvent gets only touches that no view consumed, so tapping empty space
        // closes the comment box and the keyboard.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
        	comment_layout.setVisibility(View.GONE);
            if(getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null)				{
                manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }
	
	//打开文件资源
	public void open_resource(){
		//判断课程文件类型
		int media_type = ComConvert.ConvertMediaType(coursetype);
    	// Video and CSF open PlayerActivity with the duration. Web, online, SCORM, text and image
    	// open ScormActivity with coursepath as its url. Any other type does nothing.
    	if(media_type == ComConstant.MEDIATYPE_VIDEO || media_type == ComConstant.MEDIATYPE_CSF){	       	
        	//启动视频播放界面
        	Intent intent = new Intent(this,PlayerActivity.class);
        	Bundle bundle = new Bundle();
        	
        	bundle.putString("id", courseid);
        	bundle.putInt("type", media_type);
        	bundle.putBoolean("local", false);
        	// The title is read back from the TextView that onCreate filled from the name extra.
        	bundle.putString("name", ((TextView) findViewById(R.id.learning_detail_title)).getText().toString());
        	bundle.putInt("duration", duration);
        	
        	intent.putExtras(bundle);
        	
        	this.startActivity(intent);
    	}else if(media_type == ComConstant.MEDIATYPE_WEB || media_type == ComConstant.MEDIATYPE_ONLINE || media_type == ComConstant.MEDIATYPE_SCORM || media_type == ComConstant.MEDIATYPE_TEXT || media_type == ComConstant.MEDIATYPE_IMAGE){
           	//启动SCORM播放界面
        	Intent intent = new Intent(this,ScormActivity.class);
        	Bundle bundle = new Bundle();
        	
        	bundle.putString("id", courseid);
        	bundle.putInt("type", media_type);
        	bundle.putBoolean("local", false);
        	
        	bundle.putString("name", ((TextView) findViewById(R.id.learning_detail_title)).getText().toString());
        	
        	bundle.putString("url", coursepath);
        	
        	intent.putExtras(bundle);
        	
        	this.startActivity(intent);
    	}
	}
	
	//下载文件资源
	public void download_resource(){
		//转向到下载界面
       	Intent intent = new Intent(this,TransferActivity.class);
    	Bundle bundle = new Bundle();
    	 
    	bundle.putString("id", courseid);
    	// Sends the converted media-type int, not the raw type string.
    	bundle.putInt("type", ComConvert.ConvertMediaType(coursetype));
    	bundle.putString("name", ((TextView) findViewById(R.id.learning_detail_title)).getText().toString());
    	
    	//下载命令
    	bundle.putInt("command", TransferActivity.COMMAND_NEWTASK);
    	    	
    	intent.putExtras(bundle);
    	 
    	this.startActivity(intent);
	}
}
