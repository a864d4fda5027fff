/*
 * Tests the course player against the stub server and Robolectric's ShadowMediaPlayer. `play`
 * registers each stream as 10-minute media, builds the screen, and fires the surface-created
 * callbacks a device would. The tests check the play/pause button text and the study time reported
 * from the local study log. They also open and close a PlayerObject before it is prepared, check
 * the error toast, and play a downloaded file. Login is set before each test, and the study
 * records are read back by the student id it sets.
 */
package com.alvilix.player;

import static com.solbemex.AppTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alvilix.global.AppContext;
import com.alvilix.mlearning.R;
import com.alvilix.user.UserLearnLogDAO;
import com.solbemex.AppTests;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubserver.PlayerApi;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
	private StubServer server;

	@Before
	public void start() {
		server = AppTests.server();
		AppContext.getAppContext().setLoginInfo(7, "S1001", "110101199003071233", "张伟", "dev", "key");
	}

	/** The stream is known to the player stand-in as a 10-minute media; the surfaces come up as on a device. */
	private ActivityController<PlayerActivity> play(Intent intent, Uri... streams) {
		// Each source is registered before the activity creates its players. MediaInfo takes the
		// 600000 ms duration and a preparation delay of 0.
		for (Uri uri : streams)
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri), new ShadowMediaPlayer.MediaInfo(600000, 0));
		ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
		// The fake holders never create surfaces by themselves, so every callback on both views is
		// told surfaceCreated by hand. Idling then runs the posted work.
		for (int id : new int[] { R.id.player_video, R.id.player_screen }) {
			SurfaceView surface = controller.get().findViewById(id);
			for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
				callback.surfaceCreated(surface.getHolder());
		}
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	@Test
	public void playsTheCourseStreamsAndRecordsTheStudyTime() throws Exception {
		// Type 2, not local, plays both the video and screen streams, whose paths are built from
		// id 1043.
		Intent intent = new Intent().putExtra("id", "1043").putExtra("type", 2).putExtra("local", false).putExtra("name", "班组管理").putExtra("duration", 10);
		ActivityController<PlayerActivity> controller = play(intent, Uri.parse("http://media.example/public/001/001043/1/sd/video.mp4"),
				Uri.parse("http://media.example/public/001/001043/1/sd/screen.mp4"));
		PlayerActivity activity = controller.get();
		assertEquals("班组管理", ((TextView) activity.findViewById(R.id.player_title)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.player_screen).getVisibility());
		Button button = activity.findViewById(R.id.player_play);
		// Playing right after setup, the button offers pause.
		assertEquals("暂停", button.getText().toString());
		// 30 seconds of play are counted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		button.performClick();
		assertEquals("播放", button.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); // paused: not counted
		// Tearing the screen down files the study record.
		controller.pause().stop().destroy();

		UserLearnLogDAO dao = new UserLearnLogDAO(activity);
		// Waits until no log entry is left in the reporting status, which means the report has
		// finished.
		waitFor(() -> dao.query_learnlog(UserLearnLogDAO.STATUS_REPORTING).isEmpty());
		assertEquals("1043", PlayerApi.studyRecords(server, "S1001").get(0).getString("cid"));
		// 30 seconds is reported, because the paused 30 are not counted.
		assertEquals(30, PlayerApi.studyRecords(server, "S1001").get(0).getInt("duration"));

		// a second play reports its own record only; both stay in the study log, reported
		controller = play(intent, Uri.parse("http://media.example/public/001/001043/1/sd/video.mp4"),
				Uri.parse("http://media.example/public/001/001043/1/sd/screen.mp4"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		controller.pause().stop().destroy();
		waitFor(() -> dao.query_learnlog(UserLearnLogDAO.STATUS_REPORTING).isEmpty());
		assertEquals(2, PlayerApi.studyRecords(server, "S1001").size());
		assertEquals(15, PlayerApi.studyRecords(server, "S1001").get(1).getInt("duration"));
		// query_learnlog(0) returns both entries here; the second play's entry is complete.
		assertEquals(UserLearnLogDAO.STATUS_COMPLETE, dao.query_learnlog(0).get(1).status);
	}

	@Test
	public void aPlayerOpensAgainAndClosesBeforeItIsPrepared() {
		Uri uri = Uri.parse("http://media.example/public/001/001043/1/sd/video.mp4");
		// Type 1 uses a single stream.
		PlayerActivity activity = play(new Intent().putExtra("id", "1043").putExtra("type", 1), uri).get();
		// as on a device: a call in a state the media player does not allow throws
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
		SurfaceView surface = new SurfaceView(activity);
		// The surface has no created callback yet, so both opens wait. A second open must make no
		// call the media player refuses.
		PlayerObject player = new PlayerObject(activity, uri, 0, surface);
		player.open();
		player.open();
		// Once the surface exists, the waiting open prepares, and the player settles paused.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(surface.getHolder());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PlayerObject.PLAYSTATUS_PAUSED, player.getStatus());
		player.play();
		// the surface exists already, so this open prepares at once
		player.open();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PlayerObject.PLAYSTATUS_PAUSED, player.getStatus());
		// An open closed straight away, before preparing ends, leaves the player uninitialised.
		player.open();
		player.close();
		assertEquals(PlayerObject.PLAYSTATUS_UNINIT, player.getStatus());
	}

	@Test
	public void aPlaybackErrorIsTold() {
		List<ShadowMediaPlayer> made = new ArrayList<>();
		// Collects each player's shadow as it is made; the first one belongs to the screen's video
		// player.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> made.add(shadow));
		Uri uri = Uri.parse("http://media.example/public/001/001043/1/sd/video.mp4");
		PlayerActivity activity = play(new Intent().putExtra("id", "1043").putExtra("type", 1), uri).get();
		made.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEquals("无法播放课件资源！", ShadowToast.getTextOfLatestToast());
		// After the error the button offers play again.
		assertEquals("播放", ((Button) activity.findViewById(R.id.player_play)).getText().toString());
	}

	@Test
	public void playsTheDownloadedCopyWhenLocal() {
		Intent intent = new Intent().putExtra("id", "42").putExtra("type", 1).putExtra("local", true);
		// A local play reads the downloaded file under the download folder, with the id padded to
		// six digits.
		PlayerActivity activity = play(intent, Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/ZYWY/DOWNLOAD/000042/1/sd/video.mp4"))).get();
		assertEquals(View.GONE, activity.findViewById(R.id.player_screen).getVisibility());
		assertEquals("暂停", ((Button) activity.findViewById(R.id.player_play)).getText().toString());
		// The total time shows the registered 10-minute duration.
		assertTrue(((TextView) activity.findViewById(R.id.player_time)).getText().toString().endsWith("/ 10:00"));
	}
}
