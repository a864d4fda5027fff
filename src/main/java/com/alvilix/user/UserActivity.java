/*
 * Shows the signed-in user's profile screen and routes each tapped row to another screen. onCreate
 * registers this activity as the click listener for every row and fills the id and name from the
 * "login" preferences. onClick then dispatches on the view id. Logging out resets those same
 * preference keys before opening the login screen. The code scan is started through the parent
 * activity, so its result is delivered there.
 */
package com.alvilix.user;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alvilix.activity.LoginActivity;
import com.alvilix.group.GroupActivity;
import com.alvilix.mlearning.R;
import com.solbemex.ycpx.YcpxBarcodeActivity;
import com.solbemex.ycpx.YcpxSettingsActivity;

/**
 * 用户信息主界面
 * */
public class UserActivity extends Activity implements View.OnClickListener{

	//二维码扫描请求标识
	public final static int REQUSET_MIPCA_CAPTURE=0x400;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_layout);
		findViewById(R.id.user_setting_layout).setOnClickListener(this);//设置
		findViewById(R.id.user_course_layout).setOnClickListener(this);//学习记录
		findViewById(R.id.user_collect_layout).setOnClickListener(this);//我喜欢的
		findViewById(R.id.user_download_layout).setOnClickListener(this);//下载记录
		findViewById(R.id.user_friend_layout).setOnClickListener(this);//圈子
		findViewById(R.id.user_outlogin_btn).setOnClickListener(this);//安全退出
		findViewById(R.id.zxing_layout).setOnClickListener(this);//二维码扫描
		//获取登录信息
		SharedPreferences sp=getSharedPreferences("login", MODE_PRIVATE);
		// A key that was never written reads as null, and the TextView then shows empty text.
		if(sp!=null){
			//赋值用户名显示
			((TextView)findViewById(R.id.user_stuid)).setText(sp.getString("login_stuid", null));
			((TextView)findViewById(R.id.user_name)).setText(sp.getString("login_name", null));
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_setting_layout:
			// Only the settings launch is guarded: if it throws, the error is logged and a toast
			// appears, and the activity stays open.
			try{
				Intent intent = new Intent(this,YcpxSettingsActivity.class);
				startActivity(intent);
			}catch(Exception ex){
				ex.printStackTrace();
				Toast.makeText(this, "启动设置界面异常!", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.user_course_layout:
			Intent intent_learnlog= new Intent(this,UserLearnLogActivity.class);
			startActivity(intent_learnlog);
			break;
		case R.id.user_download_layout:
			Intent intent_downlog= new Intent(this,UserDownLogActicity.class);
			startActivity(intent_downlog);
			break;
		case R.id.user_collect_layout:
			Intent intent_collect=new Intent(this,UserLovelyActivity.class);
			startActivity(intent_collect);
			break;
		case R.id.user_friend_layout:
			Intent intent_group=new Intent(this,GroupActivity.class);
			startActivity(intent_group);
			break;
		case R.id.user_outlogin_btn:
			SharedPreferences preferences = getSharedPreferences("login", MODE_PRIVATE);
			SharedPreferences.Editor editor=preferences.edit();
			// The uid of -1 and the empty strings mark the logged-out state. commit() writes
			// synchronously, so the login screen already sees the cleared values. This activity is
			// not finished, so Back returns to it.
			editor.putInt("login_uid", -1);//需要重新登录
			editor.putString("login_stuid", "");
			editor.putString("login_idnum", "");
			editor.putString("login_name", "");
			editor.putString("login_cookies", "");
			editor.commit();
			Intent e_login=new Intent(this,LoginActivity.class);
			startActivity(e_login);
			break;
		case R.id.zxing_layout://二维码扫描初始化
			Intent intent=new Intent(this,YcpxBarcodeActivity.class);
			intent.putExtra("custom", true);//只返回扫描文本(result)
			// The request goes through the parent activity. The scan result with this request code
			// therefore arrives in the parent's onActivityResult, not in this activity's.
			getParent().startActivityForResult(intent, REQUSET_MIPCA_CAPTURE);
			break;
		default:
			break;
		}
	}
	
}
