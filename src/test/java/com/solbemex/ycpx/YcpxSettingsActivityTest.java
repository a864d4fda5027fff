/*
 * Tests YcpxSettingsActivity against a logged-in StubServer: the version line, the update check,
 * logout and device unbinding. confirm clicks a button and accepts the alert dialog it raises.
 * endsTheSessionAndOpensLogin is the shared check after logout or unbinding: the activity
 * finishes, LoginActivity starts with isRoot true, and the app is no longer logged on.
 */
package com.solbemex.ycpx;

import static com.solbemex.AppTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.alvilix.mlearning.R;
import com.solbemex.AppTests;
import com.solbemex.common.BaseApplication;
import com.solbemex.login.LoginActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class YcpxSettingsActivityTest {
	private StubServer server;
	private YcpxSettingsActivity activity;

	@Before
	public void start() throws Exception {
		server = AppTests.server();
		AppTests.logIn(server);
		activity = Robolectric.buildActivity(YcpxSettingsActivity.class).setup().get();
	}

	private AlertDialog confirm(int button) {
		activity.findViewById(button).performClick();
		// Expects the click to show an AlertDialog at once; pressing its positive button carries
		// out the action.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return dialog;
	}

	private void endsTheSessionAndOpensLogin() {
		waitFor(activity::isFinishing);
		Intent login = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("isRoot", false));
		assertFalse(BaseApplication.getInstance().haveLogon());
	}

	@Test
	public void showsTheVersionAndSaysAlreadyLatestOnAnEqualVersion() {
		// The installed version 3.2.2166 equals what the server offers here, so the check says
		// already latest and opens no dialog.
		assertEquals("版本：3.2.2166", ((TextView) activity.findViewById(R.id.person_version)).getText().toString());
		activity.findViewById(R.id.person_update).performClick();
		waitFor(() -> "您已经是最新版本！".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void logoutEndsTheServerSessionAndOpensLogin() {
		// Logout must also remove the S1001 session on the server, not only the local login.
		assertNotNull(server.session("S1001"));
		confirm(R.id.person_logout);
		endsTheSessionAndOpensLogin();
		assertNull(server.session("S1001"));
	}

	@Test
	public void unbindRemovesTheDeviceBindingAndOpensLogin() {
		// Unbinding is keyed by getDeviceId_2, and the server's binding for that id must be gone
		// afterwards.
		String imei = BaseApplication.getInstance().getDeviceId_2();
		assertNotNull(server.binding(imei));
		confirm(R.id.person_unbind);
		endsTheSessionAndOpensLogin();
		assertNull(server.binding(imei));
	}

	@Test
	public void onlyAHigherVersionCodeIsOfferedAndUpdateOpensTheDownload() throws Exception {
		String apk = "https://updates.example/download/app/mlearning-3.2.2167.apk";
		// Versioncode 2165 is below the installed 2166 and gets the same already-latest toast;
		// only 2167, being higher, brings an offer.
		server.publishUpdate(new JSONObject().put("versioncode", 2165).put("versionname", "3.2.2165").put("url", apk));
		activity.findViewById(R.id.person_update).performClick();
		waitFor(() -> "您已经是最新版本！".equals(ShadowToast.getTextOfLatestToast()));

		server.publishUpdate(new JSONObject().put("versioncode", 2167).put("versionname", "3.2.2167").put("url", apk));
		// Resetting toasts lets the final null check show that the offer path raised no toast.
		ShadowToast.reset();
		activity.findViewById(R.id.person_update).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(offer).getMessage().toString().contains("3.2.2167"));
		// Accepting starts ACTION_VIEW on the published url, so the download is left to whatever
		// handles that link.
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent download = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals(apk, download.getDataString());
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
