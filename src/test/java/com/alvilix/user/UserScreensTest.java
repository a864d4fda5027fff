/*
 * Checks the learning log, favourites and download log screens, each built directly with
 * Robolectric. The learning log shows rows stored beforehand through UserLearnLogDAO; the
 * favourites screen loads from the stub server for the logged-in user; the download log binds to a
 * TransferService whose binder is registered on the application shadow, as in the transfer tests.
 * A play click is checked by the intent the screen starts: course id, name, type and whether the
 * file is local.
 */
package com.alvilix.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvilix.global.AppContext;
import com.alvilix.mlearning.R;
import com.alvilix.player.PlayerActivity;
import com.alvilix.transfer.TransferService;
import com.solbemex.AppTests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class UserScreensTest {
	/**
	 * Reads a row child's text; fails with ClassCastException if the id is not a TextView.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void learningLogListsTheNewestTwentyStoredRowsWithTheirStudyTime() {
		UserLearnLogDAO dao = new UserLearnLogDAO(RuntimeEnvironment.getApplication());
		// 21 rows: duration i, type i % 2, end time 09:i:(i+5); i = 21 gives 09:21:26 and type 1.
		for (int i = 1; i <= 21; i++) {
			UserLearnLogEntity log = new UserLearnLogEntity();
			log.courseid = "C1" + i;
			log.cname = "课程" + i;
			log.ctype = i % 2;
			log.duration = i;
			log.btime = "2024-03-01 09:00:00";
			log.etime = String.format("2024-03-01 09:%02d:%02d", i, i + 5);
			dao.AddLearningLog(log);
		}
		UserLearnLogActivity activity = Robolectric.buildActivity(UserLearnLogActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.list_learnlog);
		// Only 20 of the 21 rows are listed, newest first, so row 0 is course 21, row 19 is course
		// 2, and course 1 is left out.
		assertEquals(20, list.getAdapter().getCount());
		View newest = list.getAdapter().getView(0, null, list);
		assertEquals("课程21", text(newest, R.id.user_learn_log_cname));
		// Type 1 shows as mp4; row 1 is course 20, type 0, which shows as CSF.
		assertEquals("mp4", text(newest, R.id.user_learn_log_ctype));
		assertEquals("21", text(newest, R.id.user_learn_log_duration));
		assertEquals("2024-03-01 09:00:00", text(newest, R.id.user_learn_log_btime));
		// Position is end minus start time: 09:21:26 minus 09:00:00 gives 21 minutes 26 seconds.
		assertEquals("21分26秒", text(newest, R.id.user_learn_log_position));
		assertEquals("CSF", text(list.getAdapter().getView(1, null, list), R.id.user_learn_log_ctype));
		assertEquals("课程2", text(list.getAdapter().getView(19, null, list), R.id.user_learn_log_cname));

		activity.findViewById(R.id.user_learn_log_back_imgbtn).performClick();
		// The back button finishes the screen.
		assertEquals(true, activity.isFinishing());

		UserLearnLogEntity unread = new UserLearnLogEntity(); // times that are not dates still get a row
		unread.btime = unread.etime = "";
		// Empty btime and etime must not make the adapter throw when building the row.
		dao.AddLearningLog(unread);
		// A new screen is built because the first one has finished; the unreadable row is now the
		// newest, at position 0.
		list = Robolectric.buildActivity(UserLearnLogActivity.class).setup().get().findViewById(R.id.list_learnlog);
		assertNotNull(list.getAdapter().getView(0, null, list));
	}

	@Test
	public void favouritesListTheServersCoursesAndPlayOne() {
		AppTests.server();
		AppContext.getAppContext().setLoginInfo(1001, "S1001", "110101199003071233", "张伟", "dev", "k");
		UserLovelyActivity activity = Robolectric.buildActivity(UserLovelyActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.lovely_listview);
		AppTests.waitFor(() -> list.getAdapter() != null);
		// For user 1001 the stub serves three favourites, and row 1 is course C102.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("安全用电常识", text(list.getAdapter().getView(1, null, list), R.id.course_title));
		// The no-favourites notice stays hidden while the list has rows.
		assertEquals(View.GONE, activity.findViewById(R.id.user_nolovely).getVisibility());

		list.getAdapter().getView(1, null, list).findViewById(R.id.course_play).performClick();
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("C102", play.getStringExtra("id"));
		assertEquals("安全用电常识", play.getStringExtra("name"));
		assertEquals(2, play.getIntExtra("type", 0));
		// Favourites play from the server: type 2 and local false, with default true so a missing
		// extra would fail.
		assertFalse(play.getBooleanExtra("local", true));
	}

	@Test
	public void favouritesOfAUserWithoutAnyOrUnknownShowTheNotice() {
		AppTests.server();
		AppContext.getAppContext().setLoginInfo(1002, "S1002", "", "李娜", "dev", "k");
		UserLovelyActivity none = Robolectric.buildActivity(UserLovelyActivity.class).setup().get();
		// User 1002 has no favourites, so the notice appears once the reply arrives.
		AppTests.waitFor(() -> none.findViewById(R.id.user_nolovely).getVisibility() == View.VISIBLE);

		AppContext.getAppContext().setLoginInfo(1009, "S1009", "", "", "dev", "k");
		UserLovelyActivity unknown = Robolectric.buildActivity(UserLovelyActivity.class).setup().get();
		AppTests.waitFor(() -> unknown.findViewById(R.id.user_nolovely).getVisibility() == View.VISIBLE);
		// For the unknown user 1009 the notice shows and the list never gets an adapter.
		assertEquals(null, ((ListView) unknown.findViewById(R.id.lovely_listview)).getAdapter());
	}

	@Test
	public void downloadLogListsTheFinishedDownloadsAndPlaysThemLocally() {
		AppTests.server();
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<TransferService> service = Robolectric.buildService(TransferService.class).create();
		Intent bind = new Intent("com.alvilix.transfer.TRANSFERSERVICE").setPackage(app.getPackageName());
		TransferService.TransferBinder binder = (TransferService.TransferBinder) service.get().onBind(bind);
		// Same binding as in the transfer tests: the screen's bind reaches this service's binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, TransferService.class), binder);
		UserDownLogActicity empty = Robolectric.buildActivity(UserDownLogActicity.class).setup().get();
		// Built before any task exists, so the no-downloads notice shows.
		assertEquals(View.VISIBLE, empty.findViewById(R.id.user_nodcount).getVisibility());

		binder.appendTask("C105", "火灾逃生演练", 1);
		AppTests.waitFor(() -> binder.queryTask(TransferService.QUERYTYPE_COMPLETED).size() == 1);
		// A second screen is built after the download completes instead of reusing the empty one.
		UserDownLogActicity activity = Robolectric.buildActivity(UserDownLogActicity.class).setup().get();
		ListView list = activity.findViewById(R.id.downlog_listview);
		assertEquals(View.GONE, activity.findViewById(R.id.user_nodcount).getVisibility());
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("火灾逃生演练", text(row, R.id.course_title));
		row.findViewById(R.id.course_play).performClick();
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("C105", play.getStringExtra("id"));
		assertEquals("火灾逃生演练", play.getStringExtra("name"));
		assertEquals(1, play.getIntExtra("type", 0));
		// Downloaded courses play locally, with type 1 as appended.
		assertEquals(true, play.getBooleanExtra("local", false));
		service.destroy();
	}
}
