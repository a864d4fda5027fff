/*
 * Tests the training class screens against the stub server after logging in: the class list
 * fragment, the class detail with its template functions, and the course list for a class. host
 * places a fragment in a bare FragmentActivity. tap clicks a row by adapter position, skipping
 * list headers. classB01 builds the class entity that the detail and course screens receive as
 * their class extra. Each screen is checked for what it shows and for the intent its rows start.
 */
package com.solbemex.ycpx;

import static com.solbemex.AppTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alvilix.mlearning.R;
import com.solbemex.AppTests;
import com.solbemex.common.BaseWebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YcpxClassTest {
	@Before
	public void logIn() throws Exception {
		AppTests.logIn(AppTests.server());
	}

	/** Hosts a fragment as nothing in the app does: in a plain FragmentActivity. */
	static FragmentActivity host(Fragment fragment) {
		// Adding into android.R.id.content with commitNow creates the fragment's views before host
		// returns, so tests can use them at once.
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		return activity;
	}

	/** Taps the row of this adapter position (the list's header rows come first). */
	static void tap(ListView list, int position) {
		// performItemClick takes a list position, so header rows are added first, and the item id
		// is read from the adapter at that same row.
		int row = position + list.getHeaderViewsCount();
		list.performItemClick(null, row, list.getAdapter().getItemId(row));
	}

	/**
	 * Only the fields the detail screen shows are set. The class id is the one the expected course
	 * list and page addresses are keyed by.
	 */
	static YcpxClassEntity classB01() {
		YcpxClassEntity entity = new YcpxClassEntity("B01", "2024年新员工入职培训班");
		entity.zymc = "综合管理";
		entity.startdate = "2024-03-01";
		entity.enddate = "2024-03-31";
		return entity;
	}

	@Test
	public void classListShowsTheLearnersClassesAndOpensOne() {
		YcpxClassFregment fragment = YcpxClassFregment.newInstance();
		Activity activity = host(fragment);
		// The list loads asynchronously, and the stub returns two classes for the logged-in
		// learner.
		waitFor(() -> fragment.adapter.getCount() == 2);
		YcpxClassEntity second = (YcpxClassEntity) fragment.adapter.getItem(1);
		assertEquals("营业窗口服务提升班", second.classname);
		assertEquals("2024-04-08", second.startdate);

		// Adapter position 1 is the second class, whose id B02 must travel in the class extra.
		tap(fragment.refreshListView.getRefreshableView(), 1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(YcpxClassDetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("班级信息", intent.getStringExtra("title"));
		assertEquals("B02", ((YcpxClassEntity) intent.getSerializableExtra("class")).classid);
	}

	@Test
	public void classDetailListsTheTemplateFunctionsAndOpensThem() {
		Intent start = new Intent().putExtra("title", "班级信息").putExtra("class", classB01());
		YcpxClassDetailActivity activity = Robolectric.buildActivity(YcpxClassDetailActivity.class, start).setup().get();
		assertEquals("2024年新员工入职培训班", ((TextView) activity.findViewById(R.id.training_item_name)).getText().toString());
		// The detail screen joins the start and end dates with " - ".
		assertEquals("2024-03-01 - 2024-03-31", ((TextView) activity.findViewById(R.id.training_item_date)).getText().toString());
		// Three functions come from the template: row 0 opens the class course list, and row 1
		// opens a notice page with the class id appended.
		assertEquals(3, activity.funcAdapter.getCount());
		ListView list = activity.refreshListView.getRefreshableView();

		tap(list, 0);
		Intent courses = shadowOf(activity).getNextStartedActivity();
		assertEquals(YcpxCourseActivity.class.getName(), courses.getComponent().getClassName());
		assertEquals("班级课程", courses.getStringExtra("title"));
		assertEquals("B01", ((YcpxClassEntity) courses.getSerializableExtra("class")).classid);

		tap(list, 1);
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(BaseWebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("班级通知", page.getStringExtra("title"));
		assertEquals("https://web.example/web/app/class/notice.html?classid=B01", page.getStringExtra("url"));
	}

	@Test
	public void courseListShowsTheClassCoursesAndOpensTheTemplatePage() {
		Intent start = new Intent().putExtra("title", "班级课程").putExtra("class", classB01());
		YcpxCourseActivity activity = Robolectric.buildActivity(YcpxCourseActivity.class, start).setup().get();
		// The course list lives in a fragment inside id_fragment_container, and its adapter fills
		// asynchronously.
		YcpxCourseFragment fragment = (YcpxCourseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.id_fragment_container);
		waitFor(() -> fragment.adapter.getCount() == 2);
		assertEquals("安全生产", ((YcpxCourseEntity) fragment.adapter.getItem(1)).lessonname);

		tap(fragment.refreshList.getRefreshableView(), 1);
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(BaseWebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("课程详情", page.getStringExtra("title"));
		// The course page address carries both the class id and the id of the tapped course.
		assertEquals("https://web.example/web/app/class/course.html?classid=B01&courseid=L02", page.getStringExtra("url"));
	}
}
