/*
 * Checks where the welcome screen goes after its delay. With nothing stored it opens LoginActivity
 * as the root, and once a logged-in entity is stored in BaseApplication it opens MainActivity.
 */
package com.solbemex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.solbemex.common.BaseApplication;
import com.solbemex.login.LoginActivity;
import com.solbemex.login.LoginEntity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
	/**
	 * Builds a fresh WelcomeActivity and advances the main looper two seconds so its delayed
	 * navigation runs. It fails unless the screen has finished, and otherwise returns the activity
	 * it started.
	 */
	private Intent next() {
		WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(activity.isFinishing());
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void opensLoginWithoutStoredLoginAndMainWithOne() {
		Intent intent = next();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("isRoot", false));

		// Only the student id and the logged-in flag are set, and that is enough for the second
		// call to choose the main screen.
		LoginEntity login = new LoginEntity();
		login.stuid = "S1001";
		login.setLogin(true);
		BaseApplication.getInstance().setLoginEntity(login);
		assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
	}
}
