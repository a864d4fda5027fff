/*
 * Exercises the ask and user tabs inside HomeActivity, whose tab activities live in a
 * LocalActivityManager read from its private field manager. The single test logs in, opens the ask
 * tab and waits for its question list, then opens the user tab and checks that each row click
 * starts the expected screen. Starts from tabs are read from the application's shadow, except the
 * scan, which goes through the parent and so is recorded on HomeActivity's shadow. It ends with
 * logout, checking the values written to the login preferences.
 */
package com.alvilix.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alvilix.activity.HomeActivity;
import com.alvilix.activity.LoginActivity;
import com.alvilix.global.AppContext;
import com.alvilix.mlearning.R;
import com.alvilix.questionanswer.QuestionAnswerActivity;
import com.android.sdksandbox.flags.FeatureFlags;
import com.android.sdksandbox.flags.Flags;
import com.solbemex.AppTests;
import com.solbemex.ycpx.YcpxBarcodeActivity;
import com.solbemex.ycpx.YcpxSettingsActivity;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** The ask and user tabs as HomeActivity hosts them. */
@RunWith(RobolectricTestRunner.class)
public class UserActivityTest {
	/**
	 * Tab activities start through the application, so their started intents are recorded on its
	 * shadow.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Takes the next recorded start, so calls have to follow click order.
	 */
	private String next() {
		return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void homeTabsListTheQuestionsAndTheUserWhoOpensHisScreensAndLogsOut() {
		AppTests.server();
		AppContext.getAppContext().setLoginInfo(1001, "S1001", "110101199003071233", "张伟", "dev", "k");
		// LocalActivityManager's start asks about SDK sandbox activities, which Robolectric cannot answer: flag off
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", Proxy.newProxyInstance(FeatureFlags.class.getClassLoader(),
				new Class<?>[] { FeatureFlags.class }, (proxy, method, args) -> false));
		// The flag proxy must be in place before any tab is started, so it comes before setup.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Reflection reaches the private manager so that tab activities can be fetched by their
		// tags.
		LocalActivityManager tabs = ReflectionHelpers.getField(home, "manager");

		home.findViewById(R.id.homelayout_ask).performClick();
		ListView questions = ((QuestionAnswerActivity) tabs.getActivity("ask")).findViewById(R.id.qa_xListView);
		// The list's adapter wraps the data adapter with headers; 20 is counted on the wrapped
		// one, so header rows do not count.
		AppTests.waitFor(() -> questions.getAdapter() != null && ((HeaderViewListAdapter) questions.getAdapter()).getWrappedAdapter().getCount() == 20);

		home.findViewById(R.id.homelayout_user).performClick();
		// Idling lets the user tab's start finish before its activity is fetched by tag.
		shadowOf(Looper.getMainLooper()).idle();
		UserActivity user = (UserActivity) tabs.getActivity("user");
		assertEquals("S1001", ((TextView) user.findViewById(R.id.user_stuid)).getText().toString());
		assertEquals("张伟", ((TextView) user.findViewById(R.id.user_name)).getText().toString());
		int[] rows = { R.id.user_setting_layout, R.id.user_course_layout, R.id.user_collect_layout, R.id.user_download_layout };
		// Parallel to rows: a click on rows[i] must start screens[i].
		Class<?>[] screens = { YcpxSettingsActivity.class, UserLearnLogActivity.class, UserLovelyActivity.class, UserDownLogActicity.class };
		for (int i = 0; i < rows.length; i++) {
			user.findViewById(rows[i]).performClick();
			assertEquals(screens[i].getName(), next());
		}

		// on a device LocalActivityManager makes HomeActivity the tab's parent; Robolectric's leaves it unset
		shadowOf(user).setParent(home);
		user.findViewById(R.id.zxing_layout).performClick();
		// The scan is started for result through HomeActivity, so it is read from the home shadow
		// with its request code 1024.
		ShadowActivity.IntentForResult scan = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(YcpxBarcodeActivity.class.getName(), scan.intent.getComponent().getClassName());
		assertTrue(scan.intent.getBooleanExtra("custom", false));
		assertEquals(1024, scan.requestCode);

		user.findViewById(R.id.user_outlogin_btn).performClick();
		assertEquals(LoginActivity.class.getName(), next());
		SharedPreferences prefs = app.getSharedPreferences("login", Context.MODE_PRIVATE);
		// The defaults 0 and null differ from the expected -1 and "", so these checks pass only if
		// logout really wrote the values.
		assertEquals(-1, prefs.getInt("login_uid", 0));
		assertEquals("", prefs.getString("login_stuid", null));
		assertEquals("", prefs.getString("login_name", null));
	}
}
