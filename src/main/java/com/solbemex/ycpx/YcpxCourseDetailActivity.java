/*
 * Hosts the player screen for one course: a player view above a tabbed pager of chapter,
 * description and related-course fragments, plus an evaluation tab that may be added once lesson
 * details arrive. Playing a chapter item goes from PlayClip to OpenCourse(index, …), which asks
 * the resource server for the item's URL and type, then to OpenCourse(PlayerEntity). That method
 * sends documents and PDFs to other activities. For video and audio it fetches the saved position
 * and calls playWithModel to start playback and the learning log heartbeat. clip_index, isOpening,
 * mPlayPosition/mPlayDuration and learningLog are shared across these steps, and stopPlayback
 * sends the final report before each new clip and on finish.
 */
package com.solbemex.ycpx;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import com.solbemex.common.BaseActivity;
import com.solbemex.common.BaseApplication;
import com.solbemex.common.BaseConstant;
import com.solbemex.common.BaseWebViewFragment;
import com.solbemex.login.LoginEntity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alvilix.common.player.PlayerLearningLog;
import com.alvilix.common.rpc.ServiceRequestAsync;
import com.alvilix.common.rpc.ServiceRequestHelper;
import com.alvilix.common.rpc.ServiceRequestResult;
import com.alvilix.common.utility.StatusBarCompat;
import com.alvilix.mlearning.R;
import com.alvilix.player.PlayerEntity;
import com.alvilix.player.PlayerPDFActivity;
import com.alvilix.player.PlayerWebActivity;
import com.alvilix.ui.CustomViewPager;
import com.alvilix.ui.MeasureProgressView;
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
import java.util.HashMap;
import java.util.List;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener and as the player view's callback, so playback events (progress,
 * end, errors, mode changes) come back into the methods below.
 */
public class YcpxCourseDetailActivity extends BaseActivity implements View.OnClickListener, SuperPlayerView.OnSuperPlayerViewCallback {
    public final static String LOG_TAG = "YcpxCoursePlayer";

    /**
     * Read from the "course_entity" extra in onCreate; parse_result_data replaces it when the
     * lesson detail reply carries a parsable first item.
     */
    public YcpxCourseEntity courseEntity;
    /**
     * From the "play_entity" extra; null selects the full three-tab layout plus the lesson detail
     * query, non-null selects a single chapter tab.
     */
    public PlayerEntity playEntity;
    public YcpxCourseViewPagerAdapter pagerAdapter;

    public CustomViewPager viewPager;
    public TabPageIndicator tabIndicator;

    public YcpxCourseChapterFregment chapterFragment;
    public YcpxCourseDescriptionFregment descriptionFragment;

    public RelativeLayout maskOneLayout, maskTwoLayout;

    /**
     * SharedPreferences file and keys that record progress through the two guide masks; getBoolean
     * reads both keys as false until putBoolean stores them.
     */
    public static final String PREFS_NAME = "tx_super_player_guide_setting";
    public static final String GUIDE_ONE_KEY = "is_guide_one_finish";
    public static final String GUIDE_TWO_KEY = "is_guide_two_finish";

    public TextView guideButtonOne, guideButtonTwo;

    public RelativeLayout titleLayout;
    public ImageView backImage;
    public ImageView scanImage;
    public ImageButton linkButton;

    public View titleMaskView;
    public View listMaskView;

	/**
	 * Height-to-width ratio used to size the player: a 1080-pixel-wide screen gives (int)(1080 *
	 * 0.5625) = 607 pixels of height.
	 */
	public static final float ASPECT_RATIO = 9 / 16.0f;

    public BitmapDrawable backgroundDrawable;
    public MeasureProgressView progressView;
	public PlayerLearningLog learningLog;

    public SuperPlayerView playerView;
    public Context context;
	public ImageView coverImage;
	//腾讯云的appid
	public int videoApp = 0;

	public long pendingTime = 0;

	public final static int ACTIVITY_TYPE_PUBLISH = 1;
	public final static int ACTIVITY_TYPE_LIVE_PLAY = 2;
	public final static int ACTIVITY_TYPE_VOD_PLAY = 3;
	public final static int ACTIVITY_TYPE_LINK_MIC = 4;

	public int mActivityType = ACTIVITY_TYPE_VOD_PLAY;

    /**
     * Last known length and position of the current media, sent with every learning log report;
     * stopPlayback zeroes both, and mPlayDuration == 0 tells onPlayProgress that its next call is
     * the first for the new media.
     */
    public long mPlayDuration = 0;
	public long mPlayPosition = 0;
	/**
	 * Index of the chapter item being played, or -1; OpenCourse refuses to reopen the index stored
	 * here, and sets it only for media types 1 and 2.
	 */
	public int clip_index = -1;
	/**
	 * When true, playEntityOf registers the connectivity receiver and that receiver runs checkWifi
	 * on network changes; it starts false.
	 */
	public boolean autoRegisterNetwork = false;
	/**
	 * Gates the guide and mask overlays in initView; it is false unless changed before initView
	 * runs.
	 */
	public boolean showGuide = false;

	/**
	 * The video or audio entity now playing, set in OpenCourse(PlayerEntity) before its status
	 * request and read by playWithModel and onPlayProgress.
	 */
	public PlayerEntity mPlayerEntity;
    /**
     * Each kind of server call has its own request object, so each keeps its own listener;
     * courseRequest.isRequesting() and lessonRequest.isRequesting() are used as busy guards.
     */
    public ServiceRequestAsync lessonRequest = new ServiceRequestAsync(2);
	public ServiceRequestAsync detailRequest = new ServiceRequestAsync(0);
    public ServiceRequestAsync statusRequest = new ServiceRequestAsync(0);
	public ServiceRequestAsync spareRequest = new ServiceRequestAsync(0);
    public ServiceRequestAsync courseRequest = new ServiceRequestAsync(0);

	/**
	 * Stays null until registerNetworkReceiver runs; onDestroy unregisters it and sets it back to
	 * null.
	 */
	public NetWorkChangeBroadcastReceiver networkReceiver = null;

	/**
	 * Time in milliseconds of the last accepted document or PDF open; 0 means none yet, which
	 * canOpenAgain treats as always allowed.
	 */
	public long lastOpenTime = 0;
	/**
	 * True from the moment a resource query is issued until its reply is handled, so a second
	 * OpenCourse call in that window returns false.
	 */
	public boolean isOpening = false;
	/**
	 * Delay between learning log heartbeats: 55 * 1000 = 55000 milliseconds.
	 */
	public int reportInterval = 55 * 1000;

	@Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.player_vod);
        StatusBarCompat.compat(this, Color.parseColor("#1d2e3d"));

        courseEntity = (YcpxCourseEntity)getIntent().getSerializableExtra("course_entity");
		playEntity = (PlayerEntity)getIntent().getSerializableExtra("play_entity");

		// One placeholder drawable covers loading, empty URI and failure, with memory and disc
		// caching; these options are used for every cover image load in the activity.
		imageOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.live_background_unload)
				.showImageForEmptyUri(R.drawable.live_background_unload)
				.showImageOnFail(R.drawable.live_background_unload)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.build();

        context = this;

        // keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // initView must run first: it reads courseEntity and creates chapterFragment and the
        // player view, which later calls use. It reads courseEntity.lessonname, so the
        // course_entity extra must be present.
        initView();
        initData();

		// Lesson details are fetched only in the full layout; query_lesson also writes into
		// descriptionFragment, which exists only when playEntity is null.
		if (playEntity == null) {
            query_lesson(0);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(LOG_TAG, "onPause state :" + playerView.getPlayerState());

        // In float mode the player keeps running while the activity is in the background, so only
        // window and fullscreen playback are paused here.
        if (playerView.getPlayerMode() != SuperPlayerDef.PlayerMode.FLOAT) {
            playerView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Playback resumes only if the player was playing or paused before, and not while its VIP
        // view is showing; a float player is pulled back into the window.
        if (playerView.getPlayerState() == SuperPlayerDef.PlayerState.PLAYING
                || playerView.getPlayerState() == SuperPlayerDef.PlayerState.PAUSE) {
            Log.i(LOG_TAG, "onResume state :" + playerView.getPlayerState());
            if(!playerView.isShowingVipView()){
                playerView.onResume();
            }
            if (playerView.getPlayerMode() == SuperPlayerDef.PlayerMode.FLOAT) {
                playerView.switchPlayMode(SuperPlayerDef.PlayerMode.WINDOW);
            }
        }
		// In fullscreen, the system bars are hidden again on resume; from KitKat on this uses
		// sticky immersive mode with status and navigation bars hidden.
		if (playerView.getPlayerMode() == SuperPlayerDef.PlayerMode.FULLSCREEN) {
			final View decorView = getWindow().getDecorView();
			if (decorView == null) {
				return;
			}

			final int sdk = Build.VERSION.SDK_INT;
			if (sdk > Build.VERSION_CODES.HONEYCOMB && sdk < Build.VERSION_CODES.KITKAT) {
				decorView.setSystemUiVisibility(View.GONE);
			} else if (sdk >= Build.VERSION_CODES.KITKAT) {
				decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			}
		}
    }

    @Override
    public void onStart() {
        super.onStart();
    	// Resetting to 0 lets the first document or PDF open after the activity comes back to the
    	// foreground, for example after returning from PlayerWebActivity, pass canOpenAgain at
    	// once.
    	lastOpenTime = 0;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
		if(serviceConnection != null) {
			unbindService(serviceConnection);
		}

		if (networkReceiver != null) {
			unregisterReceiver(networkReceiver);
			networkReceiver = null;
		}

		// Same shutdown as stopPlayback: stop the heartbeat, send a status 2 report with the last
		// position and length, then free the log. A log that already reports status 2 is skipped.
		if(learningLog != null  && learningLog.getStatus() != 2) // !!重要
		{
			handler.removeCallbacks(reportRunnable);
			learningLog.report(2, (int)mPlayPosition, (int)mPlayDuration);
			learningLog.free();
			learningLog = null;
		}

		// The player is always released; it is also reset unless it is in float mode.
		playerView.release();
        if (playerView.getPlayerMode() != SuperPlayerDef.PlayerMode.FLOAT) {
            playerView.resetPlayer();
        }

        VideoDataMgr.getInstance().setGetVideoInfoListListener(null);
    }

	@Override
	public void finish() {
		// Stopping first sends the final learning report while position and duration are still
		// set; stopPlayback sets learningLog to null, so onDestroy then has no report to send.
		stopPlayback();
		super.finish();
	}
	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		// Only the back image has a branch; the scan and link buttons are registered in initView
		// but take no action here.
		if (viewId == R.id.iv_back) {
			finish();
		}
	}

    /**
     * Wraps a what code in a Message for the handler; reportRunnable uses this so the heartbeat is
     * handled in handleMessage.
     */
    public void request(int what)
	{
		Message message = new Message();
		message.what = what;
		handler.sendMessage(message);
	}

	/**
	 * Called by the network receiver with a network it has just seen connected; any type name
	 * other than "WIFI" pauses the player and asks whether to go on. The negative button resumes,
	 * the positive one closes the activity.
	 */
	public void checkWifi(ConnectivityManager manager)
	{
		NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();

		String networkInfo = activeNetworkInfo.getTypeName();
		if(!networkInfo.equals("WIFI")) {
			boolean isPlaying = playerView.getPlayerState() == SuperPlayerDef.PlayerState.PLAYING;
			playerView.onPause();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("");
			builder.setMessage("当前网络连接非WIFI方式，继续播放视频可能会产生网络流量费用，是否继续播放？");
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

	@Override
	public void onError(int code) { // 播放错误的回调
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("");
		builder.setMessage("无法播放课件资源！");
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
    public void onPlayEnd() {
		// Sends a status 1 report after stopping the log; the log is kept, so a later stopPlayback
		// can still send status 2.
		if(learningLog != null)
		{
			learningLog.stop();
			learningLog.report(1, (int)mPlayPosition, (int)mPlayDuration);
		}

        // The next-item prompt appears only if a following item exists: with clip_index 2 and 3
        // items, index 3 >= 3 returns without a dialog.
        int index = clip_index + 1;
        if(index >= chapterFragment.getItemCount()) {
            return;
        }

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("");
		builder.setMessage("课件已经播放完，是否播放下一个？");
		builder.setNegativeButton("取消", null);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
                // clip_index is read when the button is pressed, not when the dialog opened.
                chapterFragment.playItem(clip_index + 1);
			}
		});
		builder.show();
    }

	@Override
	public void onPlayProgress(long current, long duration) {
		// Calls made before the player knows the duration are ignored, which also keeps the range
		// setup below from running with a zero length.
		if(duration <= 0)
			return;
		boolean playing = playerView.getPlayerState() == SuperPlayerDef.PlayerState.PLAYING;

		// mPlayDuration is 0 only after stopPlayback or at start, so the range of both progress
		// bars is set once per media.
		if (mPlayDuration == 0) { // 首次回调时候设置起始播放位点
			mPlayDuration = duration;
			progressView.setRanger(0, duration);
			playerView.getProgressView().setRanger(0, duration);
		}

		// Both progress bars advance together, and the chapter list shows the percentage the
		// activity's bar computes; the type sent is 0 when no entity is set.
		mPlayPosition = current;
		progressView.setCompletePoint(current);
		playerView.getProgressView().setCompletePoint(current);
		int percent = progressView.getPercent();
		chapterFragment.updateItemPercent(clip_index, mPlayerEntity != null ? mPlayerEntity.type : 0, percent);

		if(learningLog != null)
			learningLog.update(playing, (int)current, (int)duration);
	}

	@Override
	public void onPlayOpen() {

		if (chapterFragment.getItemCount() < 0) { // 依然还没有播放列表
			return;
		}

        // Replays the current item when clip_index is within the list; otherwise, including the
        // initial -1, starts from item 0.
        if(clip_index >= 0 && clip_index < chapterFragment.getItemCount())
        {
            chapterFragment.playItem(clip_index);
        }

        else
        {
            chapterFragment.playItem(0);
        }
	}

	@Override
	public void onClickFloatCloseBtn() {
        playerView.resetPlayer();
        finish();
	}

	@Override
	public void onClickSmallReturnBtn() {
		finish();
	}


	@Override
	public void onStartFloatWindowPlay() {
		// Sends the user to the home screen; since onPause skips pausing in float mode, playback
		// continues in the float window.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);
	}

	@Override
	public void onShowCacheListClick() {
		Intent intent = new Intent(this, VideoDownloadListActivity.class);
		IntentUtils.safeStartActivity(this, intent);
	}

	@Override
	public void onStartFullScreenPlay() {
		// The title bar is hidden while in fullscreen and shown again in onStopFullScreenPlay.
		titleLayout.setVisibility(View.GONE);
	}

	@Override
	public void onStopFullScreenPlay() {
        titleLayout.setVisibility(View.VISIBLE);
	}

    /**
     * Treats an RTMP address, or an http/https address containing ".flv" anywhere, as live: a URL
     * ending in ".m3u8" returns false. An empty or null URL returns false.
     */
    public final boolean isLivePlay(VideoModel videoModel) {
        if (TextUtils.isEmpty(videoModel.videoURL))
            return false;

        String videoUrl = videoModel.videoURL;
        if (videoUrl.startsWith("rtmp://")) {
            return true;
        } else if ((videoUrl.startsWith("http://") || videoUrl.startsWith("https://")) && videoUrl.contains(".flv")) {
            return true;
        }

        return false;
    }
    public ServiceConnection serviceConnection;
	public DisplayImageOptions imageOptions;
    /**
     * Reacts to connectivity broadcasts; lastNetworkInfo holds the last connected network, so
     * checkWifi runs only when the network type or extra info changes, not on every broadcast.
     */
    public class NetWorkChangeBroadcastReceiver extends BroadcastReceiver {
		public NetworkInfo lastNetworkInfo;

		/**
		 * Null-safe equality: two nulls are equal, and a null never equals a non-null value.
		 */
		public boolean equalsObj(Object a, Object b) {
			return a == null ? b == null : a.equals(b);
		}

		/**
		 * Uses the activity's connectivity service rather than the given context. A network that
		 * is present but not connected leaves the state unchanged.
		 */
		public void networkStateChange(Context context) {
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			if(activeNetworkInfo != null && activeNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
				if (lastNetworkInfo == null
						|| lastNetworkInfo.getType() != activeNetworkInfo.getType()
						|| !equalsObj(lastNetworkInfo.getExtraInfo(), activeNetworkInfo.getExtraInfo())) {
					if (autoRegisterNetwork) {
						checkWifi(connectivityManager);
					}

					lastNetworkInfo = activeNetworkInfo;
				}
			} else if(activeNetworkInfo == null) {
				Toast.makeText(YcpxCourseDetailActivity.this, "当前网络连接异常!", Toast.LENGTH_LONG).show();
				lastNetworkInfo = null;
			}
		}

        @Override
        public void onReceive(Context context, Intent intent) {
			networkStateChange(context);
        }
    }

    /**
     * The null check makes repeat calls harmless; playEntityOf calls this on each playback start
     * when autoRegisterNetwork is on.
     */
    public final void registerNetworkReceiver() {
		if (networkReceiver != null) {
			return;
		}
		networkReceiver = new NetWorkChangeBroadcastReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, intentFilter);

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return;
        }

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Warns when there is no active network or it reports itself unavailable.
        if (activeNetworkInfo == null ? true : !activeNetworkInfo.isAvailable()) {
            Toast.makeText(this, "当前网络连接异常!", Toast.LENGTH_LONG).show();
        }
    }

    public final void initData(){
		initSuperVodGlobalSetting();
		TXLiveBase.setAppID("YOUR_APP_ID");
	}

    public final void initView(){
        TextView textView = findViewById(R.id.et_url);
        textView.setText(courseEntity.lessonname);

		progressView = findViewById(R.id.measure_position);
		titleLayout = findViewById(R.id.layout_title);
        backImage = findViewById(R.id.iv_back);
        backImage.setOnClickListener(this);
        scanImage = findViewById(R.id.btnScan);
        scanImage.setOnClickListener(this);
        linkButton = findViewById(R.id.webrtc_link_button);
        linkButton.setOnClickListener(this);

        playerView = findViewById(R.id.superVodPlayerView);
        playerView.setPlayerViewCallback(this);

        // Tabs are added in order, so chapters are always the first page; the evaluation tab, if
        // added later, comes last.
        pagerAdapter = new YcpxCourseViewPagerAdapter(getSupportFragmentManager());

		// With a play entity, only the chapter tab exists and descriptionFragment stays null.
		if(playEntity == null)
		{
			chapterFragment = YcpxCourseChapterFregment.newInstance(courseEntity);
			pagerAdapter.addFragment(chapterFragment, "章节", false);

			descriptionFragment = YcpxCourseDescriptionFregment.newInstance(courseEntity.couprofile);
			pagerAdapter.addFragment(descriptionFragment, "信息", false);

			YcpxCourseRelationFregment relationFragment = YcpxCourseRelationFregment.newInstance(courseEntity);
			pagerAdapter.addFragment(relationFragment, "相关课程", false);
		}
		else
		{
			chapterFragment = YcpxCourseChapterFregment.newInstance(courseEntity, playEntity);
			pagerAdapter.addFragment(chapterFragment, "章节", false);
		}

		viewPager = (CustomViewPager) findViewById(R.id.id_viewpager);
		viewPager.setAdapter(pagerAdapter);
		// Keeps up to four pages on each side alive, enough for the three base tabs plus the
		// evaluation tab, so switching tabs does not recreate fragments.
		viewPager.setOffscreenPageLimit(4);
		viewPager.setScanScroll(false);
		tabIndicator = findViewById(R.id.id_indicator);
		tabIndicator.setViewPager(viewPager);
		// initNewGuideLayout must run before initMaskLayout is needed: the second guide button
		// hides titleMaskView and listMaskView, which initMaskLayout assigns.
		if(showGuide) {
			initNewGuideLayout();
			initMaskLayout();
		}
    }

	/**
	 * Takes the first element of "items" as the new course entity, then adds an evaluation web tab
	 * unless pjtype is 2. For example, pjtype 1 adds the tab and pjtype 2 does not. Returns true
	 * when no exception is thrown, and false if, say, "items" is missing.
	 */
	public boolean parse_result_data(int request, String response)
	{
		boolean result = false;
		try
		{
			JSONObject obj = new JSONObject(response);
			JSONArray json_array = obj.getJSONArray("items");
			if(json_array.length() > 0)
			{
				YcpxCourseEntity entity = YcpxCourseEntity.CreateFromJson(json_array.getJSONObject(0));
				if(entity != null)
				{
					courseEntity = entity;
				}
			}

			if(courseEntity != null)
			{
				int pjtype = courseEntity.pjtype;

				if(pjtype != 2)
				{
					String url = String.format(BaseConstant.URL_COURSE_EVALUATE_FORMAT, pjtype, courseEntity.lessonid, courseEntity.classid);
					// The whole raw response is handed to the web fragment along with the
					// evaluation URL built from pjtype, lessonid and classid.
					BaseWebViewFragment evaluateFragment = BaseWebViewFragment.newInstance(url, response, null, false, true);
					pagerAdapter.addFragment(evaluateFragment, "评价", true);
					// The tab strip is refreshed so the new tab appears.
					tabIndicator.notifyDataSetChanged();
				}
			}

			result = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Builds the JSON body for the lesson detail query with keys stuid, classid and couid;
	 * query_lesson passes the lesson id as couid. If building fails the empty message is returned.
	 */
	public String build_query_lesson_message(String stuid, String classid, String couid)
	{
		String message = "";
		JSONObject item = new JSONObject();
		try {
			item.put("stuid",   stuid);
			item.put("classid", classid);
			item.put("couid",   couid);
			message = item.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return message;
	}



	/**
	 * Sets shared player settings before any playback: float window off, a float rect of 810 by
	 * 540 at the origin, up to 5 cached items, hardware decoding, and rendering that adjusts to
	 * the video resolution.
	 */
	public final void initSuperVodGlobalSetting() {
		SuperPlayerGlobalConfig prefs = SuperPlayerGlobalConfig.getInstance();
		prefs.enableFloatWindow = false;
		SuperPlayerGlobalConfig.TXRect rect = new SuperPlayerGlobalConfig.TXRect();
		rect.x = 0;
		rect.y = 0;
		rect.width = 810;
		rect.height = 540;
		prefs.floatViewRect = rect;
		prefs.maxCacheItem = 5;
		prefs.enableHWAcceleration = true;				// 硬件加速
		prefs.renderMode = TXLiveConstants.RENDER_MODE_ADJUST_RESOLUTION;
		prefs.playShiftDomain = "liteavapp.timeshift.qcloud.com";
	}

	public final void initNewGuideLayout() {
		maskOneLayout = findViewById(R.id.small_rl_mask_one);
		// Returning true consumes every touch, so the player under the mask gets no input while a
		// guide step is shown.
		maskOneLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, MotionEvent event) {
				return true;
			}
		});

		maskTwoLayout = findViewById(R.id.small_rl_mask_two);
		maskTwoLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, MotionEvent event) {
				return true;
			}
		});

		// Sizes the masks to the player so they cover it exactly.
		adjustSuperPlayerViewAndMaskHeight();

		guideButtonOne = findViewById(R.id.small_tv_btn1);
		guideButtonTwo = findViewById(R.id.small_tv_btn2);

		// Guide state machine from the two flags: neither set shows mask one; one set and two not
		// shows mask two; both set hides mask one and leaves mask two as inflated.
		boolean isGuideOneFinish = getBoolean(GUIDE_ONE_KEY);
		boolean isGuideTwoFinish = getBoolean(GUIDE_TWO_KEY);
		if (isGuideOneFinish){
			maskOneLayout.setVisibility(View.GONE);
			if (!isGuideTwoFinish) {
				maskTwoLayout.setVisibility(View.VISIBLE);
			}
		} else {
			maskOneLayout.setVisibility(View.VISIBLE);
			maskTwoLayout.setVisibility(View.GONE);
		}
		// Advancing from step one stores one as done and two as not done, so a restart reopens on
		// step two.
		guideButtonOne.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				maskOneLayout.setVisibility(View.GONE);
				maskTwoLayout.setVisibility(View.VISIBLE);
				// save to preference
				putBoolean(GUIDE_ONE_KEY, true);
				putBoolean(GUIDE_TWO_KEY, false);
			}
		});
		// Finishing step two hides both guide masks and the title and list masks and marks both
		// steps done, so initMaskLayout keeps them hidden next time.
		guideButtonTwo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				maskOneLayout.setVisibility(View.GONE);
				maskTwoLayout.setVisibility(View.GONE);
				titleMaskView.setVisibility(View.GONE);
				listMaskView.setVisibility(View.GONE);
				// save to preference
				putBoolean(GUIDE_ONE_KEY, true);
				putBoolean(GUIDE_TWO_KEY, true);
			}
		});
	}


	public final void initMaskLayout(){
		titleMaskView = findViewById(R.id.super_view_title_mask);
		// Empty click listeners make the masks clickable, so they take taps meant for the title
		// bar and list below them until the guide is finished.
		titleMaskView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		listMaskView = findViewById(R.id.super_view_list_mask);
		listMaskView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		boolean isGuideOneFinish = getBoolean(GUIDE_ONE_KEY);
		boolean isGuideTwoFinish = getBoolean(GUIDE_TWO_KEY);
		// The title and list masks stay visible until both guide steps are recorded as done.
		if (isGuideOneFinish && isGuideTwoFinish) {
			titleMaskView.setVisibility(View.GONE);
			listMaskView.setVisibility(View.GONE);
		} else {
			titleMaskView.setVisibility(View.VISIBLE);
			listMaskView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Missing keys read as false, so a fresh install starts at guide step one.
	 */
	public final boolean getBoolean(String key) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		return settings.getBoolean(key, false);
	}

	public final void putBoolean(String key, boolean value) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(key, value);
		// apply() writes in the background; the new value is visible to getBoolean at once.
		editor.apply();
	}

	/**
	 * The player is sized to full screen width at 9:16 height, and the same LayoutParams instance
	 * is given to both masks so they match the player.
	 */
	public final void adjustSuperPlayerViewAndMaskHeight() {
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		ViewGroup.LayoutParams layoutParams = playerView.getLayoutParams();
		layoutParams.width = screenWidth;
		layoutParams.height = (int) (screenWidth * ASPECT_RATIO);

		playerView.setLayoutParams(layoutParams);
		maskOneLayout.setLayoutParams(layoutParams);
		maskTwoLayout.setLayoutParams(layoutParams);
	}

	/**
	 * Only a playing player moves to float mode; otherwise the player is reset and the activity
	 * closes.
	 */
	public final void showFloatWindow() {
		if (playerView.getPlayerState() == SuperPlayerDef.PlayerState.PLAYING) {
			playerView.switchPlayMode(SuperPlayerDef.PlayerMode.FLOAT);
		} else {
			playerView.resetPlayer();
			finish();
		}
	}

	public final PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
		}
	};

	/**
	 * Each run posts a LEARNING_LOG message; the handler then reports and reposts this runnable,
	 * forming a heartbeat every reportInterval milliseconds.
	 */
	public Runnable reportRunnable = new Runnable() {
		@Override
		public void run() {
			request(PLAYERACTIVITY_WHAT_LEARNING_LOG);
		}
	};

	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case PLAYERACTIVITY_WHAT_HIDE_CONTROLBAR:
					break;
				case PLAYERACTIVITY_WHAT_LEARNING_LOG:   //上报心跳
					// Each heartbeat sends status 1 and schedules the next. The chain ends when
					// the log reaches status 2, or when stopPlayback or onDestroy removes the
					// pending runnable and clears the log.
					if(learningLog != null && learningLog.getStatus() != 2)   //已终止，不再上报心跳
					{
						learningLog.report(1, (int)mPlayPosition, (int)mPlayDuration);

						handler.postDelayed(reportRunnable, reportInterval);
					}
					break;
				// Unknown codes, including PLAYERACTIVITY_WHAT_COMPLETED, return without calling
				// the base handler.
				default:
					return;
			}
			super.handleMessage(msg);
		}
	};

    /**
     * Requests the stored status of one course for the signed-in student through statusRequest;
     * the listener reads position and totaltime from the reply's item object.
     */
    public void query_course_status(String courseid) {
        statusRequest.setRequestListener(this, new ServiceRequestAsync.OnServiceRequestListener() {
            @Override
            public void onCompletion(int request, int requestStatus, ServiceRequestResult result, String response) {
                if(requestStatus == ServiceRequestAsync.STATUS_OK && result.code == 0) {
                    try {

                        JSONObject obj = new JSONObject(response);
                        JSONObject json_item = obj.getJSONObject("item");
                        if (null != json_item) {
                            int position 	 = json_item.getInt("position");
							int totaltime 	 = json_item.getInt("totaltime");
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }, false, true);

        String stuid = BaseApplication.getInstance().getLoginEntity().stuid;
        String url = String.format("https://api.example/status/getstatus?stuid=%s&courseid=%s", stuid, courseid);
        statusRequest.openGet(url, 0);
    }

    /**
     * Joins course-level fields (class, lesson, VOD server) with the clip's own fields and
     * forwards the clip's list index.
     */
    public boolean PlayClip(YcpxCourseClipEntity entity, int index)
    {
        return OpenCourse(index, courseEntity.classid, courseEntity.lessonid, entity.couwareid, entity.couwarename, entity.academyid, entity.jobid, entity.proid,
                entity.bk, entity.rybs, entity.params, courseEntity.vodserver, entity.picurl);
    }

    public boolean OpenCourse(int index, String classid, String lessonid, String couwareid, String cname, String pcid, String jobid, String proid,
                       String bk, String rybs, String params, String vodserver, String image_url)
    {
        // Returns false without sending a request if a resource query is running, the item is
        // already current, or an open is in progress. For example, with clip_index 3, tapping item
        // 3 again returns false.
        if(courseRequest.isRequesting())
            return false;

        if(clip_index == index)
            return false;

        if(isOpening)
            return false;

        // The current playback is stopped before the query so its final learning report is sent
        // now.
        if(playerView.getPlayerState() == SuperPlayerDef.PlayerState.PLAYING)
            stopPlayback();

        BaseApplication app = BaseApplication.getInstance();
        LoginEntity loginEntity = app.getLoginEntity();
        // Learning log extras are built only when both class id and lesson id are non-empty;
        // otherwise the entity is created with null extras.
        final HashMap extra = (classid != null && !classid.isEmpty() && lessonid != null && !lessonid.isEmpty()) ?
                PlayerLearningLog.getExternalXml(loginEntity.stuid, loginEntity.uname, "", classid, lessonid, couwareid, pcid, jobid, proid, bk, rybs, app.getDeviceId_2(), 4, BaseConstant.getAppNetwork()) : null;

        courseRequest.setRequestListener(this, new ServiceRequestAsync.OnServiceRequestListener() {
            @Override
            public void onCompletion(int request, int requestStatus, ServiceRequestResult result, String response) {
                if(result.code == 0) {
                    try {
                        JSONObject obj = new JSONObject(response);
                        JSONObject json_item = obj.getJSONObject("item");
                        if (null != json_item) {
                            int status = json_item.getInt("status"); // 是否转换完成
                            // Any status other than 4 means the file is not ready: a toast is
                            // shown and isOpening is cleared, while clip_index is left unchanged.
                            if (status != 4)
                            {
                                Toast.makeText(YcpxCourseDetailActivity.this, "课件尚未转码完成，请稍后再点播！", Toast.LENGTH_SHORT).show();
                                isOpening = false;
                                return;
                            }
                            String url = json_item.getString("url");
                            // With a VOD server set, String.replace swaps every occurrence of the
                            // URL's host text for that server name.
                            if(vodserver != null && !vodserver.isEmpty())
                            {
                                String host = Uri.parse(url).getHost();
                                if(host != null && !host.isEmpty())
                                    url = url.replace(host, vodserver);
                            }
                            int type = json_item.getInt("type");
                            String ext = json_item.optString("extname", "mp4");
                            String profile 	= json_item.optString("profile", "SD");
                            String formats 	= json_item.optString("formats", "");
                            if (playerView.getPlayerState() == SuperPlayerDef.PlayerState.PLAYING)
                                stopPlayback();

                            // Only media types 1 and 2 keep the index; other types store -1, so a
                            // later tap on the same document item passes the clip_index check.
                            if(type == 1 || type == 2)
                                clip_index = index;
                            else
                                clip_index = -1;

                            OpenCourse(new PlayerEntity(4, couwareid, type, cname, 0, extra, "", url, ext, profile, formats, classid, image_url));

                            // The chapter list is told which item is current; -1 is sent for
                            // documents.
                            chapterFragment.updateCurrentItem(clip_index);
                            return;
                        }
                    }
                    catch (Exception ee)
                    {
                        Toast.makeText(YcpxCourseDetailActivity.this, "解析课件点播信息失败！", Toast.LENGTH_SHORT).show();
                    }
                }

                // Reached on a nonzero result code, a missing item or a parse error; both flags
                // are reset so another item can be opened.
                clip_index = -1;
                isOpening = false;
            }
        }, true, true);

        // The resource query sends the courseware id as cid and pcid as fid.
        String url = BaseConstant.URL_RESOURCE_SERVER + String.format("resource/query?cid=%s&fid=%s&token=%s", couwareid, pcid,  "");
        courseRequest.openGet(url, 0);

        // isOpening is set only after the request is sent; the listener clears it on every outcome
        // except a successful hand-off, where the next OpenCourse clears it.
        isOpening = true;

        return true;
    }

    public boolean OpenCourse(PlayerEntity entity)
    {
		// Stops any current playback first, whatever the type.
		stopPlayback();

		int type = entity.type;
		// Types other than 1 and 2 never reach the player: types 4 and 5 open in
		// PlayerWebActivity, type 3 in PlayerPDFActivity, and any other type returns false. Each
		// launch is throttled by canOpenAgain; a throttled call still returns true and starts
		// nothing.
		if(type != 1 && type != 2)
		{
			isOpening = false;
			if(type == 5 || type == 4)  // 在线文档播放使用HTML
			{
				if(!canOpenAgain())
				{
					return true;
				}
				chapterFragment.updateItemPercent(clip_index, type, 0);
				Intent intent = new Intent(this, PlayerWebActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("param", entity);
				bundle.putBoolean("local", false);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			else if(type == 3) // PDF播放必须使用PDF
			{
				if(!canOpenAgain())
				{
					return true;
				}

				chapterFragment.updateItemPercent(clip_index, entity.type, 0);
				Intent intent = new Intent(this, PlayerPDFActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("param", entity);
				bundle.putBoolean("local", false);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			else
			{
				chapterFragment.updateItemPercent(clip_index, entity.type, 0);
				return false;
			}
			return true;
		}

		// For video and audio, the saved position is fetched first; if the request or parse fails,
		// the entity is still played from its own defaults.
		mPlayerEntity = entity;

		// The previous request is freed before the listener is replaced.
		statusRequest.free();
		statusRequest.setRequestListener(this, new ServiceRequestAsync.OnServiceRequestListener() {
			@Override
			public void onCompletion(int request, int requestStatus, ServiceRequestResult result, String response) {
				isOpening = false;
				if(requestStatus == ServiceRequestAsync.STATUS_OK && result.code == 0) {
					try {
						JSONObject obj = new JSONObject(response);
						JSONObject json_item = obj.getJSONObject("item");
						if (null != json_item) {
							mPlayerEntity.position = json_item.getInt("position");
							mPlayerEntity.totaltime = json_item.getInt("totaltime");
							mPlayerEntity.coveragecount = json_item.getInt("coveragecount");
							mPlayerEntity.coverage = json_item.getString("coverage");
							if(mPlayerEntity.position > 0)
							{
								// A position within 5000 ms of the end restarts from zero: with
								// totaltime 600000 and position 596000, 601000 > 600000, so
								// position becomes 0.
								if(mPlayerEntity.position + 5000 > mPlayerEntity.totaltime)
									mPlayerEntity.position = 0;
							}

							// Both progress bars show the stored coverage out of 100 over a range
							// of 0 to totaltime.
							progressView.setValue(mPlayerEntity.coverage, 100);
							progressView.setRanger(0, mPlayerEntity.totaltime);
							playerView.getProgressView().setValue(mPlayerEntity.coverage, 100);
							playerView.getProgressView().setRanger(0, mPlayerEntity.totaltime);

							if(mPlayerEntity.coverage.isEmpty())
								Log.i(LOG_TAG, "OpenCourse Coverage : " + mPlayerEntity.courseid + " " + mPlayerEntity.coverage);

							playEntityOf(mPlayerEntity);
							return;
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				playEntityOf(mPlayerEntity);
			}
		}, false, true);

		LoginEntity loginEntity = BaseApplication.getInstance().getLoginEntity();

		String stuid = loginEntity.stuid;
		String url = String.format("https://api.example/status/getstatus?stuid=%s&courseid=%s", stuid, entity.courseid);
		statusRequest.openGet(url, 0);

		return true;
    }

    /**
     * Starts playback, then registers the network receiver only if autoRegisterNetwork is on; it
     * always returns true.
     */
    public final boolean playEntityOf(PlayerEntity playerEntity) {
        playWithModel(playerEntity);
        if(autoRegisterNetwork)
            registerNetworkReceiver();
        return true;

    }

	// 两次打开的间隔不少于5000ms
	public final boolean canOpenAgain() {
		// The first open after a reset is always accepted and starts the interval.
		if (lastOpenTime == 0) {
			lastOpenTime = System.currentTimeMillis();
			return true;
		}

		// The time is stored only when an open is accepted: with the last open at 10000, a call at
		// 13000 fails (3000 < 5000) and one at 15000 succeeds.
		long interval = System.currentTimeMillis() - lastOpenTime;
		long reseStartTime = 5000;
		boolean canStart = interval >= reseStartTime;
		if (canStart) {
			lastOpenTime = System.currentTimeMillis();
		}
		return canStart;
	}
    public final void stopPlayback() {
		// Sends the status 2 report and clears the log, so the heartbeat handler and onDestroy
		// find no log and send nothing more.
		if(learningLog != null  && learningLog.getStatus() != 2)
        {
            handler.removeCallbacks(reportRunnable);
            learningLog.report(2, (int)mPlayPosition, (int)mPlayDuration);
            learningLog.free();
            learningLog = null;
        }

        if(playerView != null)
            playerView.stopPlay();

        // Zeroing the values makes the next onPlayProgress treat its call as the first for new
        // media.
        mPlayDuration = 0;
        mPlayPosition = 0;
    }

    /**
     * From Android M on, asks only for camera and storage permissions not yet granted, with
     * request code 100; if both are granted, nothing is requested.
     */
    public final void checkAndRequestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<String>();
            // 检查是否有相机权限
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CAMERA);
            }
            // 检查是否有存储权限
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (permissions.size() != 0) {
                ActivityCompat.requestPermissions(this,
                        permissions.toArray(new String[0]),
                        100);
            }
        }
    }

	/**
	 * Builds a per-profile HLS address: path "a/b" or "a/b/" with profile "HD" gives
	 * "a/b/HD/video.m3u8".
	 */
	public String getVideoUrl(String path, String profile) {
		String file;
		if (path.endsWith("/")) {
			file = path + profile;
		} else {
			file = path + "/" + profile;
		}

		file += "/video.m3u8";

		return file;
	}


	/**
	 * Builds the audio address: path "a/b" or "a/b/" gives "a/b/MP3/AUDIO.MP3".
	 */
	public String getAudioUrl(String path) {
		String file;
		if (path.endsWith("/")) {
			file = path;
		} else {
			file = path + "/";
		}
		file += "MP3/AUDIO.MP3";
		return file;
	}


	public final boolean playWithModel(PlayerEntity entity) {
		// The comma-separated profile list is filtered down to the video profiles that
		// PlayerEntity.isVideoProfile accepts; their order sets the order of the quality choices.
		String[] profiles = entity.profiles.split(",");
		ArrayList<String> formats = new ArrayList<String>();
		for(int i = 0; i < profiles.length; ++i)
		{
			if(PlayerEntity.isVideoProfile(profiles[i]))
				formats.add(profiles[i]);
		}

        SuperPlayerModel model = new SuperPlayerModel();
		model.appId = 0;
        model.title= entity.name;
		model.url = null;
		// Every type except 2 gets one URL per quality. The default is the first format equal to
		// entity.profile, ignoring case, else 0: with formats [SD, HD], profile "hd" gives index 1
		// and "FHD" gives index 0.
		if (entity.type != 2) {
			int index = 0;
			for(index = 0; index < formats.size(); ++index)
			{
				if(entity.profile.equalsIgnoreCase(formats.get(index)))
					break;
			}
			if(index >= formats.size())
				index = 0;

			model.multiURLs = new ArrayList<>();
			model.playDefaultIndex = index; // 设置默认播放的清晰度

			for(int i = 0; i < formats.size(); ++i)
				model.multiURLs.add(new SuperPlayerModel.SuperPlayerURL(getVideoUrl(entity.path, formats.get(i)), PlayerEntity.translateResolutionName(formats.get(i))));
            playerView.setBackgroundColor(Color.rgb(0x04, 0x04, 0x04));
		} else {
			// Type 2 plays a single audio file, with the cover image as background if one is set,
			// or the bundled audio drawable otherwise.
			model.url = getAudioUrl(entity.path);
			model.playDefaultIndex = 0;

			if(entity.coverurl != null && !entity.coverurl.isEmpty()) {
				ImageLoader.getInstance().loadImage(entity.coverurl, imageOptions, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						backgroundDrawable = new BitmapDrawable(getResources(), loadedImage);
						playerView.setBackground(backgroundDrawable);
					}
				});
			}
			else {
				playerView.setBackgroundResource(R.drawable.audiocourse);
			}
		}

		// The stored position is in milliseconds; the player start time takes seconds, so 90500 ms
		// starts at 90.
		playerView.setStartTime(entity.position / 1000);
        playerView.playWithModelNeedLicence(model);

		// A learning log is created only when the entity carries external data. Its sequence is a
		// status 0 report at start, status 1 heartbeats every reportInterval, and a final status 2
		// from stopPlayback or onDestroy.
		if(mPlayerEntity.external != null)
		{
            LoginEntity loginEntity = BaseApplication.getInstance().getLoginEntity();
			mPlayDuration = entity.totaltime;
			mPlayPosition = entity.position;
			learningLog = new PlayerLearningLog();
			learningLog.init(loginEntity.stuid,loginEntity.fenyuan, entity.classid, mPlayerEntity.courseid, mPlayerEntity.name, (int)mPlayPosition, (int)mPlayDuration, 100, "", 0, 0,  mPlayerEntity.external, this);
			learningLog.start();
			learningLog.report(0, (int)mPlayPosition, (int)mPlayDuration);
			handler.postDelayed(reportRunnable, reportInterval);
		}
		else
		{
			learningLog = null;
		}
		return true;
	}

    /**
     * Maps the favourite flag onto sfsc as 1 or 0; setLove does the same for sfdz.
     */
    public void  setFavorite(boolean state) {
        if(state)
            courseEntity.sfsc = 1;
        else
            courseEntity.sfsc = 0;
    }

    public void setLove(boolean state) {
        if(state)
            courseEntity.sfdz = 1;
        else
            courseEntity.sfdz = 0;
    }

	public void query_lesson(int request) {
		// A query already in flight makes this call a no-op rather than queuing another.
		if(lessonRequest.isRequesting())
			return;

		String token = BaseApplication.getInstance().getLoginEntity().uaa_token;
		lessonRequest.setToken(token);
		lessonRequest.setRequestListener(this, new ServiceRequestAsync.OnServiceRequestListener() {
			@Override
			public void onCompletion(int request, int requestStatus, ServiceRequestResult result, String response) {
				// On success the reply is parsed first, so the background, title and fragments
				// below use the refreshed courseEntity. A background drawable that was already
				// loaded is reused instead of loading the cover again.
				if(result.code == 0) {
					parse_result_data(request, response);
					if(courseEntity.coupicurl != null && !courseEntity.coupicurl.isEmpty()) {
                        if(backgroundDrawable != null) {
							playerView.setBackground(backgroundDrawable);
                        } else {
                            ImageLoader.getInstance().loadImage(courseEntity.coupicurl, imageOptions, new SimpleImageLoadingListener() {

								@Override
								public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
									backgroundDrawable = new BitmapDrawable(getResources(), loadedImage);
									playerView.setBackground(backgroundDrawable);
								}
							});
                        }
					}

					TextView textView = findViewById(R.id.et_url);
					textView.setText(courseEntity.lessonname);
					chapterFragment.setCourseEntity(courseEntity);
					// descriptionFragment exists here because this query only runs in the full
					// layout.
					if(courseEntity.couprofile != null)
						descriptionFragment.setDescription(courseEntity.couprofile);
				}
			}
		}, true);

        LoginEntity loginEntity = BaseApplication.getInstance().getLoginEntity();
        // The JSON body is encrypted by ServiceRequestHelper and posted as the single form field
        // "param" to the login's interface base plus "cou_detail". The request code is passed on
        // to the listener.
        String content = build_query_lesson_message(loginEntity.stuid, courseEntity.classid, courseEntity.lessonid);
        String param = ServiceRequestHelper.encryptParam(content, 2, 2);
        FormBody body = new FormBody.Builder().add("param", param).build();

        String url = loginEntity.xtinterface + "cou_detail";
        lessonRequest.openPost(url, body, request);
	}

	/**
	 * Message codes for the handler: only LEARNING_LOG triggers work and HIDE_CONTROLBAR is
	 * accepted without action.
	 */
	public static final int PLAYERACTIVITY_WHAT_HIDE_CONTROLBAR  = 1036;

	public static final int PLAYERACTIVITY_WHAT_COMPLETED        = 1040;

	public static final int PLAYERACTIVITY_WHAT_LEARNING_LOG	  = 1050;
}
