/*
 * Checks how PlayerHelper picks a screen for a resource, under Robolectric. The static Open maps a
 * PlayerEntity's type to an Intent started from a plain Activity. The instance Open first asks the
 * stub server for the resource, then starts the player with a learning-log payload. Each test
 * reads the started Intent back from the activity's shadow, so an assertion sees only the oldest
 * start not yet taken. Toasts are read through ShadowToast.
 */
package com.alvilix.player;

import static com.solbemex.AppTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.solbemex.AppTests;
import com.solbemex.ycpx.YcpxCourseEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerHelperTest {
	/**
	 * Host activity that every Open call starts from; it is rebuilt before each test, so Intents
	 * started in one test are not seen by the next.
	 */
	private Activity activity;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Builds an entity with the given type and class id and requires the static Open to return
	 * true. It then takes the started Intent from the queue, which is null when nothing was
	 * started.
	 */
	private Intent open(int type, String classid, String lessonid) {
		PlayerEntity entity = new PlayerEntity(4, "C1", type, "课件", 0, null, "", "https://res.example/course/1/", "mp4", "SD", "SD", classid, "");
		assertTrue(PlayerHelper.Open(activity, classid, lessonid, entity));
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void routesEachTypeToItsScreen() {
		// Type 1 goes to the course-detail screen, which receives a course entity built from the
		// lesson id and the entity name, plus the entity itself under play_entity.
		Intent video = open(1, "CL01", "L01");
		assertEquals("com.solbemex.ycpx.YcpxCourseDetailActivity", video.getComponent().getClassName());
		YcpxCourseEntity course = (YcpxCourseEntity) video.getSerializableExtra("course_entity");
		assertEquals("L01", course.lessonid);
		assertEquals("课件", course.lessonname);
		assertEquals("C1", ((PlayerEntity) video.getSerializableExtra("play_entity")).courseid);
		// Type 3 goes to the PDF player, and types 4 and 5 go to the web player. For type 5, local
		// is read with a default of true, so it passes only if the extra is present and false.
		assertEquals(PlayerPDFActivity.class.getName(), open(3, "", "").getComponent().getClassName());
		assertEquals(PlayerWebActivity.class.getName(), open(4, "", "").getComponent().getClassName());
		Intent web = open(5, "", "");
		assertEquals(PlayerWebActivity.class.getName(), web.getComponent().getClassName());
		assertFalse(web.getBooleanExtra("local", true));

		// Type 2 with a null class id still returns true but starts nothing and shows only the
		// parameter-error toast. An unknown type such as 9 returns false.
		assertNull(open(2, null, "L01"));
		assertEquals("显示课程详细信息参数错误！", ShadowToast.getTextOfLatestToast());
		assertFalse(PlayerHelper.Open(activity, "", "", new PlayerEntity(4, "C1", 9, "", 0, null, "", "", "", "", "", "", "")));
	}

	@Test
	public void queriesTheResourceAndOpensItsPlayerWithTheLearningLog() throws Exception {
		// Logging in against the stub server gives the learning log built inside Open the student
		// id S1001.
		AppTests.logIn(AppTests.server());
		PlayerHelper helper = new PlayerHelper();
		// The first call starts a request and returns true. The second, made while that request is
		// still running, returns false with the network-busy toast, so overlapping opens are
		// refused.
		assertTrue(helper.Open(activity, "CL01", "L01", "C301", "CAT9", "F01", "安全，手册", "王", "PDF", "安全", "", ""));
		assertFalse(helper.Open(activity, "CL01", "L01", "C301", "CAT9", "F01", "安全手册", "王", "PDF", "安全", "", ""));
		assertEquals("网络繁忙，请稍后再试！", ShadowToast.getTextOfLatestToast());
		// The player starts only when the reply arrives, so the Intent is read after the request
		// finishes.
		waitFor(() -> !helper.request.isRequesting());
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(PlayerPDFActivity.class.getName(), intent.getComponent().getClassName());
		PlayerEntity entity = (PlayerEntity) intent.getSerializableExtra("param");
		// The name comes from the server's record rather than the title passed in, which had a
		// comma. The path uses the course number padded to six digits, so 301 becomes 000301.
		assertEquals("安全手册", entity.name);
		assertEquals("https://res.example/course/000301/", entity.path);
		assertNotNull(entity.external);
		assertEquals("S1001", entity.external.get("stuid"));

		// C102 answers as not yet transcoded: a toast is shown and no player starts.
		helper.Open(activity, "", "", "C102", "", "F01", "视频", "", "", "", "", "");
		waitFor(() -> !helper.request.isRequesting());
		assertEquals("课件尚未转码完成，请稍后再点播！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
