/*
 * Hosts the main screen: up to five bottom tabs, each backed by a web view fragment in a pager,
 * all built from a page template chosen by the logged-in user. onCreate runs a fixed sequence:
 * build image options, check login, register the push alias and token, then call initView to fill
 * the tabs and the fragments list before the pager adapter reads that list. Tab taps and page
 * changes both end in selectPage, which tracks currentPage and swaps each tab's normal and
 * selected icons. Token refresh goes two ways: this activity posts its own sync request, and it
 * also asks MainService to sync now or on a timer.
 */
package com.solbemex.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.jpush.android.api.JPushInterface;

import com.solbemex.common.BaseActivity;
import com.solbemex.common.BaseApplication;
import com.solbemex.common.BaseConstant;
import com.solbemex.common.BaseWebViewActivity;
import com.solbemex.common.BaseWebViewFragment;
import com.solbemex.common.PushMessageEntity;
import com.solbemex.login.LoginEntity;
import com.solbemex.utils.DevicUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.alvilix.common.rpc.ServiceRequestAsync;
import com.alvilix.common.rpc.ServiceRequestHelper;
import com.alvilix.common.rpc.ServiceRequestResult;
import com.alvilix.mlearning.R;
import com.alvilix.ui.CustomViewPager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements View.OnClickListener {
	public static final int WHAT_LOGIN_SYNC = 7000;
	
	// Tab控件的ID
	// 按照书写习惯的顺序存放
	public static int tabIds[] = {
		R.id.id_maintab_1,
		R.id.id_maintab_2,
		R.id.id_maintab_3,
		R.id.id_maintab_4,
		R.id.id_maintab_5
	};
	/**
	 * tabIds, tabTextIds, tabButtonIds and tabSelectedButtonIds are parallel arrays: entry i of
	 * each belongs to tab i, and their five entries set the five-page limit enforced in initView.
	 */
	public static int tabTextIds[] = {
		R.id.id_maintab_text_1,
		R.id.id_maintab_text_2,
		R.id.id_maintab_text_3,
		R.id.id_maintab_text_4,
		R.id.id_maintab_text_5
	};
	public static int tabButtonIds[] = {
		R.id.id_maintab_btn_1,
		R.id.id_maintab_btn_2,
		R.id.id_maintab_btn_3,
		R.id.id_maintab_btn_4,
		R.id.id_maintab_btn_5
	};
	public static int tabSelectedButtonIds[] = {
		R.id.id_maintab_btn_1_selected,
		R.id.id_maintab_btn_2_selected,
		R.id.id_maintab_btn_3_selected,
		R.id.id_maintab_btn_4_selected,
		R.id.id_maintab_btn_5_selected
	};
	
	public CustomViewPager viewPager; 		// 中间的主区域，用来显示主界面
	public FragmentPagerAdapter pagerAdapter;
	public DisplayImageOptions imageOptions;
	
	public List<Fragment> fragments = new ArrayList<Fragment>();
	/**
	 * -1 means no page is selected yet, so the first selectPage call always applies instead of
	 * hitting its same-page early return.
	 */
	public int currentPage = -1;
	public int homePage = 0;
	
	// 全局tab按钮
	public LinearLayout[] tabLayouts = new LinearLayout[5];
	/**
	 * Row 0 holds each tab's normal icon and row 1 its selected icon, indexed by tab position.
	 */
	public ImageView tabImages[][] = new ImageView[2][5];
	
	/**
	 * Each of the two requests is reused across calls; login_sync checks isRequesting on
	 * loginRequest, so at most one sync is in flight from this activity.
	 */
	public ServiceRequestAsync loginRequest = new ServiceRequestAsync(1);
	public ServiceRequestAsync pushRequest = new ServiceRequestAsync(1);
	
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Posted by updateLoginToken, which reposts it after every run, so once started it repeats
	 * every two hours on handler.
	 */
	public Runnable tokenRefresher = new Runnable() {
		public void run() {
			updateLoginToken();
		}
	};
	
	/**
	 * A missing key reads as 1, so this returns true until setNotifyPermission(false) has been
	 * stored once.
	 */
	public final boolean isNotifyPermissionOn() {
		SharedPreferences sp = getSharedPreferences("State", Activity.MODE_PRIVATE);
		
		return sp.getInt("PERMISSION_NOTIFY", 1) != 0;
	}
	
	/**
	 * commit writes synchronously, so the flag is on disk before the permission prompt opens.
	 */
	public final void setNotifyPermission(boolean show) {
		SharedPreferences sp = getSharedPreferences("State", Activity.MODE_PRIVATE);

		sp.edit().putInt("PERMISSION_NOTIFY", show ? 1 : 0).commit();
	}
	
	/**
	 * Fills tabLayouts, tabImages and fragments from the "default" template and sets homePage; any
	 * missing template, more than five pages or a JSON error ends in application.exit() instead of
	 * a partial tab bar.
	 */
	public final void initView() {
		// Tab按钮的初始化
		if(0 == BaseConstant.SHOW_TABBAR)
			findViewById(R.id.maintab_layout).setVisibility(View.GONE);
		
		BaseApplication application = BaseApplication.getInstance();
		
		JSONObject jscfg = application.getTemplate("default");
		if(null == jscfg) {
			application.exit();
			return;
		}
		
		JSONArray arPages;
		LoginEntity loginEntity = application.getLoginEntity();
		// Users whose stuid appears in PAGE_DEBUG_LIST get the xthomedebug page group; everyone
		// else gets xthome.
		boolean debugging = -1!=BaseConstant.PAGE_DEBUG_LIST.indexOf(loginEntity.stuid);
				
		homePage = 0;
		try {
			JSONObject jsGroup = jscfg.getJSONObject(debugging ? loginEntity.xthomedebug : loginEntity.xthome);
			arPages = jsGroup.getJSONArray("pages");
			
			// More pages than tab slots cannot be shown. With fewer, the loop below hides the
			// spare slots: for 3 pages, tabs 3 and 4 get no listener and become GONE.
			if(arPages.length() > 5) {
				application.exit();
				return;
			}
			
			// 隐藏配置中没有用到的按钮
			for (int j = arPages.length(); j < 5; j++) {
				tabLayouts[j] = (LinearLayout) findViewById(tabIds[j]);
				tabLayouts[j].setOnClickListener(null);
				tabLayouts[j].setVisibility(View.GONE);
			}
			
			for (int index = 0; index < arPages.length(); ++index) {
				JSONObject jsPage = arPages.getJSONObject(index);
				// homePage is overwritten on each match, so the last page flagged ishome wins;
				// with none flagged it stays 0.
				if(true == jsPage.optBoolean("ishome", false)) {
					homePage = index;
				}
				
				tabLayouts[index] = (LinearLayout) findViewById(tabIds[index]);
				tabLayouts[index].setOnClickListener(this);
				
				tabImages[0][index] = (ImageView) tabLayouts[index].findViewById(tabButtonIds[index]);
				tabImages[1][index] = (ImageView) tabLayouts[index].findViewById(tabSelectedButtonIds[index]);
				
				ImageLoader.getInstance().displayImage(jsPage.getString("image"), tabImages[0][index], imageOptions);
				ImageLoader.getInstance().displayImage(jsPage.getString("image_selected"), tabImages[1][index], imageOptions);
	
				TextView textView = (TextView) tabLayouts[index].findViewById(tabTextIds[index]);
				textView.setText(jsPage.getString("title"));
				
				// 根据配置文件创建界面，然后显示
				BaseWebViewFragment fragment;
				// Only "html5" pages load their configured url; any other function gets a fragment
				// on "blank", so every tab still has one fragment and pager positions match tab
				// indexes.
				if( jsPage.getString("function").equalsIgnoreCase("html5") )
					fragment = BaseWebViewFragment.newInstance(jsPage.getString("url"), null, null, false, true);
				else
					fragment = BaseWebViewFragment.newInstance("blank", null, null, false, true);
								
				fragments.add(fragment);		
			}
		}  catch (JSONException e) {
			application.exit();
			return;
		}
		
		// Sets the tab icons before the pager exists; selectPage only touches tabImages and
		// currentPage, so it does not need viewPager.
		selectPage(homePage);
	}
	
	/**
	 * Maps each tab view to its pager position; the pager's onPageSelected listener then calls
	 * selectPage to update the icons.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.id_maintab_1:
			viewPager.setCurrentItem(0);
			break;
		case R.id.id_maintab_2:
			viewPager.setCurrentItem(1);
			break;
		case R.id.id_maintab_3:
			viewPager.setCurrentItem(2);
			break;
		case R.id.id_maintab_4:
			viewPager.setCurrentItem(3);
			break;
		case R.id.id_maintab_5:
			viewPager.setCurrentItem(4);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// imageOptions must be built before initView, which passes it to every tab icon load.
		setContentView(R.layout.main_activity);
		
		// 加载IMAGELOADER
		imageOptions = new DisplayImageOptions.Builder()
		        .showStubImage(R.drawable.image_loader_stub)
		        .showImageForEmptyUri(R.drawable.gdwy_loading_grey)
		        .showImageOnFail(R.drawable.image_loader_error)
		        .cacheInMemory(true)
		        .cacheOnDisc(true)
		        .build();
		
		BaseApplication application = (BaseApplication) getApplication();
		
		// Without a login there is no LoginEntity data to choose a page group or push alias from,
		// so the activity closes before any setup.
		if(!application.haveLogon()) {			
			finish();
			return;
		}
		
		// The sequence number passed to setAlias is random in 0..999; the alias itself is the
		// user's stuid.
		JPushInterface.setAlias(this, (int) (Math.random() * 1000), application.getLoginEntity().stuid);
		report_push_info();
		
		initView();
		
		// With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the displayed fragment is resumed; the
		// others stay started at most.
		pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager(),
				FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
			@Override
			public Fragment getItem(int position) {
				return (fragments.get(position));
			}

			// After a recreation the pager shows the fragments the manager restored, so the list
			// takes those in place of the new ones initView made.
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				Fragment fragment = (Fragment) super.instantiateItem(container, position);
				fragments.set(position, fragment);
				return fragment;
			}

			@Override
			public int getCount() {
				return fragments.size();
			}
		};

		viewPager = (CustomViewPager) findViewById(R.id.id_viewpager);
		// 关闭ViewPager的滑动功能
		viewPager.setScanScroll(false);
		// Keeps up to three pages on each side of the current one alive, so with five tabs every
		// fragment keeps its loaded page when the user switches tabs.
		viewPager.setOffscreenPageLimit(3);
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrollStateChanged(int position) {
			}

			public void onPageScrolled(int position, float position_offset, int position_offset_pixels) {
			}

			public void onPageSelected(int index) {
				selectPage(index);
			}
		});
		
		// The pager starts at item 0 on its own, so only a non-zero home page needs forcing.
		if (homePage > 0)
			forceCurrentItem(homePage);
			
		try {
			Intent intent = new Intent(this, MainService.class);
			Bundle extras = new Bundle();
			extras.putInt("command", MainService.COMMAND_SYNC_SERVER);
			// execute false makes the service skip the immediate sync and only arm its timer for
			// PERIOD_SYNC milliseconds; onStart asks for an immediate sync when the token needs
			// it.
			extras.putBoolean("execute", false);
			extras.putInt("period", BaseConstant.PERIOD_SYNC);
			intent.putExtras(extras);
			
			startService(intent);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// 只在第一次时提示用户开启通知权限
		if (isNotifyPermissionOn()) {
			// The flag is cleared before the prompt opens, so the prompt shows on the first launch
			// only, whatever the user chooses.
			setNotifyPermission(false);
			DevicUtils.openNotifyPermission(this);
		}
	}

	@Override
	public void onDestroy() {		
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first goes to the current web view fragment; only if it does not consume the key
		// does the exit dialog appear.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 当前页为网页时先交给网页处理
			if (currentPage >= 0 && currentPage < fragments.size()) {
				Fragment fragment = fragments.get(currentPage);
				// The check is by simple class name, so a subclass of BaseWebViewFragment with
				// another name is not asked first.
				if (fragment.getClass().getSimpleName().equalsIgnoreCase("BaseWebViewFragment"))
					if( ((BaseWebViewFragment) fragment).onKeyDown(keyCode, event))
						return true;
			}
			
			// 确认框
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("");
			builder.setMessage("确定要退出移动学习系统？");
			// A null listener makes "cancel" just dismiss the dialog.
			builder.setNegativeButton("取消", null);
			builder.setPositiveButton("退出",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						BaseApplication application = BaseApplication.getInstance();
						application.exit();
					}
				});	
			builder.show();
			
			// Returning true stops the default back handling, so the activity closes only through
			// the dialog's exit button.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Writes the pager's private mCurItem field so the pager already counts index as current when
	 * notifyDataSetChanged makes it repopulate; if the reflection fails, the exception is printed
	 * and setCurrentItem still moves to index.
	 */
	public final void forceCurrentItem(int index) {
		try {
			Field f = ViewPager.class.getDeclaredField("mCurItem");
			f.setAccessible(true);
			f.setInt(viewPager, index);
		} catch (Exception e) {
			e.printStackTrace();
		}

		pagerAdapter.notifyDataSetChanged();
		viewPager.setCurrentItem(index);
	}

	// 全局按钮的动作函数
	public void selectPage(int index) {
		// Repeated calls for the current page, such as a tap on the selected tab, leave the icons
		// alone.
		if( currentPage == index )
			return;
		
		// Loops over fragments.size(), not five, so hidden tab slots are never touched. For index
		// 2 with 4 pages, tab 2 shows its selected icon and tabs 0, 1 and 3 show their normal
		// icons.
		for (int i = 0; i < fragments.size(); ++i) {
			if( index == i ) {
				tabImages[0][i].setVisibility(View.GONE);
				tabImages[1][i].setVisibility(View.VISIBLE);
			} else {
				tabImages[1][i].setVisibility(View.GONE);
				tabImages[0][i].setVisibility(View.VISIBLE);
			}
		}
		currentPage = index;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		try {
			BaseApplication application = BaseApplication.getInstance();
			LoginEntity loginEntity = application.getLoginEntity();
			// 4 * 3600 * 1000 = 14,400,000 ms, four hours. When the gateway token fails this
			// check, the service syncs at once (execute true) and, with period 0, arms no timer.
			if( !loginEntity.checkUaaToken(4 * 3600 * 1000) ) {
				Intent intent = new Intent(this, MainService.class);
				Bundle extras = new Bundle();
				extras.putInt("command", MainService.COMMAND_SYNC_SERVER);
				extras.putBoolean("execute", true);
				extras.putInt("period", 0);
				intent.putExtras(extras);
				
				startService(intent);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    @Override
    public void onResume() {
        super.onResume();
        
        BaseApplication application = BaseApplication.getInstance();
        PushMessageEntity userMessage = application.getUserMessage();
        if( null == userMessage )
        	return;
        // Clearing the message before starting the web view ensures each push message opens
        // exactly once, not again on every later resume.
        application.setUserMessage(null);
        
        Intent intent = new Intent(this, BaseWebViewActivity.class);
        Bundle extras = new Bundle();
        extras.putString("title", userMessage.urltitle);
        extras.putString("url", userMessage.url);
        extras.putString("referer", "https://portal.example");
        extras.putString("param", userMessage.param);
        intent.putExtras(extras);
        startActivity(intent);
    }
    
    // 同步登录令牌，并定时重复执行
    public void updateLoginToken() {
    	// Sends one sync now; the tokenRefresher post that follows schedules the next run 2 * 3600
    	// * 1000 = 7,200,000 ms later.
    	login_sync();
		
    	// 每隔两个小时执行一次
		handler.postDelayed(tokenRefresher, 2 * 3600 * 1000);
    }
    
    /**
     * Builds the plain JSON that login_sync encrypts, adding app version and device details to the
     * token, user and device id; if a put throws, the empty param is returned.
     */
    public String build_param_request_sync(String stuid, String app_token, String imei) {
		JSONObject jo = new JSONObject();
		String param = "";
		
		try {
			jo.put("app_token", app_token);
			jo.put("stuid", stuid);
			jo.put("imei", imei);
			jo.put("appid", 4);
			jo.put("appver", "3.2.2166");
			jo.put("devicetype", 1);
			jo.put("devicever", Build.VERSION.RELEASE);
			jo.put("devicemf", Build.BRAND);
			jo.put("devicename", Build.MODEL);
			jo.put("devicemisc", "");
			
			param = jo.toString();
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return param;
	}
	
	/**
	 * Reads the "item" object, where app_token is required and missing expiries or servertime
	 * default to the current time in seconds. Returns false on any error, leaving the stored
	 * tokens unchanged.
	 */
	public boolean parse_result_sync(String result) {
		try {
			JSONObject jn = new JSONObject(result);
			
			JSONObject jo = jn.getJSONObject("item");		
			String app_token = jo.getString("app_token");
			long app_token_expire = jo.optLong("app_token_expire", System.currentTimeMillis() / 1000);
			String uaa_token = jo.optString("uaa_token", "");
			long uaa_token_expire = jo.optLong("uaa_token_expire", System.currentTimeMillis() / 1000);
			long now = jo.optLong("servertime", System.currentTimeMillis() / 1000);
			
			BaseApplication application = BaseApplication.getInstance();
			application.setLoginToken(app_token, app_token_expire, now);
			application.setGatewayToken(uaa_token, uaa_token_expire);
		}
		catch (JSONException e) {
			e.printStackTrace();
			return false;
		}	
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	public void login_sync() {
		// While a sync is in flight, new calls are dropped, not queued.
		if( loginRequest.isRequesting() )
			return;
		
		BaseApplication application = BaseApplication.getInstance();
		LoginEntity loginEntity = application.getLoginEntity();
		
		String url = BaseConstant.URL_LOGIN + "sync";
		
		String plain = build_param_request_sync(loginEntity.stuid, loginEntity.token, application.getDeviceId_2());
		String param = ServiceRequestHelper.encryptParam(plain, 1, 1);
		FormBody body = new FormBody.Builder().add("param", param).build();
		
		loginRequest.setRequestListener(this, new ServiceRequestAsync.OnServiceRequestListener() {
			public void onCompletion(final int what, final int status, final ServiceRequestResult result, final String response) {
				// The response is parsed only when result.code is 0; the boolean from
				// parse_result_sync is not used, so a bad body just leaves the old tokens.
				if( result.code == 0)
					parse_result_sync(response);
			}
		}, true);
		loginRequest.openPost(url, body, 0, null);
	}
	
	// 向网关注册消息推送令牌
	public void report_push_info() {
		BaseApplication application = BaseApplication.getInstance();
		LoginEntity loginEntity = application.getLoginEntity();

		SharedPreferences sp = getSharedPreferences("State", Activity.MODE_PRIVATE);
		// PUSH_TOKEN holds the last token the server accepted, stored as "null" before the first
		// success; an equal current token means the report is skipped.
		String unreported = sp.getString("PUSH_TOKEN", "null");
		if( unreported.compareTo(BaseApplication.pushToken)  == 0 ) {
			return;
		}
		
		String url = BaseConstant.URL_LOGIN + "push/bind";
		
		String plain = build_param_request_push(application.getDeviceId_2(), loginEntity.stuid, loginEntity.psncode, BaseApplication.pushToken);
		String param = ServiceRequestHelper.encryptParam(plain, 1, 1);
		FormBody body = new FormBody.Builder().add("param", param).build();
		
		pushRequest.setRequestListener(this, new ServiceRequestAsync.OnServiceRequestListener() {
			public void onCompletion(final int what, final int status, final ServiceRequestResult result, final String response) {
				// The token is stored only after the server reports success, so a failed bind is
				// retried on the next onCreate.
				if( result.code == 0) {
					SharedPreferences sp = getSharedPreferences("State", Activity.MODE_PRIVATE);
					sp.edit().putString("PUSH_TOKEN", BaseApplication.pushToken).commit();
				}
			}
		}, false);
		pushRequest.openPost(url, body, 0, null);
	}
	
	/**
	 * Builds the plain JSON that report_push_info encrypts for the push bind request; if a put
	 * throws, the empty param is returned.
	 */
	public String build_param_request_push(String deviceid, String stuid, String psncode, String pushtoken) {
		JSONObject jo = new JSONObject();
		String param = "";
		
		try {
			jo.put("deviceid", deviceid);
			jo.put("devicetype", 1);
			jo.put("stuid", stuid);
			jo.put("psncode", psncode);
			jo.put("pushtoken", pushtoken);
			jo.put("appid", 4);
			jo.put("appver", "3.2.2166");
			
			param = jo.toString();
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return param;
	}
	
	public class MsgReceiver extends BroadcastReceiver {
    	public MsgReceiver() {		
    	}
    	
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
