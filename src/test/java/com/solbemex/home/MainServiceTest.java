/*
 * Drives MainService's server-sync command under Robolectric against the stub server. Each test
 * first logs in through AppTests. It then starts the service with an intent from command and
 * checks three things: the stored login, the stub's session and the shadow alarm manager. The
 * first test follows the whole loop: a gateway token near expiry is renewed, an elapsed-realtime
 * wakeup alarm is set for MainReceiver, and that receiver restarts the service with the same
 * extras. The second test shows that a fresh token and a zero period lead to neither a sync nor an
 * alarm.
 */
package com.solbemex.home;

import static com.solbemex.AppTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.solbemex.AppTests;
import com.solbemex.common.BaseApplication;
import com.solbemex.login.LoginEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
	/**
	 * Builds the sync-command intent. The alarm path is expected to carry the execute and period
	 * extras back to the service unchanged.
	 */
	private static Intent command(boolean execute, int period) {
		return new Intent(RuntimeEnvironment.getApplication(), MainService.class)
				.putExtra("command", MainService.COMMAND_SYNC_SERVER).putExtra("execute", execute).putExtra("period", period);
	}

	@Test
	public void syncRenewsTheTokenCloseToExpiryAndTheAlarmRestartsTheService() throws Exception {
		StubServer server = AppTests.server();
		LoginEntity login = AppTests.logIn(server);
		String oldToken = login.token;
		// The expiry is given in seconds, hence the division by 1000. One hour ahead is close
		// enough to expiry that the sync renews the token.
		BaseApplication.getInstance().setGatewayToken(login.uaa_token, System.currentTimeMillis() / 1000 + 3600);

		Robolectric.buildService(MainService.class, command(true, 60000)).create().startCommand(0, 1);
		// The renewal runs asynchronously, so the test polls until the stored app token differs
		// from the one issued at login.
		waitFor(() -> !BaseApplication.getInstance().getLoginEntity().token.equals(oldToken));
		LoginEntity renewed = BaseApplication.getInstance().getLoginEntity();
		assertEquals(server.session("S1001").getString("app_token"), renewed.token);
		assertEquals(server.session("S1001").getString("uaa_token"), renewed.uaa_token);
		// The renewed uaa token must still be valid four hours ahead, which the one-hour token set
		// above was not.
		assertTrue(renewed.checkUaaToken(4 * 3600 * 1000));

		Context app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(MainReceiver.class.getName(), fired.getComponent().getClassName());

		// The receiver is called directly with the alarm's saved intent, just as the alarm would
		// deliver it.
		new MainReceiver().onReceive(app, fired);
		Intent restarted = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(MainService.class.getName(), restarted.getComponent().getClassName());
		assertEquals(MainService.COMMAND_SYNC_SERVER, restarted.getIntExtra("command", -1));
		assertTrue(restarted.getBooleanExtra("execute", false));
		// 60000 is the period passed to command at the start, so the period survives the trip
		// through the alarm and the receiver.
		assertEquals(60000, restarted.getIntExtra("period", 0));
	}

	@Test
	public void aFreshTokenIsNotSyncedAndPeriodZeroSetsNoAlarm() throws Exception {
		StubServer server = AppTests.server();
		AppTests.logIn(server);
		String token = server.session("S1001").getString("app_token");

		// Period zero is the case that must schedule nothing; execute is still true.
		MainService service = Robolectric.buildService(MainService.class, command(true, 0)).create().startCommand(0, 1).get();
		// No request is running right after startCommand, so a token issued at login was judged
		// fresh enough to skip the sync.
		assertFalse(service.syncRequest.isRequesting());
		assertEquals(token, server.session("S1001").getString("app_token"));
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
	}
}
