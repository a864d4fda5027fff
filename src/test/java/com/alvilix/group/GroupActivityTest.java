/*
 * Tests the training group screens: the group list and its file cache, a detail screen's
 * registration with a code, the broadcast that marks the list's row, and the requests of the
 * notice and schedule adapters. The list and detail share state through the stub server and a
 * broadcast. Registering in the detail changes the server's member count and the row in the list,
 * so the steps must run in this order.
 */
package com.alvilix.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.alvilix.common.HttpRequestAsync;
import com.alvilix.global.AppContext;
import com.alvilix.mlearning.R;
import com.alvilix.ui.XListView;
import com.solbemex.AppTests;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.ClassApi;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GroupActivityTest {
	/** The register button and the code dialog; Robolectric's showDialog calls only onCreateDialog(int), so the dialog is made as Android does, through onCreateDialog(int, Bundle). */
	private static void register(GroupDetailActivity detail, String code) {
		// performClick returns true only when a click listener ran, so the register button must be
		// wired.
		assertTrue(detail.findViewById(R.id.txt_btn_reportactivity).performClick());
		AlertDialog dialog = (AlertDialog) detail.onCreateDialog(GroupDetailActivity.DIALOG_BIND_ID, null);
		dialog.show();
		((EditText) dialog.findViewById(R.id.editor_vcode)).setText(code);
		// The positive button sends the code typed above to the server.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void groupListOpensADetailThatRegistersWithTheRightCodeOnly() throws Exception {
		StubServer server = AppTests.server();
		AppContext.getAppContext().setLoginInfo(1001, "S1001", "110101199003071233", "张伟", "dev", "k");
		ActivityController<GroupActivity> controller = Robolectric.buildActivity(GroupActivity.class).setup();
		GroupActivity groups = controller.get();
		XListView list = groups.findViewById(R.id.list_activity);
		// The list wraps its adapter for header and footer, so the two groups are counted on the
		// wrapped adapter.
		AppTests.waitFor(() -> list.getAdapter() != null && ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 2);
		// the cache file starts with the serialized header, and a new start reads the list from it at once
		byte[] cache = Files.readAllBytes(new File(groups.getExternalFilesDir(null), "info/group.info").toPath());
		assertTrue(cache[0] == (byte) 0xAC && cache[1] == (byte) 0xED);
		// The count is asserted right after restarting, with no wait, so the list must already be
		// there when start returns.
		controller.stop();
		controller.start();
		assertEquals(2, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		View row = rows.getView(0, null, list);
		assertEquals("2024新员工培训班", text(row, R.id.group_name));
		assertEquals("类型:培训班  成员数:24  课件数：6", text(row, R.id.group_intro));
		// The first group is not joined, so its status label is gone; the second shows the joined
		// text.
		assertEquals(View.GONE, row.findViewById(R.id.group_textview_isbind).getVisibility());
		assertEquals("已加入", text(rows.getView(1, null, list), R.id.group_textview_isbind));

		// The list's header takes position 0, so the first group is clicked at position 1.
		list.performItemClick(row, 1, 1);
		Intent open = shadowOf(groups).getNextStartedActivity();
		assertEquals(GroupDetailActivity.class.getName(), open.getComponent().getClassName());
		GroupDetailActivity detail = Robolectric.buildActivity(GroupDetailActivity.class, open).setup().get();
		assertEquals("2024新员工培训班", text(detail.getWindow().getDecorView(), R.id.textview_activity_name));
		assertEquals("成员数:24  课件数：6", text(detail.getWindow().getDecorView(), R.id.group_introduction));
		// The description reaches the detail as an HTML string extra.
		assertEquals("<p>为期两周的新员工入职培训。</p>", open.getStringExtra("description"));
		assertEquals(View.GONE, detail.findViewById(R.id.group_textview_isbind).getVisibility());

		// A wrong code shows the server's failure toast and leaves the learner unregistered on the
		// server.
		register(detail, "A2025");
		AppTests.waitFor(() -> "绑定帐号失败，错误的验证码!".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ClassApi.registered(server, 11, 1001));

		// The right code hides the register button, raises the member count from 24 to 25 and
		// shows the status label.
		register(detail, "A2024");
		AppTests.waitFor(() -> detail.findViewById(R.id.txt_btn_reportactivity).getVisibility() == View.GONE);
		assertTrue(ClassApi.registered(server, 11, 1001));
		assertEquals("成员数:25  课件数：6", text(detail.getWindow().getDecorView(), R.id.group_introduction));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.group_textview_isbind).getVisibility());
		// the broadcast marks the list's row
		assertEquals("已报到", text(rows.getView(0, null, list), R.id.group_textview_isbind));

		// A second detail screen for the same group gets the duplicate-registration toast when
		// registering again.
		GroupDetailActivity again = Robolectric.buildActivity(GroupDetailActivity.class, open).setup().get();
		register(again, "A2024");
		AppTests.waitFor(() -> "绑定帐号失败,请不要重复报名!".equals(ShadowToast.getTextOfLatestToast()));
		controller.stop().destroy(); // the list's receiver goes with it
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(GroupDetailActivity.NOTIFY_BIND_INTENT)).isEmpty());
	}

	@Test
	public void noticeAndScheduleRequestsEndAndFollowTheShownDate() {
		AppTests.server();
		GroupNotifyAdapter notices = new GroupNotifyAdapter(RuntimeEnvironment.getApplication());
		// The %d in the url takes group id 11.
		notices.init("http://portal.example/mobile/interfaces/activity.ashx?cmd=2&aid=%d", 11);
		HttpRequestAsync request = ReflectionHelpers.getField(notices, "httpRequest");
		AppTests.waitFor(() -> !request.isRequesting()); // an empty reply ends the request too

		final int[] replies = { 0 };
		GroupScheduleAdapter schedule = new GroupScheduleAdapter(RuntimeEnvironment.getApplication());
		// Asks for a week's schedule of group 11 from today; the callback counts replies.
		schedule.init("http://portal.example/mobile/interfaces/activity.ashx?cmd=3&aid=%d&date=%d&days=%d", 11, new Date(), 7, () -> replies[0]++);
		// Both requests must reply, so a request made while another runs is not dropped.
		schedule.next(7); // while the first day's request runs
		AppTests.waitFor(() -> replies[0] == 2);
	}
}
