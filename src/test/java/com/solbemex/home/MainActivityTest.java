/*
 * Tests MainActivity after a full login through AppTests: tabs built from the page template,
 * recreation, and the push token report. Tabs are read through the activity's fragments and
 * viewPager fields, and the push report through pushRequest and the stub server's push bindings.
 * Tests that start a push report wait for it to end, so that it cannot reach the server while the
 * next test resets it.
 */
package com.solbemex.home;

import static com.solbemex.AppTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.alvilix.mlearning.R;
import com.solbemex.AppTests;
import com.solbemex.common.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void showsOneTabPerTemplatePageSwitchesOnClickAndAsksBeforeExit() throws Exception {
		StubServer server = AppTests.server();
		AppTests.logIn(server);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		// Four pages give four tabs; the fifth tab view is hidden.
		assertEquals(4, activity.fragments.size());
		assertEquals("首页", ((TextView) activity.findViewById(R.id.id_maintab_text_1)).getText().toString());
		assertEquals("我的", ((TextView) activity.findViewById(R.id.id_maintab_text_4)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.id_maintab_5).getVisibility());
		// The first page is selected at start, and only the selected tab shows its marker.
		assertEquals(0, activity.viewPager.getCurrentItem());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.id_maintab_btn_1_selected).getVisibility());

		activity.findViewById(R.id.id_maintab_2).performClick();
		assertEquals(1, activity.viewPager.getCurrentItem());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.id_maintab_btn_2_selected).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.id_maintab_btn_1_selected).getVisibility());

		// Back returns true, consuming the key, and asks with a dialog instead of finishing at
		// once.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("确定要退出移动学习系统？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs any work the confirm click posted before finishing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aRecreatedScreenKeepsTheShownPages() throws Exception {
		AppTests.logIn(AppTests.server());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity first = controller.get();
		// recreate destroys the first instance and builds a new one, whose four fragments must all
		// be attached again.
		MainActivity activity = controller.recreate().get();
		assertEquals(4, activity.fragments.size());
		for (int i = 0; i < 4; i++)
			assertTrue(activity.fragments.get(i).isAdded());
		// both screens' push reports end here, not during the next test
		waitFor(() -> !first.pushRequest.isRequesting() && !activity.pushRequest.isRequesting());
	}

	@Test
	public void reportsThePushTokenOnce() throws Exception {
		StubServer server = AppTests.server();
		AppTests.logIn(server);
		Robolectric.buildActivity(MainActivity.class).setup();
		// The report goes out in the background, so the server's record is awaited.
		waitFor(() -> server.pushBinding("S1001") != null);
		assertEquals(BaseApplication.pushToken, server.pushBinding("S1001").getString("pushtoken"));
		// The token is also written to the State preferences once the report succeeds.
		waitFor(() -> BaseApplication.pushToken.equals(BaseApplication.getInstance()
				.getSharedPreferences("State", Context.MODE_PRIVATE).getString("PUSH_TOKEN", "")));

		// After reset the server has no binding, so any new report would show up here.
		server.reset();
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With the token already stored, a new screen starts no report: nothing is requesting
		// right after setup and the server stays empty.
		assertTrue(!again.pushRequest.isRequesting());
		assertNull(server.pushBinding("S1001"));
	}
}
