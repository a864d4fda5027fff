/*
 * Hosts a live-stream screen. onCreate reads a title, a room id and two page URLs from the
 * launching intent, builds the player, a two-tab pager of web fragments and the first-run guide
 * masks, then posts an encrypted status query for the room. When the reply parses and reports
 * status 1, startLivePlay hands the returned stream URL to the player; otherwise the returned
 * cover picture becomes the player background. A connectivity receiver, registered in onCreate and
 * unregistered in onDestroy, warns when the network is lost. Guide progress is kept as two
 * booleans in a private preferences file.
 */
package com.solbemex.ycpx;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.solbemex.common.BaseActivity;
import com.solbemex.common.BaseApplication;
import com.solbemex.common.BaseWebViewFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alvilix.common.rpc.ServiceRequestAsync;
import com.alvilix.common.rpc.ServiceRequestHelper;
import com.alvilix.common.rpc.ServiceRequestResult;
import com.alvilix.mlearning.R;
import com.tencent.liteav.demo.player.demo.VideoDownloadListActivity;
import com.tencent.liteav.demo.player.expand.model.VideoDataMgr;
import com.tencent.liteav.demo.superplayer.SuperPlayerDef;
import com.tencent.liteav.demo.superplayer.SuperPlayerGlobalConfig;
import com.tencent.liteav.demo.superplayer.SuperPlayerModel;
import com.tencent.liteav.demo.superplayer.SuperPlayerView;
import com.tencent.liteav.demo.superplayer.helper.IntentUtils;
import com.tencent.liteav.demo.vodcommon.entity.VideoModel;
import com.tencent.rtmp.TXLiveBase;
import com.tencent.rtmp.TXLiveConstants;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both the click listener and the player view's callback interface, so initView
 * registers this activity as the handler for the title-bar images and for player events.
 */
public class YcpxLiveActivity extends BaseActivity implements View.OnClickListener,
		SuperPlayerView.OnSuperPlayerViewCallback {
	public static final int ACTIVITY_TYPE_PUBLISH = 1;
	public static final int ACTIVITY_TYPE_LIVE_PLAY = 2;
	public static final int ACTIVITY_TYPE_VOD_PLAY = 3;
	public static final int ACTIVITY_TYPE_LINK_MIC = 4;
	public static final String LOG_TAG = "YcpxCourseLive";

	/**
	 * Preferences file and keys that record the two guide steps; a key that was never written
	 * reads as false, so a fresh install starts at guide step one.
	 */
	public final static String GUIDE_PREFS_NAME = "tx_super_player_guide_setting";
	public final static String KEY_GUIDE_ONE_FINISH = "is_guide_one_finish";
	public final static String KEY_GUIDE_TWO_FINISH = "is_guide_two_finish";

	/**
	 * Height-to-width ratio for a 16:9 view, e.g. a 1080 px wide screen gives a 607 px tall player
	 * (1080 * 0.5625 = 607.5, truncated by the int cast).
	 */
	public static final float ASPECT_RATIO_16_9 = 9.0f / 16.0f;

	public int sdkAppId = 1252463788;

	/**
	 * Gates the call to checkWifi in the connectivity receiver; it starts false.
	 */
	public boolean needWifiCheck = false;
	public boolean extraFlag = false;

	/**
	 * The four strings below are filled from intent extras in onCreate, before initView builds the
	 * tab fragments from chatUrl and introUrl.
	 */
	public String title;
	public String rid;
	public String chatUrl;
	public String introUrl;

	public SuperPlayerView playerView;

	public RelativeLayout titleLayout;
	public ImageView backImage;
	public ImageView scanImage;

	public ViewPager viewPager;
	public FragmentPagerAdapter pagerAdapter;
	public TabPageIndicator tabIndicator;
	public List<Fragment> fragments;
	public List<String> tabTitles;

	public RelativeLayout maskOneLayout;
	public RelativeLayout maskTwoLayout;

	public TextView btnOne;
	public TextView btnTwo;

	public View titleMask;
	public View listMask;

	public BaseWebViewFragment chatFragment;
	public BaseWebViewFragment introFragment;

	public Context context;

	public ImageButton linkButton;

	/**
	 * Wall-clock milliseconds stamped when startLivePlay hands the model to the player.
	 */
	public long playStartTime = 0L;

	public DisplayImageOptions options;
	/**
	 * Holds the cover picture once it has loaded, so a later non-live status reply reuses it
	 * instead of loading it again.
	 */
	public BitmapDrawable backgroundDrawable;


	/**
	 * Wraps the room id in a one-key JSON object, e.g. rid "42" gives {"rid":"42"}, and a null rid
	 * gives {} because org.json drops null values; on any exception it returns an empty string,
	 * which query_live_status still encrypts and sends.
	 */
	public String build_param_request_message(String RID)
	{
		JSONObject	root = new JSONObject();
		try {
			root.put("rid", RID);
			return root.toString();
		}
		catch (JSONException e) {
			e.printStackTrace();
			return "";
		}
		catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
	/**
	 * Assigned only by parse_result_data; startLivePlay and the status callback read it after a
	 * successful parse.
	 */
	public YcpxLiveEntity liveEntity;

	/**
	 * One request object reused for every query; query_live_status returns early while it is still
	 * busy, so overlapping queries are dropped rather than queued.
	 */
	public ServiceRequestAsync serviceRequest = new ServiceRequestAsync(2);

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The layout must be set before initView looks up its views.
		setContentView(R.layout.player_live);
		title = getIntent().getStringExtra("title");
		rid = getIntent().getStringExtra("rid");
		chatUrl = getIntent().getStringExtra("url_chat");
		introUrl = getIntent().getStringExtra("url_web");

		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.live_background_unload)
				.showImageForEmptyUri(R.drawable.live_background_unload)
				.showImageOnFail(R.drawable.live_background_unload)
				.cacheInMemory(true).cacheOnDisc(true).build();
		context = this;


		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// initView must run after the extras above are read, because it builds the chat and
		// introduction fragments from chatUrl and introUrl.
		requestCameraAndStoragePermissions();
		initView();
		initData();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		// Paired with unregisterReceiver in onDestroy; the receiver reports only later changes, so
		// the current network is checked once below.
		registerReceiver(netWorkChangeBroadcastReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without a ConnectivityManager, onCreate returns here and the status query is never sent.
		if (cm == null)
			return;
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isAvailable()) {
			Toast.makeText(YcpxLiveActivity.this, "当前网络连接异常!", Toast.LENGTH_LONG)
					.show();
		}
		query_live_status();
	}

	public final void initData() {
		initSuperVodGlobalSetting();
		TXLiveBase.setAppID("YOUR_TX_APP_ID");
	}

	/**
	 * Writes into the process-wide SuperPlayerGlobalConfig singleton, so these values apply to
	 * every player view created afterwards, not only this one.
	 */
	public final void initSuperVodGlobalSetting() {
		SuperPlayerGlobalConfig prefs = SuperPlayerGlobalConfig.getInstance();
		// Float play is disabled here, while the rectangle below still sets its default geometry
		// to 810x540 at the top-left corner.
		prefs.enableFloatWindow = false;
		// 设置悬浮窗的初始位置和宽高
		SuperPlayerGlobalConfig.TXRect rect = new SuperPlayerGlobalConfig.TXRect();
		rect.x = 0;
		rect.y = 0;
		rect.width = 810;
		rect.height = 540;
		prefs.floatViewRect = rect;

		// 设置最大缓存个数
		prefs.maxCacheItem = 5;

		// 开启硬件加速
		prefs.enableHWAcceleration = true;

		prefs.renderMode = TXLiveConstants.RENDER_MODE_ADJUST_RESOLUTION;


		prefs.playShiftDomain = "liteavapp.timeshift.qcloud.com";
	}

	public int mPlayDuration = 0; // 直播流播放时长
	public int clip_index = 0;
	public int mCacheStrategy = 0;

	/**
	 * Inner, non-static receiver so that it can reach the activity's system services, show toasts
	 * with the activity as context and call checkWifi; the context it is handed is not used.
	 */
	public class NetWorkChangeBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm == null)
				return;
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info == null || !info.isAvailable()) {
				Toast.makeText(YcpxLiveActivity.this, "当前网络连接异常!",
						Toast.LENGTH_LONG).show();
			} else {
				// Reached only when an active, available network exists, which checkWifi relies on
				// when it reads the type name.
				if (needWifiCheck)
					checkWifi(cm);
			}
		}
	}

	/**
	 * Compares the active network's type name with "WIFI". For any other type it pauses the player
	 * whatever its state and asks the user: Continue resumes playback and Exit finishes the
	 * activity.
	 */
	public void checkWifi(ConnectivityManager cm) {
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (!info.getTypeName().equals("WIFI")) {

			SuperPlayerDef.PlayerState playerState = playerView
					.getPlayerState();
			if (playerState == SuperPlayerDef.PlayerState.PLAYING) {

			}
			playerView.onPause();

			AlertDialog.Builder builder = new AlertDialog.Builder(YcpxLiveActivity.this);
			builder.setTitle("");
			builder.setMessage("当前网络连接非WIFI方式，" + "继续播放视频可能会产生网络流量费用，" + "是否继续播放？");
			builder.setNegativeButton("继续", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					playerView.onResume();
				}
			});
			builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			builder.show();
		}
	}

	/**
	 * Created together with the activity, so onCreate registers, and onDestroy unregisters, the
	 * same instance.
	 */
	public NetWorkChangeBroadcastReceiver netWorkChangeBroadcastReceiver = new NetWorkChangeBroadcastReceiver();

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	/**
	 * Resumes the player only if it was playing or paused and no VIP view is showing, and brings a
	 * floating player back into window mode; in full-screen mode it hides the system bars again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		SuperPlayerDef.PlayerState playerState = playerView
				.getPlayerState();
		if (playerState == SuperPlayerDef.PlayerState.PLAYING
				|| playerView.getPlayerState() == SuperPlayerDef.PlayerState.PAUSE) {
			Log.i(LOG_TAG, "onResume state :" + playerView.getPlayerState());

			if (!playerView.isShowingVipView())
				playerView.onResume();

			if (playerView.getPlayerMode() == SuperPlayerDef.PlayerMode.FLOAT) {
				playerView.switchPlayMode(SuperPlayerDef.PlayerMode.WINDOW);
			}
		}
		if (playerView.getPlayerMode() == SuperPlayerDef.PlayerMode.FULLSCREEN) {
			View decorView = getWindow().getDecorView();
			if (decorView != null) {
				// Between Honeycomb and KitKat (both excluded) a fixed flag value is set; KitKat
				// and later use sticky immersive mode, hiding both the navigation and status bars.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					decorView.setSystemUiVisibility(8);
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN); // 全屏
				}
			}
		}
	}

	/**
	 * A player in float mode keeps playing while the activity is in the background; every other
	 * mode is paused.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Log.i(LOG_TAG, "onPause state :" + playerView.getPlayerState());
		if (playerView.getPlayerMode() != SuperPlayerDef.PlayerMode.FLOAT) {
			playerView.onPause();
		}
	}

	/**
	 * Releases the player, resets it unless it is floating, and clears the listener on the video
	 * data manager singleton, which would otherwise keep a callback after the activity is gone.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (netWorkChangeBroadcastReceiver != null)
			unregisterReceiver(netWorkChangeBroadcastReceiver);
		playerView.release();
		if (playerView.getPlayerMode() != SuperPlayerDef.PlayerMode.FLOAT) {
			playerView.resetPlayer();
		}
		VideoDataMgr.getInstance().setGetVideoInfoListListener(null);
	}

	/**
	 * Looks up views, wires click handling and builds a pager whose fragment and title lists are
	 * index-aligned (0 is chat, 1 is the introduction), then sets up the guide masks and the title
	 * and list masks, both of which read the stored guide flags.
	 */
	public final void initView() {
		((TextView) findViewById(R.id.et_url)).setText(title);
		titleLayout = (RelativeLayout) findViewById(R.id.layout_title);

		backImage = (ImageView) findViewById(R.id.iv_back);
		backImage.setOnClickListener(this);
		scanImage = (ImageView) findViewById(R.id.btnScan);
		scanImage.setOnClickListener(this);

		linkButton = (ImageButton) findViewById(R.id.webrtc_link_button);
		linkButton.setOnClickListener(this);

		// From here on, the overridden player callbacks below receive this view's events.
		playerView = (SuperPlayerView) findViewById(R.id.superVodPlayerView);
		playerView.setPlayerViewCallback(this);

		fragments = new ArrayList<>();// 创建要分页显示的集合
		tabTitles = new ArrayList<>();

		// 创建聊天室
		BaseWebViewFragment chatWebFragment = BaseWebViewFragment.newInstance(
					chatUrl, null, null, false, true);
		fragments.add(chatWebFragment);// 向集合中添加元素

		tabTitles.add("聊天");

		// 创建Ycpx简介
		BaseWebViewFragment introWebFragment = BaseWebViewFragment.newInstance(introUrl,
					null, null, false, true);
		fragments.add(introWebFragment);

		tabTitles.add("简介");

		pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public int getCount() {// 重写方法，返回分页个数
				return fragments.size();
			}

			@Override
			public Fragment getItem(int position) {// 重写方法，返回在分页位置中的Fragment
				return fragments.get(position);
			}

			@Override
			public CharSequence getPageTitle(int position) {// 重写方法，返回分页标题
				// The modulo keeps the title lookup in range even if there were more fragments
				// than titles; with two of each, position 1 maps to title 1.
				return tabTitles.get(position % tabTitles.size());
			}
		};

		viewPager = (ViewPager) findViewById(R.id.id_viewpager);

		viewPager.setAdapter(pagerAdapter);// 设置适配器

		tabIndicator = (TabPageIndicator) findViewById(R.id.id_indicator);

		tabIndicator.setViewPager(viewPager);// 绑定内容
		
		// Needs playerView, found above, to size the player; btnTwo's handler uses titleMask and
		// listMask, which initMaskLayout assigns right after.
		initNewGuideLayout();
		
		initMaskLayout();
	}

	public final boolean isLivePlay(VideoModel model) {
		String url = model.videoURL;
		if (TextUtils.isEmpty(url))
			return false;
		if (url.startsWith("rtmp://")) {
			return true;
		} else if ((url.startsWith("http://") || url.startsWith("https://"))
				&& url.contains(".flv")) {
			return true;
		}
		return false;
	}

	/**
	 * Builds a single-URL model from the last parsed liveEntity, with no alternate streams,
	 * default index 0 and app id 0, then starts playback and records the start time; it always
	 * returns true.
	 */
	public final boolean startLivePlay() {
		SuperPlayerModel model = new SuperPlayerModel();
		model.appId = 0;
		model.title = liveEntity.name;
		model.url = liveEntity.liveurl;

		model.multiURLs = new ArrayList<>();

		model.playDefaultIndex = 0;

		// Replaces any cover picture set earlier with a near-black background before the stream
		// starts.
		playerView.setBackgroundColor(Color.rgb(4, 4, 4));
		playerView.playWithModelNeedLicence(model);
		playStartTime = System.currentTimeMillis();

		return true;
	}

	/**
	 * Moves a playing stream into float mode; in any other state it resets the player and closes
	 * the activity.
	 */
	public final void showFloatWindow() {
		SuperPlayerDef.PlayerState playerState = playerView
				.getPlayerState();
		if (playerState == SuperPlayerDef.PlayerState.PLAYING) {
			playerView.switchPlayMode(SuperPlayerDef.PlayerMode.FLOAT);
		} else {
			playerView.resetPlayer();
			finish();
		}
	}

	@Override
	public void onStartFloatWindowPlay() {
		// Sends the user to the home screen when float play starts, so only the floating player
		// stays visible.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);
	}

	@Override
	public void onStartFullScreenPlay() {
		titleLayout.setVisibility(View.GONE);
	}

	@Override
	public void onStopFullScreenPlay() {
		titleLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Resets the player before finishing, so closing the floating window stops the stream, not
	 * just the activity.
	 */
	@Override
	public void onClickFloatCloseBtn() {
		playerView.resetPlayer();
		finish();
	}

	@Override
	public void onClickSmallReturnBtn() {
		finish();
	}

	/**
	 * Every error code shows the same dialog: Cancel only dismisses it, and Exit finishes the
	 * activity.
	 */
	@Override
	public void onError(int code) {
		AlertDialog.Builder builder = new AlertDialog.Builder(YcpxLiveActivity.this);
		builder.setTitle("");
		builder.setMessage("接收直播源失败！");
		builder.setNegativeButton("取消", null);
		builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.show();
	}

	@Override
	public void onPlayEnd() {
		AlertDialog.Builder builder = new AlertDialog.Builder(YcpxLiveActivity.this);
		builder.setTitle("");
		builder.setMessage("直播已经停止！");
		builder.setNegativeButton("取消", null);
		builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.show();
	}

	@Override
	public void onPlaying() {

	}

	@Override
	public void onPlayOpen() {

	}

	@Override
	public void onPlayProgress(long progress, long duration) {
		SuperPlayerDef.PlayerState playerState = playerView
				.getPlayerState();
		if (playerState == SuperPlayerDef.PlayerState.PLAYING) {

		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.iv_back) {
			finish();
		}
	}

	/**
	 * On Android 6 and later, gathers the camera and external-storage write permissions not yet
	 * granted and requests them together under request code 100; the answer is not awaited, so
	 * onCreate goes on with setup meanwhile.
	 */
	public final void requestCameraAndStoragePermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			List<String> permissions = new ArrayList<>();

			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.CAMERA);
			}

			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}

			if (permissions.size() == 0) {
				return;
			} else {
				ActivityCompat.requestPermissions(this, permissions.toArray(new String[]{}), 100);
			}
		}
	}

	public final PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
		}
	};

	@Override
	public void onShowCacheListClick() {
		Intent intent = new Intent(this, VideoDownloadListActivity.class);
		IntentUtils.safeStartActivity(this, intent);
	}

	/**
	 * Expects a JSON object holding an "item" object. Malformed JSON or a missing "item" returns
	 * false; when CreateFromJson yields null it still returns true and keeps the previous
	 * liveEntity.
	 */
	public boolean parse_result_data(int responseCode, String responseString)
	{
		try {
			JSONObject	root = new JSONObject(responseString);
			JSONObject itemJSON = root.getJSONObject("item");
			 YcpxLiveEntity _liveEntity = YcpxLiveEntity.CreateFromJson(itemJSON);
			 if(_liveEntity!=null)
				 liveEntity = _liveEntity;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Sends one status query at a time, setting the listener before openPost so the reply is not
	 * missed. A reply is ignored when result.code is non-zero or parsing fails. Otherwise the
	 * title shows the entity name, status 1 starts playback, and any other status with a non-empty
	 * picture URL shows that cover picture.
	 */
	public void query_live_status() {

		if (serviceRequest.isRequesting())
			return;

		serviceRequest.setRequestListener(this, new ServiceRequestAsync.OnServiceRequestListener() {
			@Override
			public void onCompletion(int request, int responseCode, ServiceRequestResult result,
									 String response) {
				if (result.code != 0) {
					return;
				}

				if(!parse_result_data(request, response))
					return;
				((TextView) findViewById(R.id.et_url))
						.setText(liveEntity.name);
				if(liveEntity.status == 1)
					startLivePlay();
				else {
					if(liveEntity.picurl!=null && !liveEntity.picurl.isEmpty()) {
						// A cover picture that was already loaded is reused; otherwise the image
						// loader fetches it with the stub and failure images set in onCreate.
						if(backgroundDrawable!=null) {
							playerView.setBackground(backgroundDrawable);
						}
						else
						   ImageLoader.getInstance().loadImage(liveEntity.picurl, options, new SimpleImageLoadingListener(){
						   @Override
						   public void onLoadingComplete(String imageUri,
														 View view,
														 Bitmap loadedImage) {
						      // Caches the loaded bitmap as a drawable so later non-live replies
						      // skip the load.
						      backgroundDrawable = new BitmapDrawable(getResources(), loadedImage);
						      playerView.setBackground(backgroundDrawable);
						   }
						});
					}
				}

			}
		}, true);
		BaseApplication.getInstance().getLoginEntity();
		String msg = build_param_request_message(rid);
		// The JSON is encrypted by the helper and sent as the single form field "param".
		msg = ServiceRequestHelper.encryptParam(msg, 1, 1);
		final FormBody body = new FormBody.Builder().
				add("param", msg).
				build();
		serviceRequest.openPost("https://live.example/api/live/streamstate", body, 0);
	}

	/**
	 * Sizes the player and both guide masks to the full screen width at 16:9, e.g. 720 px wide
	 * gives 405 px tall, passing one LayoutParams object to all three views.
	 */
	public final void adjustSuperPlayerViewAndMaskHeight() {
		int width = getWindowManager().getDefaultDisplay().getWidth();
		ViewGroup.LayoutParams params = playerView.getLayoutParams();
		params.width = width;
		params.height = (int)(width*ASPECT_RATIO_16_9);

		playerView.setLayoutParams(params);
		maskOneLayout.setLayoutParams(params);
		maskTwoLayout.setLayoutParams(params);
	}

	public final void initNewGuideLayout() {
		maskOneLayout = (RelativeLayout)findViewById(R.id.small_rl_mask_one);
		// Touch listeners that return true consume every touch on a visible mask, so the player
		// under it cannot be operated during the guide.
		maskOneLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		maskTwoLayout = (RelativeLayout)findViewById(R.id.small_rl_mask_two);
		maskTwoLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		adjustSuperPlayerViewAndMaskHeight();

		btnOne = (TextView)findViewById(R.id.small_tv_btn1);
		btnTwo = (TextView)findViewById(R.id.small_tv_btn2);

		boolean isGuideOneFinish = getBoolean(KEY_GUIDE_ONE_FINISH);
		boolean isGuideTwoFinish = getBoolean(KEY_GUIDE_TWO_FINISH);

		// If step one is not done, mask one is shown and mask two hidden; if step one is done and
		// step two is not, mask two is shown; if both are done, mask one is hidden and mask two
		// keeps its layout visibility.
		if(isGuideOneFinish) {
			maskOneLayout.setVisibility(View.GONE);
			if(!isGuideTwoFinish)
				//需要显示第二步引导
				maskTwoLayout.setVisibility(View.VISIBLE);

		} else {
			//第一步没显示，强制显示第一步引导
			maskOneLayout.setVisibility(View.VISIBLE);
			//强制隐藏第二步引导
			maskTwoLayout.setVisibility(View.GONE);
		}

		// Advances from guide step one to step two and stores that state, so the next launch
		// resumes at step two.
		btnOne.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				maskOneLayout.setVisibility(View.GONE);
				maskTwoLayout.setVisibility(View.VISIBLE);
				putBoolean(KEY_GUIDE_ONE_FINISH, true);
				putBoolean(KEY_GUIDE_TWO_FINISH, false);
			}
		});

		// Ends the guide by hiding all four masks and storing both steps as done, so later
		// launches show no masks.
		btnTwo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				maskOneLayout.setVisibility(View.GONE);
				maskTwoLayout.setVisibility(View.GONE);
				titleMask.setVisibility(View.GONE);
				listMask.setVisibility(View.GONE);
				putBoolean(KEY_GUIDE_ONE_FINISH, true);
				putBoolean(KEY_GUIDE_TWO_FINISH, true);
			}
		});
	}

	/**
	 * The empty click listeners make each mask clickable, so clicks stop at a visible mask; both
	 * masks stay visible until both guide steps are stored as done.
	 */
	public final void initMaskLayout() {
		titleMask = findViewById(R.id.super_view_title_mask);
		titleMask.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		listMask = findViewById(R.id.super_view_list_mask);
		listMask.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		boolean isGuideOneFinish = getBoolean(KEY_GUIDE_ONE_FINISH);
		boolean isGuideTwoFinish = getBoolean(KEY_GUIDE_TWO_FINISH);
		if (isGuideOneFinish && isGuideTwoFinish) {
			titleMask.setVisibility(View.GONE);
			listMask.setVisibility(View.GONE);
		} else {
			titleMask.setVisibility(View.VISIBLE);
			listMask.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * apply writes asynchronously, so a getBoolean call right after it still reads the new value
	 * from the in-memory preferences.
	 */
	public final void putBoolean(String key, boolean flag) {
		SharedPreferences share = getSharedPreferences(GUIDE_PREFS_NAME, MODE_PRIVATE);
		share.edit().putBoolean(key, flag).apply();
	}

	public final boolean getBoolean(String key) {
		SharedPreferences share = getSharedPreferences(GUIDE_PREFS_NAME, MODE_PRIVATE);
		return share.getBoolean(key, false);
	}

	/**
	 * Guards against a null player view and resets the stored play duration whether or not a
	 * player existed.
	 */
	public final void stopPlay() {
		if (playerView != null)
			playerView.stopPlay();
		mPlayDuration = 0;
	}
}
