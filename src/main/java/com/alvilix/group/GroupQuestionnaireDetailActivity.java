/*
 * Shows one questionnaire as a list of radio-button questions and sends the answers back. onStart
 * builds a GroupQuestionnaireDetailAdapter that downloads the questions, and onStop frees it. The
 * adapter therefore exists only between those two calls and may be null at any other time.
 * Pressing submit checks that every question has an answer and that nothing was submitted before.
 * It then starts a SubmitThreadTask that posts the adapter's XML and reports back through handler
 * on the main thread, where isrequesting is cleared.
 */
package com.alvilix.group;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvilix.global.AppContext;
import com.alvilix.mlearning.R;

import java.io.File;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class GroupQuestionnaireDetailActivity extends Activity implements View.OnClickListener{
	
	private ListView				listview_questionnaire;
	private GroupQuestionnaireDetailAdapter 	adapter_questionnaire;
	/**
	 * Set while a submit thread runs, so repeated taps on submit start no second request; only
	 * handler clears it, after any outcome.
	 */
	private boolean					isrequesting = false;
	private int						eid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.questionnaire_examination_layout);
		
		// Holds -1 when the intent carries no "eid"; the value is passed to the adapter as its
		// questionnaire id.
		eid = getIntent().getIntExtra("eid", -1);
		
		ImageButton btn_back = (ImageButton) findViewById(R.id.qa_back);
		btn_back.setOnClickListener(this);
		ImageView btn_submit = (ImageView) findViewById(R.id.qa_submit);
		btn_submit.setOnClickListener(this);
		
		((TextView)findViewById(R.id.group_questionnaire_title)).setText("问卷调查");
		
		listview_questionnaire = (ListView)findViewById(R.id.qa_xListView);
	}

	@Override
	protected void onStart() {		
		super.onStart();
		
		// Makes sure a "/learning" directory under the app's external files exists; the adapter's
		// ImageLoader is created with the same "/learning" name.
		File file_path = new File(getExternalFilesDir(null), "/learning");
		if(!file_path.exists())
			file_path.mkdirs();//若对应的文件夹不存在，则建立
		
		int uid = AppContext.getAppContext().getLoginUid(-1);
		// Without a login no adapter is built, so adapter_questionnaire stays null and submit does
		// nothing.
		if(uid < 0) {
			Toast.makeText(this, "您还没有登录!", Toast.LENGTH_SHORT).show();
			return ;
		}
		String idnum = AppContext.getAppContext().getLoginIdnum("");
		adapter_questionnaire = new GroupQuestionnaireDetailAdapter(this);
		// The adapter fills the template's %d and %s with eid and idnum; uid is handed over, but
		// the template has no slot for it.
		adapter_questionnaire.init("http://elearning.example/mobile/searchdata.ashx?cmd=13&aid=%d&idnum=%s", eid, uid, idnum, null);
		listview_questionnaire.setAdapter(adapter_questionnaire);
	}
	
	protected void onStop() {
		// Releases the request and items each time the activity leaves the screen; when it
		// returns, onStart builds a fresh adapter, which reloads the questions.
		if(adapter_questionnaire != null) {
			adapter_questionnaire.free();
			adapter_questionnaire = null;
		}
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.qa_back:                  //handler the operate of back
			finish();
			break;
			
		case R.id.qa_submit:{
				//未登录时没有可提交的问卷
				if(adapter_questionnaire == null)
					break;
				//检查是否完全回答
				boolean all_answer = true;
				// An answer of 0 or below means no button was picked, since the radio buttons
				// carry ids from 1 upward.
				for(int i=0;i<adapter_questionnaire.getCount();i++) {
					GroupQuestionnaireDetailEntity entity = (GroupQuestionnaireDetailEntity)adapter_questionnaire.getItem(i);
					if(entity.answer_myself <= 0) {
						all_answer = false;
						break;
					}
				}
				
				if(all_answer == false) {
					new AlertDialog.Builder(this).setTitle("")
							.setMessage("请完成调查问卷的所有题目再提交").setNegativeButton("继续", null).show();
					break;
				}
				
				// True after a successful submit, or when the loaded questions already held a
				// saved answer.
				if(adapter_questionnaire.haveSubmit()) {
					Toast.makeText(this, "提交无效，您已经提交过问卷调查！", Toast.LENGTH_LONG).show();
					break;
				}
				//提交
				if(isrequesting == false) {
					isrequesting = true;
					String url = String.format("http://elearning.example/mobile/searchdata.ashx?cmd=15");
					SubmitThreadTask submit_helper = new SubmitThreadTask();
					// Each submit needs a new SubmitThreadTask, because a Thread can be started
					// only once. fetchResult is read on the main thread before the worker starts,
					// so the thread works on a fixed string.
					submit_helper.submit(handler, url, adapter_questionnaire.fetchResult());
				}
			}
			break;
			
		default:
			break;
		}		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes the activity the same way as the qa_back button.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@SuppressLint("HandlerLeak")
	Handler  handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Runs on the main thread that created this handler, so the toasts and the adapter
			// update happen on the UI thread. The adapter is checked for null because the reply
			// can arrive after onStop has freed it.
			if(msg.what == SubmitThreadTask.REQUEST_STATUS_SUCCESS) {
				Toast.makeText(GroupQuestionnaireDetailActivity.this, "问卷调查结果已经提交", Toast.LENGTH_LONG).show();
				if(adapter_questionnaire != null)
					adapter_questionnaire.setSubmit();
			}else if(msg.what == SubmitThreadTask.REQUEST_STATUS_ERROR) {
				Toast.makeText(GroupQuestionnaireDetailActivity.this, "问卷调查结果提交失败", Toast.LENGTH_LONG).show();				
			}else {
				Toast.makeText(GroupQuestionnaireDetailActivity.this, "网络异常", Toast.LENGTH_LONG).show();				
			}
			isrequesting = false;
		}		
	};
	
	/**
	 * One-shot worker: submit stores the target and body and starts the thread, and run posts
	 * exactly one status code back to the given handler.
	 */
	public class SubmitThreadTask  extends Thread{
	
		public static final int  REQUEST_STATUS_ERROR            = -1;   //状态错误
		public static final int  REQUEST_STATUS_REPALE           =  1;   //重复请求
		public static final int  REQUEST_STATUS_EXCEPTION        =  2;   //异常
		public static final int  REQUEST_STATUS_NETWORK_ERROR    =  3;   //请求失败
		public static final int  REQUEST_STATUS_SUCCESS          =  0;	    //请求成功完成
		
		private  String     url                    = "";      //请求URL      
		private  String     xml                    = "";      //请求的内容XML   
		private  Handler    handler;
		
		public  void submit(Handler handler, String url, String xml){
			this.handler = handler;

			this.url = url;
			this.xml = xml;
			this.start();
		}
		
		//解析返回的json代码
		public int  josin_returncode(String datastr){
			try {
				// Expects the reply to hold "errcode" as a JSON string such as "0". A missing key,
				// a numeric value that fails the String cast, or text that is not an integer all
				// end in the catch and give -1.
				JSONObject jsonObjs = new JSONObject(datastr);
				String  errorcodestr = (String) jsonObjs.get("errcode");
				
				int  errorcode = Integer.parseInt(errorcodestr);
				return  errorcode;
			}catch (Exception e) {	
				e.printStackTrace();
			}
			
			return  -1;           //返回错误代码 
		}
		
		//线程运行函数
		public  void  run(){
			try{
				HttpClient client = new DefaultHttpClient();   			
				StringEntity xmlEntity = new StringEntity(xml.toString(), "UTF-8");
				HttpPost httpost = new HttpPost(url);   
				httpost.setEntity(xmlEntity);   

				HttpResponse response = client.execute(httpost); 				
				int responsecode = response.getStatusLine().getStatusCode();
				// Only an HTTP 200 with a body is decoded. errcode 0 becomes
				// REQUEST_STATUS_SUCCESS, and any other value, including the -1 from a failed
				// parse, becomes REQUEST_STATUS_ERROR.
				if(responsecode == 200){
					HttpEntity entity = response.getEntity();   
					if(entity!=null){
						int returncode = josin_returncode(EntityUtils.toString(entity));
						if(returncode == 0){
							handler.sendEmptyMessage(REQUEST_STATUS_SUCCESS);
						}else {
							handler.sendEmptyMessage(REQUEST_STATUS_ERROR);
						}     //返回0的时候为操作成功
					}else {
						handler.sendEmptyMessage(REQUEST_STATUS_NETWORK_ERROR);
					}
				}else{
					handler.sendEmptyMessage(REQUEST_STATUS_NETWORK_ERROR);   //网络连接失败
				}		

			}catch(Exception e){
				// Any exception while connecting or reading is reported as
				// REQUEST_STATUS_NETWORK_ERROR, the same as a non-200 status or an empty body.
				handler.sendEmptyMessage(REQUEST_STATUS_NETWORK_ERROR);   
			}
	   }		
	}
}
