/*
 * Robolectric tests of YcpxCourseDetailActivity for lesson L01 of class B01 against a logged-in
 * StubServer. They cover the tab pager, the chapter list of clips, playback with its progress
 * reports, document viewers, favourite and like, the description tab and related courses. Setup
 * waits for four tabs, five clips and the resume dialog, so every test starts after the course
 * detail and clip list have answered. Reports are read back from the server in arrival order; cmd
 * 0 opens a clip's log, cmd 1 is a heartbeat and cmd 2 closes the log.
 */
package com.solbemex.ycpx;

import static com.solbemex.AppTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alvilix.mlearning.R;
import com.alvilix.player.PlayerEntity;
import com.alvilix.player.PlayerPDFActivity;
import com.alvilix.player.PlayerWebActivity;
import com.solbemex.AppTests;
import com.tencent.liteav.demo.superplayer.SuperPlayerDef;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import stubserver.PlayerApi;
import stubserver.StubServer;
import stubserver.YcpxApi;

@RunWith(RobolectricTestRunner.class)
public class YcpxCourseDetailActivityTest {
	private StubServer server;
	private ActivityController<YcpxCourseDetailActivity> controller;
	private YcpxCourseDetailActivity activity;

	@Before
	public void openCourse() throws Exception {
		server = AppTests.server();
		AppTests.logIn(server);
		YcpxCourseEntity course = new YcpxCourseEntity();
		course.classid = "B01";
		course.lessonid = "L01";
		course.lessonname = "课程";
		controller = Robolectric.buildActivity(YcpxCourseDetailActivity.class, new Intent().putExtra("course_entity", course)).setup();
		activity = controller.get();
		// Waiting for the resume dialog too means the last-played lookup has answered; tests that
		// play clips themselves dismiss it first.
		waitFor(() -> activity.pagerAdapter.getCount() == 4 && activity.chapterFragment.getItemCount() == 5
				&& ShadowDialog.getLatestDialog() != null);
	}

	private static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/**
	 * Reports filed under S1001, the user AppTests.logIn signs in, in the order the server
	 * received them.
	 */
	private List<JSONObject> reports() {
		return PlayerApi.reports(server, "S1001");
	}

	private void play(int position) {
		// The chapter row is clicked with position passed as both position and id. The wait for
		// isOpening to clear ensures the clip's player or viewer has been chosen before any
		// assertion.
		activity.chapterFragment.listView.performItemClick(null, position, position);
		waitFor(() -> !activity.isOpening);
	}

	@Test
	public void showsTheCourseAndOffersToContinueTheLastClip() throws Exception {
		assertEquals("入职第一课", ((TextView) activity.findViewById(R.id.et_url)).getText().toString());
		assertEquals("评价", activity.pagerAdapter.getPageTitle(3));
		assertEquals("45分钟", activity.chapterFragment.totalTimeView.getText().toString());
		assertEquals("企业概况、规章制度与岗位安全。", ((TextView) activity.descriptionFragment.getView()
				.findViewById(R.id.learning_detail_desc)).getText().toString());
		Dialog resume = ShadowDialog.getLatestDialog();
		// Confirming resumes the clip last played, index 1 (C211), instead of the first one, and
		// files one opening report for it.
		assertEquals("您上次正播放课件\"服务规范音频\"，是否继续播放？", message(resume));
		((AlertDialog) resume).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !activity.isOpening && reports().size() == 1);
		assertEquals(1, activity.clip_index);
		assertEquals("C211", reports().get(0).getString("courseid"));
	}

	@Test
	public void playsAClipReportsItAndOffersTheNext() throws Exception {
		ShadowDialog.getLatestDialog().dismiss();
		play(0);
		assertEquals(SuperPlayerDef.PlayerState.PLAYING, activity.playerView.getPlayerState());
		waitFor(() -> reports().size() == 1);
		assertEquals(0, reports().get(0).getInt("cmd"));
		assertEquals("C101", reports().get(0).getString("courseid"));
		assertEquals("L01", reports().get(0).getJSONObject("external").getString("lessonid"));

		// Advancing the main looper by 60 seconds fires the first heartbeat (cmd 1). The progress
		// view then shows 50, which is 60 s of a 120000 ms clip.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		waitFor(() -> reports().size() == 2);
		assertEquals(1, reports().get(1).getInt("cmd"));
		assertEquals(50, activity.progressView.getPercent());

		// Another 65 seconds runs past the 120 s end: a second heartbeat and the end report
		// arrive, making four, and the clip's row reaches 100 percent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
		waitFor(() -> reports().size() == 4);
		// the last heartbeat and the end report are sent apart, so they may arrive in either order
		assertEquals(1, reports().get(3).getInt("cmd"));
		// Whichever of the two came last, the larger position equals the full 120000 ms length.
		assertEquals(120000, Math.max(reports().get(2).getInt("position"), reports().get(3).getInt("position")));
		YcpxCourseClipAdapter clips = activity.chapterFragment.clipAdapter;
		assertEquals(100, clips.getItemPercent(0));
		Dialog next = ShadowDialog.getLatestDialog();
		assertEquals("课件已经播放完，是否播放下一个？", message(next));
		((AlertDialog) next).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the ended clip's log is closed before the next one starts
		waitFor(() -> !activity.isOpening && reports().size() == 6);
		// Going on files cmd 2 for C101 before cmd 0 for C211, and clip_index advances from 0 to
		// 1.
		assertEquals(2, reports().get(4).getInt("cmd"));
		assertEquals("C101", reports().get(4).getString("courseid"));
		assertEquals(0, reports().get(5).getInt("cmd"));
		assertEquals("C211", reports().get(5).getString("courseid"));
		assertEquals(1, activity.clip_index);

		// Finishing the activity closes the playing clip's log with one more cmd 2 report, for
		// C211.
		activity.finish();
		waitFor(() -> reports().size() == 7);
		assertEquals(2, reports().get(6).getInt("cmd"));
		assertEquals("C211", reports().get(6).getString("courseid"));
	}

	@Test
	public void handsDocumentsToTheirViewers() {
		ShadowDialog.getLatestDialog().dismiss();
		play(2);
		// Clip 2 is handed to PlayerPDFActivity as a PlayerEntity whose external map carries the
		// lesson id. clip_index becomes -1 because nothing plays inside the activity itself.
		Intent pdf = shadowOf(activity).getNextStartedActivity();
		assertEquals(PlayerPDFActivity.class.getName(), pdf.getComponent().getClassName());
		PlayerEntity entity = (PlayerEntity) pdf.getSerializableExtra("param");
		assertEquals("C301", entity.courseid);
		assertEquals("L01", entity.external.get("lessonid"));
		assertEquals(-1, activity.clip_index);

		play(4);
		// The first click on clip 4 starts nothing. After pause, stop, start and resume, the same
		// click opens PlayerWebActivity with local false.
		assertNull(shadowOf(activity).getNextStartedActivity());
		controller.pause().stop().start().resume();
		play(4);
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(PlayerWebActivity.class.getName(), web.getComponent().getClassName());
		assertFalse(web.getBooleanExtra("local", true));
	}

	@Test
	public void marksFavouriteAndLikeAndShowsTheCounts() {
		YcpxCourseChapterFregment chapters = activity.chapterFragment;
		// the seed: no favourite of L01, one like (S1002)
		waitFor(() -> "1".equals(chapters.loveCountView.getText().toString()));
		assertEquals("0", chapters.favoriteCountView.getText().toString());
		chapters.favoriteIcon.performClick();
		// Each click toggles the server's favourite for S1001 and L01. Waiting for actionRequest
		// to go idle ensures the icon, courseEntity.sfsc and the count reflect the answer.
		waitFor(() -> YcpxApi.favourite(server, "S1001", "L01") && !chapters.actionRequest.isRequesting());
		assertEquals(R.drawable.player_like_ok_icon, shadowOf(chapters.favoriteIcon.getDrawable()).getCreatedFromResId());
		assertEquals(1, activity.courseEntity.sfsc);
		assertEquals("1", chapters.favoriteCountView.getText().toString());
		chapters.favoriteIcon.performClick();
		waitFor(() -> !YcpxApi.favourite(server, "S1001", "L01") && !chapters.actionRequest.isRequesting());
		assertEquals(R.drawable.player_like_none_icon, shadowOf(chapters.favoriteIcon.getDrawable()).getCreatedFromResId());
		assertEquals("0", chapters.favoriteCountView.getText().toString());

		ImageView love = chapters.loveIcon;
		love.performClick();
		waitFor(() -> YcpxApi.liked(server, "S1001", "L01") && !chapters.actionRequest.isRequesting());
		assertEquals(R.drawable.player_like_ok, shadowOf(love.getDrawable()).getCreatedFromResId());
		assertEquals("2", chapters.loveCountView.getText().toString());
		// A second like is refused on the client with a toast and sends no request, so a like
		// cannot be undone here.
		love.performClick();
		assertEquals("您已经点赞这个课程！", ShadowToast.getTextOfLatestToast());
		assertFalse(chapters.actionRequest.isRequesting());
	}

	@Test
	public void keepsADescriptionThatCameWithoutItsView() {
		YcpxCourseEntity course = new YcpxCourseEntity();
		course.classid = "B01";
		course.lessonid = "L01";
		// created but not laid out: the ViewPager makes no tab before cou_detail answers
		ActivityController<YcpxCourseDetailActivity> early = Robolectric.buildActivity(YcpxCourseDetailActivity.class,
				new Intent().putExtra("course_entity", course)).create();
		// With only create() called, cou_detail's answer fills couprofile before any tab view
		// exists. The description must still show once the activity becomes visible.
		waitFor(() -> early.get().courseEntity.couprofile != null);
		early.start().resume().visible();
		waitFor(() -> early.get().descriptionFragment.getView() != null);
		assertEquals("企业概况、规章制度与岗位安全。", ((TextView) early.get().descriptionFragment.getView()
				.findViewById(R.id.learning_detail_desc)).getText().toString());

		// and one that comes while its view is destroyed
		YcpxCourseDescriptionFregment description = early.get().descriptionFragment;
		// Detaching destroys the fragment's view but keeps the instance. setDescription therefore
		// runs with no view, and the text must be applied when attach recreates the view.
		early.get().getSupportFragmentManager().beginTransaction().detach(description).commitNow();
		description.setDescription("新的介绍");
		early.get().getSupportFragmentManager().beginTransaction().attach(description).commitNow();
		assertEquals("新的介绍", ((TextView) description.getView().findViewById(R.id.learning_detail_desc)).getText().toString());
	}

	@Test
	public void listsRelatedCoursesAndOpensOneInPlace() {
		// Tab 2 of the pager holds the related courses.
		YcpxCourseRelationFregment related = (YcpxCourseRelationFregment) activity.pagerAdapter.getItem(2);
		waitFor(() -> related.adapter.getCount() == 2);
		related.listView.performItemClick(null, 1, 1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(YcpxCourseDetailActivity.class.getName(), intent.getComponent().getClassName());
		YcpxCourseEntity course = (YcpxCourseEntity) intent.getSerializableExtra("course_entity");
		assertEquals("L03", course.lessonid);
		assertEquals("窗口服务礼仪", course.lessonname);
		// Opening a related course starts a new detail activity carrying that course's entity
		// (L03) and finishes this one.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void playsTheStartedClipAloneAndRefusesAnUntranscodedOne() {
		ShadowDialog.getLatestDialog().dismiss();
		activity.finish();
		YcpxCourseEntity course = new YcpxCourseEntity();
		course.classid = "B01";
		course.lessonid = "L02";
		course.lessonname = "安全生产";
		// A play_entity in the intent narrows the screen to that single clip: one tab and one
		// chapter row.
		PlayerEntity clip = new PlayerEntity(4, "C102", 1, "转码中的视频", 0, null, "", "", "mp4", "SD", "", "B01", "");
		Intent start = new Intent().putExtra("course_entity", course).putExtra("play_entity", clip);
		YcpxCourseDetailActivity single = Robolectric.buildActivity(YcpxCourseDetailActivity.class, start).setup().get();
		assertEquals(1, single.pagerAdapter.getCount());
		assertEquals(1, single.chapterFragment.getItemCount());
		single.playerView.performClick();
		waitFor(() -> !single.isOpening);
		// Playing this clip is refused with the not-yet-transcoded toast, and the player ends in
		// END rather than PLAYING.
		assertEquals("课件尚未转码完成，请稍后再点播！", ShadowToast.getTextOfLatestToast());
		assertEquals(SuperPlayerDef.PlayerState.END, single.playerView.getPlayerState());
	}
}
