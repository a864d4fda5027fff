/*
 * Tests the device-binding screen. It checks the learner's name, ID number and phone, asks the
 * stub to send an SMS code, and binds this device to the learner. start builds the activity with
 * returnable set, and type fills a field by id. The successful case then feeds the activity's
 * result into a LoginActivity, showing that the bound learner reaches the login screen. The other
 * tests cover refusals from the server and the local checks on empty fields, which run in field
 * order and send nothing.
 */
package com.solbemex.login;

import static com.solbemex.AppTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.alvilix.mlearning.R;
import com.solbemex.AppTests;
import com.solbemex.common.BaseApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginBindActivityTest {
	private StubServer server;
	private LoginBindActivity activity;

	@Before
	public void start() {
		server = AppTests.server();
		activity = Robolectric.buildActivity(LoginBindActivity.class, new Intent().putExtra("returnable", true)).setup().get();
	}

	/**
	 * Sets the text directly, with no focus or key events, which is enough for the activity's
	 * field checks.
	 */
	private void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void bindsWithTheSmsCodeAndTheLoginScreenShowsTheName() throws Exception {
		type(R.id.login_input_name, "张伟");
		type(R.id.login_input_id, "110101199003071233");
		type(R.id.login_input_phone, "13912340001");
		activity.findViewById(R.id.login_send_verify).performClick();
		// verifySent turns true only once the stub has accepted the SMS request, so the disabled
		// button checked next reflects a successful send.
		waitFor(() -> activity.verifySent);
		assertFalse(activity.findViewById(R.id.login_send_verify).isEnabled());

		// lastSmsCode reads back the code the stub sent to this phone, so the real code is typed.
		type(R.id.login_input_verify, server.lastSmsCode("13912340001"));
		activity.findViewById(R.id.login_bind).performClick();
		waitFor(activity::isFinishing);
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("S1001", result.getStringExtra("stuid"));
		// The stub keys bindings by getDeviceId_2, so this confirms the binding on the server and
		// not only in the returned extra.
		assertEquals("S1001", server.binding(BaseApplication.getInstance().getDeviceId_2()).getString("stuid"));

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("isRoot", true)).create().get();
		// onActivityResult is called directly with the binding screen's result. LoginActivity
		// reads the stuid from that result to load the welcome name and the bind entity.
		login.onActivityResult(100, Activity.RESULT_OK, result);
		assertEquals("张伟", ((TextView) login.findViewById(R.id.login_welcome_name)).getText().toString());
		assertEquals("S1001", BaseApplication.getInstance().getBindEntity().stuid);
	}

	@Test
	public void aWrongCodeIsRefusedByTheServerAndAPersonNotKnownGetsTheServersMessage() {
		type(R.id.login_input_name, "张伟");
		type(R.id.login_input_id, "110101199003071233");
		// This phone does not match the learner on the stub, so the server's error appears in an
		// alert dialog and the send button is enabled again.
		type(R.id.login_input_phone, "13912340009");
		activity.findViewById(R.id.login_send_verify).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(activity.findViewById(R.id.login_send_verify).isEnabled());

		type(R.id.login_input_phone, "13912340001");
		// The stub never sent this code, so binding fails, the screen stays open and nothing is
		// stored for the device.
		type(R.id.login_input_verify, "000000");
		activity.findViewById(R.id.login_bind).performClick();
		waitFor(() -> !activity.serviceRequest.isRequesting());
		assertFalse(activity.isFinishing());
		assertNull(server.binding(BaseApplication.getInstance().getDeviceId_2()));
	}

	@Test
	public void emptyFieldsGiveTheirOwnToastsAndSendNothing() {
		// Each click with one more field filled moves the toast to the next missing field: name,
		// ID, phone, then code. The send button runs the same checks, as the ID toast shows.
		activity.findViewById(R.id.login_bind).performClick();
		assertEquals(activity.getString(R.string.login_error_user), ShadowToast.getTextOfLatestToast());
		type(R.id.login_input_name, "张伟");
		activity.findViewById(R.id.login_send_verify).performClick();
		assertEquals(activity.getString(R.string.login_error_id), ShadowToast.getTextOfLatestToast());
		type(R.id.login_input_id, "110101199003071233");
		activity.findViewById(R.id.login_bind).performClick();
		assertEquals(activity.getString(R.string.login_error_phone), ShadowToast.getTextOfLatestToast());
		type(R.id.login_input_phone, "13912340001");
		activity.findViewById(R.id.login_bind).performClick();
		assertEquals(activity.getString(R.string.login_error_verify), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.serviceRequest.isRequesting());
		// No SMS code was ever requested for this phone, so none of the refused clicks reached the
		// server.
		assertNull(server.lastSmsCode("13912340001"));
	}
}
