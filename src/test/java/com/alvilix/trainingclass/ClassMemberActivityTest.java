/*
 * Tests ClassMemberActivity, the member list of the training class named by the aid extra, shown
 * in an XListView. With login set, the first page holds twenty members, and the footer click loads
 * the rest after the last one shown. Without login, a pull-to-refresh only shows a log-in toast
 * and the screen stays open.
 */
package com.alvilix.trainingclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.alvilix.global.AppContext;
import com.alvilix.mlearning.R;
import com.alvilix.ui.XListView;
import com.solbemex.AppTests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ClassMemberActivityTest {
	@Test
	public void firstPageOfTwentyThenLoadMoreAfterTheLastShown() {
		AppTests.server();
		// Login info is set before the activity starts, since its first load needs it.
		AppContext.getAppContext().setLoginInfo(1001, "S1001", "110101199003071233", "张伟", "dev", "k");
		Intent start = new Intent(RuntimeEnvironment.getApplication(), ClassMemberActivity.class).putExtra("aid", 11);
		ClassMemberActivity activity = Robolectric.buildActivity(ClassMemberActivity.class, start).setup().get();
		XListView list = activity.findViewById(R.id.trainingclass_member_listview);
		// rows() reads the wrapped adapter, so header and footer are not counted; twenty rows is a
		// full first page.
		AppTests.waitFor(() -> list.getAdapter() != null && rows(list).getCount() == 20);
		View first = rows(list).getView(0, null, list);
		assertEquals("王明", ((TextView) first.findViewById(R.id.trainingclass_member_name)).getText().toString());
		assertEquals("营业部", ((TextView) first.findViewById(R.id.trainingclass_member_company)).getText().toString());
		assertEquals("13800000001", ((TextView) first.findViewById(R.id.trainingclass_member_phone)).getText().toString());

		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick(); // load more
		// The second page adds five members, giving 25 rows with the last at index 24.
		AppTests.waitFor(() -> rows(list).getCount() == 25);
		assertEquals("唐敏", ((TextView) rows(list).getView(24, null, list).findViewById(R.id.trainingclass_member_name)).getText().toString());
	}

	/**
	 * Unwraps the XListView's header/footer adapter; an adapter must already be set.
	 */
	private static ListAdapter rows(XListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	@Test
	public void aPullWithoutLoginOnlyTellsToLogIn() {
		Intent start = new Intent(RuntimeEnvironment.getApplication(), ClassMemberActivity.class).putExtra("aid", 11);
		ClassMemberActivity activity = Robolectric.buildActivity(ClassMemberActivity.class, start).setup().get();
		XListView list = activity.findViewById(R.id.trainingclass_member_listview);
		// A down, a move to y 1000 and an up make a pull long enough to start a refresh.
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 1000, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 1000, 0)); // pulled down and let go
		assertEquals("您还没有登录!", ShadowToast.getTextOfLatestToast());
		// The activity stays open and only asks the user to log in.
		assertFalse(activity.isFinishing());
	}
}
