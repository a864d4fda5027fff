/*
 * Unit-checks LoginEntity. It parses a login from JSON and checks its token-expiry methods, which
 * measure an expiry time against the server's clock as recorded alongside the device's clock.
 */
package com.solbemex.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solbemex.common.BaseApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginEntityTest {
	/**
	 * One hour in milliseconds, the unit the check methods take as their margin.
	 */
	private static final long HOUR = 3600 * 1000L;

	@Test
	public void createFromJsonReadsStunameAndFallsBackToTheBranchInterface() throws Exception {
		// The JSON has no interface address, only a branch url, so xtinterface is built from that
		// url and xthome takes its default value.
		LoginEntity login = LoginEntity.CreateFromJson(new JSONObject()
				.put("stuid", "S1").put("stuname", "张伟").put("fenyuanurl", "https://fy.example/"));
		assertEquals("张伟", login.uname);
		assertEquals("https://fy.example/modapp/app.do?cmd=", login.xtinterface);
		assertEquals("home_new", login.xthome);
		assertEquals("张伟", BaseApplication.mapParameters.get("stuname"));
		// A parsed app token with no explicit expiry passes a seven-day margin but fails a
		// nine-day one.
		assertTrue(login.checkAppToken(7 * 24 * HOUR));
		assertFalse(login.checkAppToken(9 * 24 * HOUR));
	}

	@Test
	public void tokenChecksAllowForTheServersClock() {
		LoginEntity login = new LoginEntity();
		long now = System.currentTimeMillis();
		login.system_time.setTime(now);
		// the server's clock is an hour behind: a token ending in 90 minutes of server time
		// ends 30 minutes from now on this device's clock
		login.server_time.setTime(now - HOUR);
		// Traced through the asserts: expiry minus server time leaves ninety minutes, so a
		// one-hour margin passes and a two-hour margin fails.
		login.uaa_token_expire.setTime(now + HOUR / 2);
		assertTrue(login.checkUaaToken(HOUR));
		assertFalse(login.checkUaaToken(2 * HOUR));
		// an hour ahead: a token ending two hours from now on this device's clock has one hour left
		login.server_time.setTime(now + HOUR);
		// Now the server is an hour ahead, so the same expiry is already half an hour past in
		// server time and even a one-hour margin fails.
		assertFalse(login.checkUaaToken(HOUR));
		// Exactly one hour is left here: the one-hour margin fails and the half-hour margin
		// passes.
		login.token_expire.setTime(now + 2 * HOUR);
		assertFalse(login.checkAppToken(HOUR));
		assertTrue(login.checkAppToken(HOUR / 2));
	}
}
