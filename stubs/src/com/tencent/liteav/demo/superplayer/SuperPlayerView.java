// Stand-in for the Tencent player demo kit's SuperPlayerView (superplayerkit as the app changed it:
// getProgressView, onPlayOpen, onPlayProgress; not served by Maven Central, and the LiteAV
// decoders cannot run here): a renderer that decodes nothing but drives the callbacks as the player
// does. A tap on the idle view asks the host for a clip (onPlayOpen); playing a model reports
// onPlaying, then onPlayProgress every second of play time and onPlayEnd at the clip's length; a
// model without any URL reports onError.
package com.tencent.liteav.demo.superplayer;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alvilix.ui.MeasureProgressView;

import java.util.List;

public class SuperPlayerView extends FrameLayout {
	/** The length the stand-in gives every clip, in ms (it reads no media). */
	public static long clipDuration = 120 * 1000;
	/** Error code reported for a model with no URL to play. */
	public static final int ERROR_NO_URL = -2301;
	private static final int TICK = 1000;

	public interface OnSuperPlayerViewCallback {
		void onStartFullScreenPlay();

		void onStopFullScreenPlay();

		void onClickFloatCloseBtn();

		void onClickSmallReturnBtn();

		void onStartFloatWindowPlay();

		void onPlaying();

		void onPlayEnd();

		void onError(int code);

		void onShowCacheListClick();

		void onPlayProgress(long current, long duration);

		void onPlayOpen();
	}

	private OnSuperPlayerViewCallback callback;
	private SuperPlayerDef.PlayerState state = SuperPlayerDef.PlayerState.END;
	private SuperPlayerDef.PlayerMode mode = SuperPlayerDef.PlayerMode.WINDOW;
	private long startTime, position;
	private MeasureProgressView progressView;
	private TextView titleView;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			position = Math.min(position + TICK, clipDuration);
			if (callback != null)
				callback.onPlayProgress(position, clipDuration);
			if (position < clipDuration) {
				handler.postDelayed(this, TICK);
				return;
			}
			state = SuperPlayerDef.PlayerState.END;
			titleView.setText("播放结束");
			if (callback != null)
				callback.onPlayEnd();
		}
	};

	public SuperPlayerView(Context context) {
		this(context, null);
	}

	public SuperPlayerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SuperPlayerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		titleView = new TextView(context);
		titleView.setTextColor(Color.WHITE);
		titleView.setGravity(Gravity.CENTER);
		titleView.setText("点击播放");
		addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		progressView = new MeasureProgressView(context);
		addView(progressView, new LayoutParams(LayoutParams.MATCH_PARENT, 12, Gravity.BOTTOM));
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (state == SuperPlayerDef.PlayerState.END && callback != null)
					callback.onPlayOpen();
			}
		});
	}

	public void setPlayerViewCallback(OnSuperPlayerViewCallback callback) {
		this.callback = callback;
	}

	public MeasureProgressView getProgressView() {
		return progressView;
	}

	public SuperPlayerDef.PlayerState getPlayerState() {
		return state;
	}

	public SuperPlayerDef.PlayerMode getPlayerMode() {
		return mode;
	}

	public boolean isShowingVipView() {
		return false;
	}

	/** Where the next model starts, in seconds. */
	public void setStartTime(double seconds) {
		startTime = (long) (seconds * 1000);
	}

	public void playWithModelNeedLicence(SuperPlayerModel model) {
		handler.removeCallbacks(tick);
		String url = model.url;
		List<SuperPlayerModel.SuperPlayerURL> urls = model.multiURLs;
		if ((url == null || url.isEmpty()) && urls != null && !urls.isEmpty())
			url = urls.get(Math.max(0, Math.min(model.playDefaultIndex, urls.size() - 1))).url;
		if (url == null || url.isEmpty()) {
			state = SuperPlayerDef.PlayerState.END;
			if (callback != null)
				callback.onError(ERROR_NO_URL);
			return;
		}
		position = Math.min(startTime, clipDuration);
		startTime = 0;
		state = SuperPlayerDef.PlayerState.PLAYING;
		titleView.setText(model.title);
		if (callback != null)
			callback.onPlaying();
		handler.postDelayed(tick, TICK);
	}

	public void onPause() {
		if (state != SuperPlayerDef.PlayerState.PLAYING)
			return;
		handler.removeCallbacks(tick);
		state = SuperPlayerDef.PlayerState.PAUSE;
	}

	public void onResume() {
		if (state != SuperPlayerDef.PlayerState.PAUSE)
			return;
		state = SuperPlayerDef.PlayerState.PLAYING;
		handler.postDelayed(tick, TICK);
	}

	public void stopPlay() {
		handler.removeCallbacks(tick);
		state = SuperPlayerDef.PlayerState.END;
	}

	public void resetPlayer() {
		stopPlay();
		titleView.setText("点击播放");
	}

	public void release() {
		handler.removeCallbacks(tick);
	}

	public void switchPlayMode(SuperPlayerDef.PlayerMode playerMode) {
		if (playerMode == mode)
			return;
		if (playerMode == SuperPlayerDef.PlayerMode.FLOAT && !SuperPlayerGlobalConfig.getInstance().enableFloatWindow)
			return;
		SuperPlayerDef.PlayerMode old = mode;
		mode = playerMode;
		if (callback == null)
			return;
		if (old == SuperPlayerDef.PlayerMode.FULLSCREEN)
			callback.onStopFullScreenPlay();
		if (playerMode == SuperPlayerDef.PlayerMode.FULLSCREEN)
			callback.onStartFullScreenPlay();
		else if (playerMode == SuperPlayerDef.PlayerMode.FLOAT)
			callback.onStartFloatWindowPlay();
	}
}
