/*
 * Plays one course's video stream, or two streams side by side for a CSF course, and tracks how
 * long playback actually ran. onCreate builds one PlayerObject per stream and opens them all; each
 * onPrepared callback bumps a shared counter, and playback starts only once every stream is ready.
 * Player 0 is the reference for status, position and duration. Played time accumulates between
 * startPlay and stopCounting. onDestroy closes the players, then saves that time as a learning log
 * row and reports it.
 */
package com.alvilix.player;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alvilix.global.AppContext;
import com.alvilix.global.ComConstant;
import com.alvilix.mlearning.R;
import com.alvilix.user.UserLearnLogDAO;
import com.alvilix.user.UserLearnLogEntity;
import com.alvilix.user.UserLearnLogManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The older screens' video player. Extras: "id" course id, "type" 1 video or 2 CSF (teacher video
 * and screen recording side by side), "local" true to play the downloaded copy, "name",
 * "duration" (minutes, shown until the stream tells its own). Streams are where the download
 * service fetches them: {media}/000/000042/1/sd/video.mp4 (and screen.mp4), or the same under the
 * download folder without the group folder. The time played is kept as a learning log and reported.
 */
public class PlayerActivity extends Activity implements IPlayerController, View.OnClickListener {
	public static final String URL_MEDIA = "http://media.example/public";
	public static final String PATH_DOWNLOAD = "/ZYWY/DOWNLOAD";

	/**
	 * Index 0 is always the teacher video, and its status drives the play/pause button and the
	 * time display; index 1 exists only for CSF courses.
	 */
	private PlayerObject[] players;
	/**
	 * Counts onPrepared callbacks; startPlay is allowed only when this equals players.length.
	 */
	private int prepared = 0;
	private String courseid, name;
	private int type, duration;
	private String beginTime;
	/**
	 * playingSince is an elapsedRealtime stamp while time is being counted and -1 otherwise;
	 * playedMs sums every finished stretch.
	 */
	private long playedMs = 0, playingSince = -1;
	private final Handler handler = new Handler();
	private final UserLearnLogManager learnlog = new UserLearnLogManager();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player_video);
		Bundle extras = getIntent().getExtras();
		courseid = extras.getString("id", "");
		type = extras.getInt("type", ComConstant.MEDIATYPE_VIDEO);
		name = extras.getString("name", "");
		duration = extras.getInt("duration", 0);
		boolean local = extras.getBoolean("local", false);
		((TextView) findViewById(R.id.player_title)).setText(name);
		findViewById(R.id.player_play).setOnClickListener(this);
		learnlog.init(this);
		beginTime = now();

		// A local course's folder has no group level; a remote one does. For example, for course
		// "42" the remote folder is URL_MEDIA + "/000/000042/1/sd/".
		String dir = local ? courseDir(Environment.getExternalStorageDirectory() + PATH_DOWNLOAD, false) : courseDir(URL_MEDIA, true);
		String[] files = type == ComConstant.MEDIATYPE_CSF ? new String[] { "video.mp4", "screen.mp4" } : new String[] { "video.mp4" };
		SurfaceView[] surfaces = { (SurfaceView) findViewById(R.id.player_video), (SurfaceView) findViewById(R.id.player_screen) };
		// The second surface is hidden unless a second stream is being played.
		surfaces[1].setVisibility(files.length > 1 ? View.VISIBLE : View.GONE);
		players = new PlayerObject[files.length];
		for (int i = 0; i < files.length; i++) {
			// Local paths are turned into file URIs from the path, while remote ones are parsed as
			// URL strings.
			Uri uri = local ? Uri.fromFile(new File(dir + files[i])) : Uri.parse(dir + files[i]);
			players[i] = new PlayerObject(this, uri, i, surfaces[i]);
			players[i].open();
		}
		showTime();
	}

	/** The course's folder as the download service names it: id padded to 6 digits, clip 1, profile sd. */
	public String courseDir(String root, boolean group) {
		// Ids shorter than 6 characters are left-padded with zeros: "42" becomes "00000042", and
		// substring(2) leaves "000042". Longer ids are kept as they are.
		String id = courseid.length() < 6 ? ("000000" + courseid).substring(courseid.length()) : courseid;
		// The group folder is the padded id without its last three characters, e.g. "000042" gives
		// "000" and "1234567" gives "1234". A slash is added after root only when root lacks one.
		return root + (root.endsWith("/") ? "" : "/") + (group ? id.substring(0, id.length() - 3) + "/" : "") + id + "/1/sd/";
	}

	@Override
	public void onClick(View v) {
		// A click while playing pauses. A click while paused resumes only once all streams are
		// prepared; any other status is ignored.
		if (players[0].getStatus() == PlayerObject.PLAYSTATUS_PLAYING)
			pausePlay();
		else if (players[0].getStatus() == PlayerObject.PLAYSTATUS_PAUSED && prepared == players.length)
			startPlay();
	}

	private void startPlay() {
		for (PlayerObject p : players)
			p.play();
		// The stamp is set only when not already counting, so a repeated startPlay does not
		// discard the stretch in progress.
		if (playingSince < 0)
			playingSince = SystemClock.elapsedRealtime();
		((Button) findViewById(R.id.player_play)).setText("暂停");
	}

	private void pausePlay() {
		for (PlayerObject p : players)
			p.pause();
		stopCounting();
	}

	private void stopCounting() {
		// Adds the running stretch if one is open and closes it, so calling this twice in a row
		// counts nothing twice.
		if (playingSince >= 0)
			playedMs += SystemClock.elapsedRealtime() - playingSince;
		playingSince = -1;
		((Button) findViewById(R.id.player_play)).setText("播放");
	}

	private final Runnable ticker = new Runnable() {
		public void run() {
			showTime();
		}
	};

	private void showTime() {
		// The stream reports 0 until its duration is known; the "duration" extra in minutes fills
		// in until then, e.g. 45 gives 2700 seconds, shown as 45:00.
		int total = players[0].getDuration() / 1000;
		if (total == 0)
			total = duration * 60;
		int pos = players[0].getPosition() / 1000;
		((TextView) findViewById(R.id.player_time)).setText(String.format(Locale.US, "%02d:%02d / %02d:%02d", pos / 60, pos % 60, total / 60, total % 60));
		// Removing the pending tick first keeps exactly one ticker queued, even though showTime is
		// also called from onCreate and onPrepared.
		handler.removeCallbacks(ticker);
		handler.postDelayed(ticker, 1000);
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	/** Keeps the time played (seconds) as a learning log row and reports the rows waiting. */
	private void recordStudy() {
		// Milliseconds are truncated, so a session under one second stores no row and reports
		// nothing.
		int seconds = (int) (playedMs / 1000);
		if (seconds <= 0)
			return;
		UserLearnLogEntity log = new UserLearnLogEntity();
		log.courseid = courseid;
		log.stuid = AppContext.getAppContext().getLoginStuid("");
		log.cname = name;
		log.duration = seconds;
		log.ctype = type;
		log.btime = beginTime;
		log.etime = now();
		// The row is saved already marked as reporting, and then that same status is asked to be
		// reported.
		log.status = UserLearnLogDAO.STATUS_REPORTING;
		new UserLearnLogDAO(this).AddLearningLog(log);
		learnlog.report_learnlog(UserLearnLogDAO.STATUS_REPORTING);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing when the screen leaves the foreground also stops the time count.
		if (players[0].getStatus() == PlayerObject.PLAYSTATUS_PLAYING)
			pausePlay();
	}

	@Override
	protected void onDestroy() {
		// Order matters here: the ticker is stopped and the open stretch is added before the
		// players close, so recordStudy sees the final total.
		handler.removeCallbacks(ticker);
		stopCounting();
		for (PlayerObject p : players)
			p.close();
		recordStudy();
		super.onDestroy();
	}

	@Override
	public android.content.Context getContext() {
		return this;
	}

	@Override
	public void onPrepared(int id) {
		// the streams of a CSF course start together, once all are ready
		if (++prepared == players.length)
			startPlay();
		showTime();
	}

	@Override
	public void onCompletion(int id) {
		// Only the end of stream 0 stops the count; a second stream ending first does not.
		if (id == 0)
			stopCounting();
	}

	@Override
	public void onVideoSizeChanged(int id, int width, int height) {
	}

	@Override
	public void onSeekComplete(int id) {
	}

	@Override
	public void onBufferingUpdate(int id, boolean buffering, int percent) {
	}

	@Override
	public void onError(int id, int what, int extra) {
		// An error on either stream stops the time count and shows a short message; the players
		// are left as they are.
		stopCounting();
		Toast.makeText(this, "无法播放课件资源！", Toast.LENGTH_SHORT).show();
	}
}
