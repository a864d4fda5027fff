/*
 * Exercises LoginActivity against the stub server: detecting an unbound device, password login,
 * the reset-password link, and refused passwords. start gives every test a fresh server. Most
 * tests bind the device first, so the activity's bind query finds the learner and fills in the
 * welcome name; each test waits for that query to end before acting. submit mimics a user typing
 * into the focused password field and pressing submit.
 */
package com.solbemex.login;

import static com.solbemex.AppTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.alvilix.mlearning.R;
import com.solbemex.AppTests;
import com.solbemex.common.BaseApplication;
import com.solbemex.home.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	private StubServer server;

	@Before
	public void start() {
		server = AppTests.server();
	}

	/**
	 * isRoot true opens the login screen as the root of its task, the same extra WelcomeActivity
	 * passes.
	 */
	private LoginActivity open() {
		return Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("isRoot", true)).setup().get();
	}

	private void submit(LoginActivity activity, String password) {
		EditText pass = activity.findViewById(R.id.login_input_pass);
		// Focus is set on both the view and the shadow, so code that reads the activity's current
		// focus sees the password field.
		pass.requestFocus();
		shadowOf(activity).setCurrentFocus(pass);
		pass.setText(password);
		activity.findViewById(R.id.login_submit).performClick();
	}

	@Test
	public void anUnboundDeviceIsSentToTheBindingScreen() {
		LoginActivity activity = open();
		// Without bindDevice the bind query finds nothing, and the activity opens the binding
		// screen for a result; returnable false is asserted below.
		waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(LoginBindActivity.class.getName(), intent.getComponent().getClassName());
		assertFalse(intent.getBooleanExtra("returnable", true));
	}

	@Test
	public void theRightPasswordOpensTheMainScreenAndKeepsTheLogin() throws Exception {
		AppTests.bindDevice(server);
		LoginActivity activity = open();
		TextView name = activity.findViewById(R.id.login_welcome_name);
		// The bind query fills in the welcome name, and submitting before it ends would race with
		// it.
		waitFor(() -> !activity.bindQueryRequest.isRequesting());
		assertEquals("张伟", name.getText().toString());

		submit(activity, "abc12!");
		waitFor(activity::isFinishing);
		Intent main = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// Both flags are required, so the main screen replaces the whole task and Back cannot
		// return to the login screen.
		assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		LoginEntity login = BaseApplication.getInstance().getLoginEntity();
		assertTrue(BaseApplication.getInstance().haveLogon());
		assertEquals(server.session("S1001").getString("app_token"), login.token);
		assertEquals("张伟", login.uname);
	}

	@Test
	public void theResetPageWithoutAConfiguredAddressIsOpenedOverHttps() throws Exception {
		AppTests.bindDevice(server);
		// Removing the configured address makes the activity fall back to its built-in reset page,
		// which must still use https.
		BaseApplication.getInstance().jsonConfiguration.remove("url_reset_password");
		LoginActivity activity = open();
		waitFor(() -> !activity.bindQueryRequest.isRequesting());
		activity.findViewById(R.id.login_reset_submit).performClick();
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertTrue(page.getStringExtra("url").startsWith("https://"));
	}

	@Test
	public void aWrongPasswordShowsTheCodesMessageAndAWeakOneIsRefusedBeforeAnyRequest() throws Exception {
		AppTests.bindDevice(server);
		LoginActivity activity = open();
		waitFor(() -> !activity.bindQueryRequest.isRequesting());

		// This password passes the local strength check but the stub rejects it, and the stub's
		// message becomes the toast; the screen stays open.
		submit(activity, "abc12?");
		waitFor(() -> !activity.loginRequest.isRequesting());
		assertEquals("密码错误，用户身份认证失败！", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		// This password has no special character, so it is refused locally: no request starts and
		// the stub never creates a session for the learner.
		submit(activity, "abc123");
		assertFalse(activity.loginRequest.isRequesting());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("密码必须包含数字、字母和特殊符号"));
		assertNull(server.session("S1001"));
	}
}
