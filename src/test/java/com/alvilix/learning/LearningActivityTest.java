/*
 * Tests the course list screen against the stub server. After login it loads activities, tags and
 * a first page of ten courses, and the footer row loads more. A two-level tag popup and an
 * activity popup each filter the list. A course row opens the detail screen with its extras, and
 * the download button opens the transfer screen. Other tests cover pulls without a login, a tag
 * picked after a restart, and the adapter's saved list keyed by user and tag. Each test sets the
 * `activity` field before calling helpers, which all read it.
 */
package com.alvilix.learning;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alvilix.global.AppContext;
import com.alvilix.mlearning.R;
import com.alvilix.transfer.TransferActivity;
import com.alvilix.ui.XListView;
import com.solbemex.AppTests;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LearningActivityTest {
	private LearningActivity activity;

	/**
	 * Returns null while no adapter is set on the XListView (as without a login). Otherwise it
	 * unwraps the header/footer wrapper to reach the course adapter.
	 */
	private ListAdapter courses() {
		XListView list = activity.findViewById(R.id.xListView);
		return list.getAdapter() == null ? null : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private void waitForCourses(int count) {
		// The null check lets waiting begin before the screen has set any adapter.
		AppTests.waitFor(() -> courses() != null && courses().getCount() == count);
	}

	private String courseName(int position) {
		View row = courses().getView(position, null, activity.findViewById(R.id.xListView));
		return ((TextView) row.findViewById(R.id.learning_item_title)).getText().toString();
	}

	/** Clicks a popup list row as a tap does: its own row view, whose id the screen reads. */
	private void pick(int listId, int position) {
		ListView list = activity.findViewById(listId);
		// The row's position doubles as its id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void listsActivitiesTagsAndCoursesPagesFurtherAndOpensACourse() {
		AppTests.server();
		AppContext.getAppContext().setLoginInfo(1001, "S1001", "110101199003071233", "张伟", "dev", "k");
		activity = Robolectric.buildActivity(LearningActivity.class).setup().get();
		// The first page holds ten courses, and the activity button shows the first activity's
		// name.
		waitForCourses(10);
		assertEquals("新员工培训", ((Button) activity.findViewById(R.id.learn_btngroup)).getText().toString());

		XListView list = activity.findViewById(R.id.xListView);
		// the load-more footer ("查看更多") is the list's last row
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		// The footer click appends the next page: two more courses, 12 in all.
		waitForCourses(12);
		assertEquals("职业礼仪", courseName(11));

		activity.findViewById(R.id.learn_btntype).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_layout).getVisibility());
		ListView tags1 = activity.findViewById(R.id.listview1);
		ListView tags2 = activity.findViewById(R.id.listview2);
		// The first level holds three tags. The second level starts with the first tag's children,
		// led by its all-entry.
		assertEquals(3, tags1.getAdapter().getCount());
		assertEquals("全部分类", ((LearningTagEntity) tags2.getAdapter().getItem(0)).name);
		// Picking tag 1 swaps the second level to that tag's three children. Picking child 2 then
		// reloads the list with three courses and hides the menu.
		pick(R.id.listview1, 1);
		assertEquals(3, tags2.getAdapter().getCount());
		assertEquals("用电安全", ((LearningTagEntity) tags2.getAdapter().getItem(2)).name);
		pick(R.id.listview2, 2);
		waitForCourses(3);
		assertEquals("安全用电常识", courseName(0));
		assertEquals(View.GONE, activity.findViewById(R.id.menu_layout).getVisibility());

		activity.findViewById(R.id.learn_btngroup).performClick();
		// Activity row 1 switches the activity: the list reloads with two courses and the button
		// takes the new activity's name.
		pick(R.id.listview_activity, 1);
		waitForCourses(2);
		assertEquals("岗位技能", ((Button) activity.findViewById(R.id.learn_btngroup)).getText().toString());

		// The row click passes the course id and name, the current activity's name as label, and
		// an image url built from the course id.
		courses().getView(0, null, list).performClick();
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(LearningDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("C201", detail.getStringExtra("courseid"));
		assertEquals("柜台服务礼仪", detail.getStringExtra("name"));
		assertEquals("岗位技能", detail.getStringExtra("label"));
		assertEquals("http://portal.example/picture.axd?imageid=C201&type=0&m=1&d=l", detail.getStringExtra("imgurl"));

		activity.findViewById(R.id.learn_btndown).performClick();
		Intent down = shadowOf(activity).getNextStartedActivity();
		assertEquals(TransferActivity.class.getName(), down.getComponent().getClassName());
		// The list screen's download button sends command 0, where the detail screen's sends 1.
		assertEquals(0, down.getIntExtra("command", -1));
	}

	@Test
	public void pullingWithoutACourseListDoesNothing() {
		// Without a login, the screen shows the not-logged-in toast and sets no list adapter.
		// Refresh and load-more must then return without touching the missing adapter.
		activity = Robolectric.buildActivity(LearningActivity.class).setup().get();
		assertEquals("您还没有登录!", ShadowToast.getTextOfLatestToast());
		activity.onRefresh();
		activity.onLoadMore();
		assertEquals(null, courses());
	}

	@Test
	public void aTagTappedBeforeTheListReloadsDoesNothing() {
		AppTests.server();
		AppContext.getAppContext().setLoginInfo(1001, "S1001", "110101199003071233", "张伟", "dev", "k");
		ActivityController<LearningActivity> controller = Robolectric.buildActivity(LearningActivity.class).setup();
		activity = controller.get();
		waitForCourses(10);
		activity.findViewById(R.id.learn_btntype).performClick();
		// Stopping and starting reloads the screen while the popup stays open. The tag picked now
		// must leave the list with its ten courses.
		controller.stop().start();
		pick(R.id.listview2, 0);
		waitForCourses(10);
	}

	/**
	 * init takes the url format, the save dir, user id and tag id, with a null keyword. The
	 * adapter starts loading for that user and tag.
	 */
	private LearningCourseAdapter courses(String dir, int uid, int tid) {
		LearningCourseAdapter adapter = new LearningCourseAdapter(RuntimeEnvironment.getApplication());
		adapter.init("http://learning.example/mobile/searchdata.ashx?cmd=5&sid=%d&tid=%d&keyvalue=%s&bindex=%d&eindex=%d", dir, uid, tid, null);
		return adapter;
	}

	@Test
	public void theSavedCourseListComesBackForItsOwnUserAndTagOnly() {
		AppTests.server();
		File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "/learning");
		dir.mkdirs();
		LearningCourseAdapter fetched = courses(dir.getPath(), 1001, 100);
		AppTests.waitFor(() -> fetched.getCount() == 10);
		LearningCourseAdapter cached = courses(dir.getPath(), 1001, 100);
		// The second adapter is read with no wait, so it fills from the saved list at
		// construction, matching the fetched one down to index 9.
		assertEquals(10, cached.getCount());
		assertEquals(((LearningCourseEntity) fetched.getItem(9)).cid, ((LearningCourseEntity) cached.getItem(9)).cid);
		// Another tag or another user finds nothing saved for it and starts empty.
		assertEquals(0, courses(dir.getPath(), 1001, 200).getCount());
		assertEquals(0, courses(dir.getPath(), 1002, 100).getCount());
	}
}
