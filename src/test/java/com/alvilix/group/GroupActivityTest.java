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

import com.alvilix.global.AppContext;
import com.alvilix.mlearning.R;
import com.alvilix.ui.XListView;
import com.solbemex.AppTests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.ClassApi;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GroupActivityTest {
	/** The register button and the code dialog; Robolectric's showDialog calls only onCreateDialog(int), so the dialog is made as Android does, through onCreateDialog(int, Bundle). */
	private static void register(GroupDetailActivity detail, String code) {
		assertTrue(detail.findViewById(R.id.txt_btn_reportactivity).performClick());
		AlertDialog dialog = (AlertDialog) detail.onCreateDialog(GroupDetailActivity.DIALOG_BIND_ID, null);
		dialog.show();
		((EditText) dialog.findViewById(R.id.editor_vcode)).setText(code);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void groupListOpensADetailThatRegistersWithTheRightCodeOnly() {
		StubServer server = AppTests.server();
		AppContext.getAppContext().setLoginInfo(1001, "S1001", "110101199003071233", "张伟", "dev", "k");
		GroupActivity groups = Robolectric.buildActivity(GroupActivity.class).setup().get();
		XListView list = groups.findViewById(R.id.list_activity);
		AppTests.waitFor(() -> list.getAdapter() != null && ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 2);
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		View row = rows.getView(0, null, list);
		assertEquals("2024新员工培训班", text(row, R.id.group_name));
		assertEquals("类型:培训班  成员数:24  课件数：6", text(row, R.id.group_intro));
		assertEquals(View.GONE, row.findViewById(R.id.group_textview_isbind).getVisibility());
		assertEquals("已加入", text(rows.getView(1, null, list), R.id.group_textview_isbind));

		list.performItemClick(row, 1, 1);
		Intent open = shadowOf(groups).getNextStartedActivity();
		assertEquals(GroupDetailActivity.class.getName(), open.getComponent().getClassName());
		GroupDetailActivity detail = Robolectric.buildActivity(GroupDetailActivity.class, open).setup().get();
		assertEquals("2024新员工培训班", text(detail.getWindow().getDecorView(), R.id.textview_activity_name));
		assertEquals("成员数:24  课件数：6", text(detail.getWindow().getDecorView(), R.id.group_introduction));
		assertEquals("<p>为期两周的新员工入职培训。</p>", open.getStringExtra("description"));
		assertEquals(View.GONE, detail.findViewById(R.id.group_textview_isbind).getVisibility());

		register(detail, "A2025");
		AppTests.waitFor(() -> "绑定帐号失败，错误的验证码!".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ClassApi.registered(server, 11, 1001));

		register(detail, "A2024");
		AppTests.waitFor(() -> detail.findViewById(R.id.txt_btn_reportactivity).getVisibility() == View.GONE);
		assertTrue(ClassApi.registered(server, 11, 1001));
		assertEquals("成员数:25  课件数：6", text(detail.getWindow().getDecorView(), R.id.group_introduction));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.group_textview_isbind).getVisibility());
		// the broadcast marks the list's row
		assertEquals("已报到", text(rows.getView(0, null, list), R.id.group_textview_isbind));

		GroupDetailActivity again = Robolectric.buildActivity(GroupDetailActivity.class, open).setup().get();
		register(again, "A2024");
		AppTests.waitFor(() -> "绑定帐号失败,请不要重复报名!".equals(ShadowToast.getTextOfLatestToast()));
	}
}
