/*
 * Shows one group's details from the extras the list screen passes and lets the user register for
 * it with a verification code. The dialog's submit button sends a GET request, and the handler
 * parses the reply's errcode. On success it broadcasts the aid back to GroupActivity and updates
 * the member count, badge and register button locally. The HttpRequestAsync is created in the
 * constructor and freed after each reply.
 */
package com.alvilix.group;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvilix.cache.ImageLoader;
import com.alvilix.common.HttpRequestAsync;
import com.alvilix.global.AppContext;
import com.alvilix.mlearning.R;

import org.json.JSONObject;

public class GroupDetailActivity extends Activity implements View.OnClickListener{
	private TextView txtreportactivity;
	private Button btnBack;
	private int aid;
	private int tid;
	private int roomid;
	private int userid;
	private int isbind;
	private String content;
	private int stucount;
	private int ccount;
	private HttpRequestAsync requestGroup;
	private ImageLoader imageLoader;
	public static final int DIALOG_BIND_ID=100;
	public static final int REQUEST_REPORT_WHAT=1024;
	public static final int REQUEST_QACENTER_WHAT=1026;
	public static final int REQUEST_FINDPLAN_WHAT=1027;
	
	public static final String NOTIFY_BIND_INTENT="update_acticity";
	public static final int NOTIFY_BIND_SUCCESS=1025;
	private final String FORMART_ACTIVITY_INFO="成员数:%d  课件数：%d";
	/**
	 * Creating the request here means it exists even when onCreate returns early.
	 */
	public GroupDetailActivity(){
		requestGroup=new HttpRequestAsync();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_layout);
		userid=AppContext.getAppContext().getLoginUid(-1);
		if(userid<0) {
			Toast.makeText(this, "您还没有登录!", Toast.LENGTH_SHORT).show();
			// Returning here leaves the layout without listeners or data, so nothing on the screen
			// responds until the user logs in.
			return ;
		}
		Intent intent = getIntent();
		aid = intent.getIntExtra("aid", -1);
		tid = intent.getIntExtra("tid", -1);
		roomid = intent.getIntExtra("roomid", -1);
		content = intent.getStringExtra("description");
		stucount=intent.getIntExtra("stucount", 0);
		ccount=intent.getIntExtra("ccount", 0);
		// The -1 default and 0 both hide the badge and show the register button, since both checks
		// test for greater than 0.
		isbind=intent.getIntExtra("isbind", -1);
		//返回
		btnBack=(Button)findViewById(R.id.btn_activitydetail_back);
		btnBack.setOnClickListener(this);
		
		imageLoader=new ImageLoader(this,"/group");
		String imgurl="http://elearning.example"+intent.getStringExtra("image");
		ImageView ic_image_activity = (ImageView)findViewById(R.id.ic_image_activity);
		imageLoader.DisplayImage(imgurl, ic_image_activity);
		
		TextView txtactivityInfo=(TextView)findViewById(R.id.group_introduction);
		txtactivityInfo.setText(String.format(FORMART_ACTIVITY_INFO,stucount,ccount));
		TextView textisbind=(TextView) findViewById(R.id.group_textview_isbind);
		textisbind.setVisibility(isbind>0?View.VISIBLE:View.GONE);
		
		TextView txtActivityName=(TextView) findViewById(R.id.textview_activity_name);
		txtActivityName.setText(intent.getStringExtra("name"));
		//报名
		txtreportactivity=(TextView) findViewById(R.id.txt_btn_reportactivity);
		txtreportactivity.setVisibility(intent.getIntExtra("isbind", 0)>0?View.GONE:View.VISIBLE);
		txtreportactivity.setOnClickListener(this);
		//详情
		WebView wb_introduction=(WebView) findViewById(R.id.introduction_webbrower);
		wb_introduction.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		// The description extra is rendered as HTML rather than plain text.
		wb_introduction.loadDataWithBaseURL(null,content, "text/html", "utf-8", null);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId==R.id.txt_btn_reportactivity) {
			showDialog(DIALOG_BIND_ID);
		}
		else if(viewId==R.id.btn_activitydetail_back){
			finish();
		}
	}
	
	public int parse_data(String datastr){
		int errorcode=-1;
		
		try{
			JSONObject jsonobject = new JSONObject(datastr);		
			// errcode must be a JSON string such as "0"; a numeric value fails the cast, and that
			// or a missing key returns -1.
			String srcerrcode=(String)jsonobject.get("errcode");			
			errorcode=Integer.parseInt(srcerrcode);
		}
				
		catch (Exception e){}
		return errorcode;				
	}
	
	//绑定账号
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case REQUEST_REPORT_WHAT:
				if (msg.arg1==HttpRequestAsync.REQUEST_SUCCEED) {
					int result = parse_data(requestGroup.getResponseText());
					
					// A parse failure also yields -1 and so shows the wrong-code message; codes
					// other than 0, -1 and -2 show nothing.
					if (result==0){  // 成功
						getIntent();					
						// GroupActivity's receiver matches this action and aid to mark its row
						// bound.
						Intent intent =new Intent(NOTIFY_BIND_INTENT);
						intent.putExtra("result", NOTIFY_BIND_SUCCESS);
						intent.putExtra("aid", aid);
						sendBroadcast(intent);
						// Counts are adjusted locally, so 12 members become 13 without a reload;
						// the list screen keeps its own count until its next refresh.
						stucount+=1;
						TextView txtactivityInfo=(TextView)findViewById(R.id.group_introduction);
						txtactivityInfo.setText(String.format(FORMART_ACTIVITY_INFO,stucount,ccount));
						isbind=1;
						TextView textisbind=(TextView) findViewById(R.id.group_textview_isbind);
						textisbind.setVisibility(isbind>0?View.VISIBLE:View.GONE);
						txtreportactivity.setVisibility(isbind>0?View.GONE:View.VISIBLE);	
					}
					else if(result==-1){
						Toast.makeText(GroupDetailActivity.this, "绑定帐号失败，错误的验证码!", Toast.LENGTH_SHORT).show();
					}
					else if(result==-2){
						Toast.makeText(GroupDetailActivity.this, "绑定帐号失败,请不要重复报名!", Toast.LENGTH_SHORT).show();
					}			
				}
				else if(msg.arg1==HttpRequestAsync.REQUEST_EXCEPTION){
					Toast.makeText(GroupDetailActivity.this, "绑定帐号失败!", Toast.LENGTH_SHORT).show();
					Log.d("mlearning", "网络请求异常!");
				}
				// Freed after every reply so the same request object can be reused for the next
				// submission.
				requestGroup.free();
				break;
			default:
				break;
			}
		}
		
	};
	
	//绑定报名对话框
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialogUpdate = null;
		// Managed dialogs are built once per id and reused by showDialog, so this runs on the
		// first tap only and typed text stays between openings.
		if (id==DIALOG_BIND_ID) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			//绑定帐号 activity_report_layout
			LayoutInflater inflaterupdate = LayoutInflater.from(this);
			final View viewupdate=inflaterupdate.inflate(R.layout.activity_report_layout, null);
			final EditText editvcode=(EditText)viewupdate.findViewById(R.id.editor_vcode);		
			builder.setTitle("活动报名");
			builder.setView(viewupdate);
			editvcode.setText("");
			
			builder.setPositiveButton("提交",new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// An empty code only shows a toast and sends nothing.
					if(editvcode.getText().toString().length()==0) {		
						Toast.makeText(GroupDetailActivity.this, "验证码不能为空!", Toast.LENGTH_SHORT).show();
						return;
					}			
					// sid carries the login uid, and the code is URI-encoded for the query string.
					String url=String.format("http://elearning.example/mobile/searchdata.ashx?cmd=9&aid=%d&sid=%d&vcode=%s",
										aid,userid,Uri.encode(editvcode.getText().toString()));		
					requestGroup.openGet(url, 0, handler, REQUEST_REPORT_WHAT);
					dialog.dismiss();
				}
			});
			
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialogUpdate = builder.create();			
		}
		else{
			dialogUpdate=super.onCreateDialog(id, args);
		}	
		
		return dialogUpdate;
	}
}
