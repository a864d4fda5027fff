/*
 * Exercises PlayerWebActivity, which shows courseware in a WebView fragment. For type 5 it first
 * fetches an index from the stub server, then loads the start page the index names and sets
 * started. For type 4 it builds an HTML page around the resource image. Other types show a
 * load-failure page. When the entity carries learning-log XML, the open is reported to the server
 * as cmd 0.
 */
package com.alvilix.player;

import static com.solbemex.AppTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.alvilix.common.player.PlayerLearningLog;
import com.alvilix.mlearning.R;
import com.solbemex.AppTests;
import com.solbemex.login.LoginEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import stubserver.PlayerApi;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerWebActivityTest {
	private StubServer server;
	private LoginEntity login;

	@Before
	public void start() throws Exception {
		server = AppTests.server();
		login = AppTests.logIn(server);
	}

	/**
	 * Builds the launch Intent: log decides whether the external field holds learning-log XML or
	 * null, and type picks how the page is shown.
	 */
	private Intent intent(String cid, int type, String path, boolean log) {
		PlayerEntity entity = new PlayerEntity(4, cid, type, "网页课件：服务礼仪", 0, log ? PlayerLearningLog.getExternalXml(login.stuid,
				login.uname, "", "CL01", "L01", cid, "F01", "", "", "RA", "", "dev", 4, 32) : null, "", path, "png", "RA", "RA", "CL01", "");
		return new Intent().putExtra("param", entity).putExtra("local", false);
	}

	private PlayerWebActivity open(String cid, int type, String path, boolean log) {
		return Robolectric.buildActivity(PlayerWebActivity.class, intent(cid, type, path, log)).setup().get();
	}

	/**
	 * Shadow of the fragment's WebView, from which the tests read the last URL or HTML data
	 * loaded.
	 */
	private ShadowWebView web(PlayerWebActivity activity) {
		return shadowOf(activity.webFragment.webView);
	}

	@Test
	public void webCoursewareLoadsThePageNamedInTheIndex() throws Exception {
		PlayerWebActivity activity = open("C501", 5, "https://res.example/course/000501/", true);
		assertEquals("网页课件：服务礼仪", ((TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.common_title_name)).getText().toString());
		// Type 5 is started only after the index reply arrives, so the test waits before reading
		// the URL. The URL is the path, then RA/, then the page the index names.
		waitFor(() -> activity.started);
		assertEquals("https://res.example/course/000501/RA/html/pages/start.htm", web(activity).getLastLoadedUrl());
		waitFor(() -> PlayerApi.reports(server, "S1001").size() == 1);
		assertEquals(0, PlayerApi.reports(server, "S1001").get(0).getInt("cmd"));
	}

	@Test
	public void coursewareWithoutLogShowsItsPage() {
		PlayerWebActivity activity = open("C401", 4, "https://res.example/course/000401/", false);
		// Type 4 needs no request: started is already true after setup. The page is HTML wrapping
		// an img of the path plus RA/RAWFILE and the png extension.
		assertTrue(activity.started);
		assertTrue(web(activity).getLastLoadDataWithBaseURL().data.contains("<img src=\"https://res.example/course/000401/RA/RAWFILE.png\" />"));
		// Type 5 still loads its start page when the entity has no learning log.
		PlayerWebActivity page = open("C501", 5, "https://res.example/course/000501/", false);
		waitFor(() -> page.started);
		assertEquals("https://res.example/course/000501/RA/html/pages/start.htm", web(page).getLastLoadedUrl());
	}

	@Test
	public void leavingBeforeTheIndexArrivesStartsNothing() throws Exception {
		// Destroying right after create, before the index reply, must leave started false. The
		// sleep and idle give a late reply and its posted work time to run.
		PlayerWebActivity activity = Robolectric.buildActivity(PlayerWebActivity.class, intent("C501", 5, "https://res.example/course/000501/", true))
				.create().destroy().get();
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.started);
	}

	@Test
	public void aMissingIndexOrOtherTypeShowsTheError() {
		// A course with no index on the stub ends in an alert carrying the web-courseware failure
		// message.
		open("C999", 5, "https://res.example/course/999999/", true);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("访问网页课件失败！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// Type 1 is not handled as web courseware, so the fragment loads an error page instead.
		PlayerWebActivity other = open("C101", 1, "https://res.example/course/000101/", true);
		assertTrue(web(other).getLastLoadDataWithBaseURL().data.contains("加载网页课件失败，请重试"));
	}
}
