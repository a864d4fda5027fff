/*
 * Posts a new question for one interaction room. The form's title and detail are checked for
 * emptiness and confirmed in a dialog, then wrapped into an XML document in xmldata and sent by
 * HTTP POST on a worker thread. QuestionAddHelper holds the request URL and the handler, turns the
 * server's JSON reply into a NITIFY_STATUS code, and posts it back through send_message. The
 * handler maps that code to a toast and clears the form on success. The thread task copies xmldata
 * when it is constructed, so the XML must be fully built before insert_question is called.
 */
package com.alvilix.questionanswer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.alvilix.global.ComConvert;
import com.alvilix.mlearning.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class QuestionAddActivity extends Activity implements View.OnClickListener{

	private EditText titleeditText;
	private EditText detaileditorText;
	private String stuid;
	private Toast toast;
	/**
	 * Request body shared between the dialog callback, which builds it, and QuestionAddThreadTask,
	 * which copies it at construction; the handler empties it again after every reply.
	 */
	private String xmldata="";
	private String title;
	private String detail;
	private int roomid;//互动室id   

	private QuestionAddHelper qAddHelper = new QuestionAddHelper();
	
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			xmldata="";//清空xml形成的string数据
			switch (msg.what) {
			case QuestionAddHelper.NITIFY_STATUS_SUCCESS:		//success
				show_toast("添加成功！");
				((EditText)findViewById(R.id.qa_editortitle)).setText("");
				((EditText)findViewById (R.id.qa_editordetail)).setText("");
				title="";
				detail="";	
				break;
			case QuestionAddHelper.NITIFY_STATUS_REPEAT:		//重复
				show_toast("已存在相同名称问题！");
				break;
			case QuestionAddHelper.NITIFY_STATUS_EXCEPTION:		//解析异常
				show_toast("添加失败!");
				Log.d("mlearning","解析字符串异常！");
				break;
			case QuestionAddHelper.NITIFY_STATUS_ERROR:		//错误返回
				show_toast("添加失败！");
				Log.d("mlearning","网络请求异常");
				break;
			case QuestionAddHelper.NITIFY_STATUS_NETWORK_ERROR:		//网络异常
				show_toast("当前网络异常！");
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.question_send_layout);
		
		Intent intent=getIntent();
		// Defaults to -1 when the caller passed no roomid extra; the value is written unchanged
		// into the posted XML.
		roomid=intent.getIntExtra("roomid", -1);   //获取Intent传递来的roomid
		
		Button img_send_addquestion=(Button)findViewById(R.id.qa_img_send);
		img_send_addquestion.setOnClickListener(this);
		
		ImageView img_back_addquestion=(ImageView)findViewById(R.id.qa_img_back_send);
		img_back_addquestion.setOnClickListener(this);
		
		SharedPreferences preferences = getSharedPreferences("login", MODE_PRIVATE);
		// Empty string when no login is stored; the value still goes into both the request URL and
		// the XML.
		stuid=preferences.getString("login_stuid","");
		
		// init needs stuid to build the URL, so it must run after the preference read.
		init(stuid);
	}
	
	@Override
	protected void onDestroy() {
		// Clearing the operation flag makes any later insert_question return at once; a request
		// thread already started is not stopped and still reports its result.
		qAddHelper.free();
		super.onDestroy();
	}
	
	@SuppressLint("SimpleDateFormat")
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.qa_img_back_send:
				finish();
				break;
			case R.id.qa_img_send:
				title=((EditText)findViewById(R.id.qa_editortitle)).getText().toString().trim();
				detail=((EditText)findViewById(R.id.qa_editordetail)).getText().toString().trim();
				
				// Title is checked before detail, so with both empty only the title warning shows;
				// because of trim(), whitespace-only input also counts as empty.
				if("".equals(title)){
					show_toast("标题是空的哦!");
					break;
				}else if("".equals(detail)){
					show_toast("内容是空的哦!");
					break;
				}else{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage("确认发布嘛？");
					builder.setTitle("发布提示");
					builder.setPositiveButton("确认",new DialogInterface.
					OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int which) {
					     	// Built only after the user confirms, from the title and detail read
					     	// at click time; title and detail pass through
					     	// ComConvert.TextEncodeContext, while stuid and roomid are inserted as
					     	// they are.
					     	xmldata="<?xml version=\"1.0\" encoding=\"utf-8\"?>";
					    	xmldata=xmldata+"<inputdata>";
							xmldata=xmldata+"<tid>-1</tid>";
							xmldata=xmldata+"<type>1</type>";
					    	xmldata=xmldata+"<stuid>"+stuid+"</stuid>";
					    	xmldata=xmldata+"<Title>"+ComConvert.TextEncodeContext(title)+"</Title>";
					    	xmldata=xmldata+"<qinfo>"+ComConvert.TextEncodeContext(detail)+"</qinfo>";
							// ctime uses the device clock and default time zone, in yyyy-MM-dd
							// HH:mm:ss form.
							SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
							String nowtime = formatter.format(new Date());
							xmldata=xmldata+"<roomid>"+roomid+"</roomid>";
							xmldata=xmldata+"<ctime>"+nowtime+"</ctime>";
					    	xmldata=xmldata+"</inputdata>";
							// Must come after the XML is assembled, because the new thread copies
							// xmldata in its field initializer.
							qAddHelper.insert_question();
					    }
					});					
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {					
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.show();
					break;
				}
			default:
				break;
		}
	}
	
	/**
	 * Fills stu_id into the URL's %s (stu_id 1001 gives ...stuid=1001&cmd=addques&tid=-1) and arms
	 * the helper with this activity's handler.
	 */
	public void init(String stu_id){
		toast=new Toast(this);
		String url = "http://qa-server.example/qacenter/fetch.ashx?stuid=%s&cmd=addques&tid=-1";
		url=String.format(url, stu_id);		
		qAddHelper.init(handler, url);
	}
	
	public void show_toast(String show_content){
		toast=Toast.makeText(getApplicationContext(), show_content,
				Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Sits between the activity and the request thread: it keeps the URL and handler from init,
	 * starts one thread per insert, and converts the thread's raw result into a NITIFY_STATUS
	 * message.
	 */
	public class QuestionAddHelper {
		
		public QuestionAddThreadTask qAddThreadTask = null;
		
		/**
		 * The values 0, 1, 2 and -1 equal the REQUEST_STATUS codes they answer, but
		 * receive_request_notify maps each one explicitly.
		 */
		public static final int NITIFY_STATUS_SUCCESS = 0;		// 添加问答成功
		public static final int NITIFY_STATUS_REPEAT = 1;			//添加问答重复
		public static final int NITIFY_STATUS_EXCEPTION = 2;		// 返回异常
		public static final int NITIFY_STATUS_ERROR = -1;		//返回错误
		public static final int NITIFY_STATUS_NETWORK_ERROR = 3;		// 网络异常
		
		/**
		 * Gate for insert_question: true after init, false after free.
		 */
		private boolean operation = false;		

		private Handler handler;		// handler对象
		private String url = "";		// URL地址
	
		public void init(Handler handler , String url ){
			this.handler = handler;
			this.operation = true;		
			this.url = url;
		}

		public void insert_question(){
			
			if( !operation )
				return ;
			
			// A new thread is created for each call, using the URL captured in init.
			qAddThreadTask = new QuestionAddThreadTask( url );		
			qAddThreadTask.start();
		}

		/**
		 * Runs on the worker thread. A network error is passed straight through. For a completed
		 * request, errorcode 0, 1, -1 or 2 is forwarded, and any other errorcode sends no message.
		 */
		public void receive_request_notify(int notify , String datastr ){
			
			if( notify == QuestionAddThreadTask.REQUEST_STATUS_NETWORK_ERROR ){
				send_message( NITIFY_STATUS_NETWORK_ERROR );
			}else if(notify == QuestionAddThreadTask.REQUEST_STATUS_COMPLETE){
				
				int josin_return = qAddHelper.josin_returncode(datastr) ;
				
				if( josin_return == QuestionAddThreadTask.REQUEST_STATUS_EXCEPTION ){
					send_message( NITIFY_STATUS_EXCEPTION );
				}else if (josin_return == QuestionAddThreadTask.REQUEST_STATUS_REPALE){
					send_message( NITIFY_STATUS_REPEAT );
				}else if (josin_return == QuestionAddThreadTask.REQUEST_STATUS_ERROR){
					send_message( NITIFY_STATUS_ERROR );
				}else if (josin_return == QuestionAddThreadTask.REQUEST_STATUS_SUCCESS){
					send_message( NITIFY_STATUS_SUCCESS );
				}				
				
			}
			
		}
		//解析返回码
		public int josin_returncode(String parser){															
			// Expects errorcode as a JSON string: {"errorcode":"1"} parses to 1, which means
			// repeat. A numeric value fails the String cast, and a missing key or invalid JSON
			// throws; each of these yields 2.
			int josin_returncode = QuestionAddThreadTask.REQUEST_STATUS_EXCEPTION;
			try{
				JSONObject jsonobjectroot = new JSONObject(parser);
				Object obj= jsonobjectroot.get("errorcode");
				josin_returncode= Integer.parseInt((String) obj);
			}catch(Exception ex){
				ex.printStackTrace();
				josin_returncode = QuestionAddThreadTask.REQUEST_STATUS_EXCEPTION ;
			}
			
			return josin_returncode;
		}
		
		public void send_message(int notify){
			// The handler must have been set by init before any message is sent.
			Message msg = new Message();
			msg.what = notify;
			handler.sendMessage(msg);
		}
		
		public void free(){
			operation = false;
		}

	}

	/**
	 * Performs one POST of the XML snapshot and reports back through qAddHelper, with either
	 * REQUEST_STATUS_COMPLETE plus the body or REQUEST_STATUS_NETWORK_ERROR.
	 */
	public class QuestionAddThreadTask extends Thread{				// 添加问答请求线程
		
		private String url = "";
		/**
		 * Copied when the thread object is created, so later changes to the activity field, such
		 * as the handler emptying it, do not affect this request.
		 */
		private String xmldata = QuestionAddActivity.this.xmldata;	// 本次请求的xml数据
	
		public static final int REQUEST_STATUS_SUCCESS = 0;				// 添加问答成功
		public static final int REQUEST_STATUS_REPALE = 1;				// 添加问答重复
		public static final int REQUEST_STATUS_EXCEPTION = 2;			// 请求异常
		public static final int REQUEST_STATUS_ERROR = -1;				// 请求失败
		public static final int REQUEST_STATUS_NETWORK_ERROR = 3;		// 网络异常
		public static final int REQUEST_STATUS_COMPLETE = 4;				//请求执行完
	
		public QuestionAddThreadTask( String url ){
			this.url = url;
		}

			@Override
			public void run() {
				try{
					HttpClient client = new DefaultHttpClient();
					StringEntity xmlEntity=new StringEntity(xmldata.toString(), "UTF-8");
					HttpPost httpost=new HttpPost(url);
					httpost.setEntity(xmlEntity);
					
					HttpResponse response = client.execute(httpost);
			
					// Any status other than 200, for example 500, is reported as a network error
					// without reading the body.
					if( response.getStatusLine().getStatusCode() == HttpStatus.SC_OK ){
						
						HttpEntity entity = response.getEntity();
						
						if( entity == null ){
							// Thrown so the catch below handles it, which makes a 200 reply
							// without a body a network error too.
							throw new Exception("HttpEntity.getEntity Error!");
						}else{
							
							String datastr = EntityUtils.toString(entity);
							
							qAddHelper.receive_request_notify(REQUEST_STATUS_COMPLETE , datastr);
							
						}
						
					}else{
						qAddHelper.receive_request_notify( REQUEST_STATUS_NETWORK_ERROR , "" );
					}
					
				}catch(Exception ex){
					// Covers connection failures, the missing-entity case and anything thrown
					// while reading the body.
					qAddHelper.receive_request_notify( REQUEST_STATUS_NETWORK_ERROR , "" );
				}
			}
	}
	
	

}
