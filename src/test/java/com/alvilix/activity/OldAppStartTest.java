/*
 * Drives the app's start path under Robolectric against the stub server from AppTests.server():
 * the welcome screen's routing, the login form, and the home screen's tabs and scan result.
 * Screens reply from background requests, so steps wait with AppTests.waitFor or by idling the
 * main looper before asserting. AppContext.setLoginInfo stores a login beforehand to put the app
 * in the logged-in state.
 */
package com.alvilix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.alvilix.function.HtmlViewActivity;
import com.android.sdksandbox.flags.FeatureFlags;
import com.android.sdksandbox.flags.Flags;
import com.alvilix.global.AppContext;
import com.alvilix.mlearning.R;
import com.solbemex.AppTests;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class OldAppStartTest {
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Starts the welcome screen and idles the main looper half a second at a time until the screen
	 * finishes. The activity it started next shows where it routed.
	 */
	private Intent welcome() {
		AppTests.server();
		WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		AppTests.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			return activity.isFinishing();
		});
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void welcomeCleansOnFirstRunAndRoutesByStoredLogin() throws Exception {
		// The child path begins with a slash, and File still joins it under the external files
		// directory.
		File info = new File(app.getExternalFilesDir(null), "/info/information.info");
		info.getParentFile().mkdirs();
		info.createNewFile();
		// First run with no stored login: the welcome screen goes to login and removes the info
		// file.
		assertEquals(LoginActivity.class.getName(), welcome().getComponent().getClassName());
		assertFalse(info.exists());

		// Second run with the file recreated and a login stored: the welcome screen goes to home,
		// and the file survives, so the cleanup did not repeat.
		info.createNewFile();
		AppContext.getAppContext().setLoginInfo(1001, "S1001", "110101199003071233", "张伟", "dev", "k");
		assertEquals(HomeActivity.class.getName(), welcome().getComponent().getClassName());
		assertTrue(info.exists());
	}

	/**
	 * Fills in and submits the login form. Both outcomes end in a toast, so waiting for any toast
	 * waits for the server's reply.
	 */
	private Activity logIn(String user, String password) {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_edituserName)).setText(user);
		((EditText) login.findViewById(R.id.login_edituserPwd)).setText(password);
		login.findViewById(R.id.login_submit).performClick();
		AppTests.waitFor(() -> ShadowToast.getLatestToast() != null);
		return login;
	}

	@Test
	public void loginStoresTheUserAndOpensHomeOrShowsTheServersMessage() {
		StubServer server = AppTests.server();
		// A wrong password shows the server's message as a toast and keeps the login screen open.
		Activity login = logIn("S1001", "wrong");
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());

		// Cleared so the next logIn waits for a new toast instead of returning at once on the old
		// one.
		ShadowToast.reset();
		login = logIn("S1001", "abc12!");
		assertEquals("登录成功!", ShadowToast.getTextOfLatestToast());
		// The login request must have gone to the login interface over TLS.
		assertTrue(server.overTls("learning.example/interfaces/op_user.ashx"));
		assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// A successful login stores uid, stuid and name in the login preferences; the -1 and empty
		// defaults make a missing key fail the asserts.
		SharedPreferences prefs = app.getSharedPreferences("login", Context.MODE_PRIVATE);
		assertEquals(1001, prefs.getInt("login_uid", -1));
		assertEquals("S1001", prefs.getString("login_stuid", ""));
		assertEquals("张伟", prefs.getString("login_name", ""));
		assertTrue(login.isFinishing());
	}

	@Test
	public void homeShowsFiveTabsSwitchesOnClickAndOpensTheScannedPage() {
		AppTests.server();
		AppContext.getAppContext().setLoginInfo(1001, "S1001", "110101199003071233", "张伟", "dev", "k");
		// LocalActivityManager's start asks about SDK sandbox activities, which Robolectric cannot answer: flag off
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", Proxy.newProxyInstance(FeatureFlags.class.getClassLoader(),
				new Class<?>[] { FeatureFlags.class }, (proxy, method, args) -> false));
		// Home shows five pages and starts the transfer service by its action, limited to this
		// app's package.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ViewPager pager = home.findViewById(R.id.tabpager);
		assertEquals(5, pager.getAdapter().getCount());
		Intent service = shadowOf(home).getNextStartedService();
		assertEquals("com.alvilix.transfer.TRANSFERSERVICE", service.getAction());
		assertEquals(app.getPackageName(), service.getPackage());

		// Clicking the ask tab moves the pager to index 3 once the looper idles. It also swaps the
		// icons: the clicked tab shows its checked drawable and the info tab its disabled one.
		home.findViewById(R.id.homelayout_ask).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, pager.getCurrentItem());
		ImageView ask = home.findViewById(R.id.homeimage_ask);
		ImageView info = home.findViewById(R.id.homeimage_info);
		assertEquals(R.drawable.maintab_ask_check, shadowOf(ask.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.maintab_info_disable, shadowOf(info.getDrawable()).getCreatedFromResId());

		// A result for request code 1024 with a scanned link opens the web page screen. The link's
		// u parameter becomes its url, with a fixed title.
		home.onActivityResult(1024, Activity.RESULT_OK, new Intent().putExtra("result", "demo://app.example/url?u=http://web.example/qr.html"));
		Intent page = shadowOf(home).getNextStartedActivity();
		assertEquals(HtmlViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("http://web.example/qr.html", page.getStringExtra("url"));
		assertEquals("二维码页面", page.getStringExtra("title"));
	}
}
