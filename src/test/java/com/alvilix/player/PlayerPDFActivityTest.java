/*
 * Drives PlayerPDFActivity against the stub server. The activity downloads the PDF at the entity's
 * path and shows the current and total pages in the action-bar title. It reports study as cmd 0 on
 * open, cmd 1 heartbeats on a two-minute timer, and cmd 2 on destroy. Time is advanced by idling
 * the main Looper, and the reports are read back from the stub by student id. The order is: open,
 * wait for the pages, then idle.
 */
package com.alvilix.player;

import static com.solbemex.AppTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.alvilix.common.player.PlayerLearningLog;
import com.alvilix.mlearning.R;
import com.solbemex.AppTests;
import com.solbemex.login.LoginEntity;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.PlayerApi;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerPDFActivityTest {
	/**
	 * Stub server and login shared by the helpers; the login supplies the student id and name
	 * written into the learning-log XML.
	 */
	private StubServer server;
	private LoginEntity login;

	@Before
	public void start() throws Exception {
		server = AppTests.server();
		login = AppTests.logIn(server);
	}

	/**
	 * Starts the activity with a type-3 entity whose external field is the learning-log XML for
	 * class CL01, lesson L01 and course C301. The path decides which file the stub serves.
	 */
	private ActivityController<PlayerPDFActivity> open(String path) {
		PlayerEntity entity = new PlayerEntity(4, "C301", 3, "安全生产手册", 0, PlayerLearningLog.getExternalXml(login.stuid,
				login.uname, "", "CL01", "L01", "C301", "F01", "安全生产手册", "", "PDF", "", "dev", 4, 32), "", path, "pdf", "PDF", "PDF", "CL01", "");
		return Robolectric.buildActivity(PlayerPDFActivity.class, new Intent().putExtra("param", entity).putExtra("local", false)).setup();
	}

	/**
	 * Reports the stub has received for S1001; the tests index them in the order they were sent.
	 */
	private List<JSONObject> reports() {
		return PlayerApi.reports(server, "S1001");
	}

	@Test
	public void downloadsTheFileShowsItsPagesAndReportsStudy() throws Exception {
		ActivityController<PlayerPDFActivity> controller = open("https://res.example/course/000301/");
		PlayerPDFActivity activity = controller.get();
		// Right after setup, the progress dialog is up while the download runs; it is cleared to
		// null once the pages show.
		assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof com.alvilix.common.rpc.ServiceRequestProgressDialog);
		TextView title = activity.getSupportActionBar().getCustomView().findViewById(R.id.common_title_name);
		// The title shows the name, the current page and the total. The view counts pages from
		// zero, so jumping to index 2 of 3 reads 3 / 3.
		waitFor(() -> title.getText().toString().equals("安全生产手册 1 / 3"));
		assertEquals(null, activity.progressDialog);
		assertEquals(3, activity.pdfView.getPageCount());
		activity.pdfView.jumpTo(2);
		assertEquals("安全生产手册 3 / 3", title.getText().toString());
		// The open report is cmd 0 and carries the course id, and its external object carries the
		// class id.
		waitFor(() -> reports().size() == 1);
		assertEquals(0, reports().get(0).getInt("cmd"));
		assertEquals("C301", reports().get(0).getString("courseid"));
		assertEquals("CL01", reports().get(0).getJSONObject("external").getString("classid"));

		// a heartbeat every two minutes; after an hour the prompt, and "退出" closes the screen
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		waitFor(() -> reports().size() == 2);
		assertEquals(1, reports().get(1).getInt("cmd"));
		assertTrue(reports().get(1).getInt("studytime") >= 120);
		// Moving startTime back an hour makes the next heartbeat see over an hour of study and
		// raise the continue-or-exit prompt.
		activity.startTime -= 3600 * 1000;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("本课件您已经学习超过1小时，是否继续学习！", shadowOf(prompt).getMessage());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertTrue(prompt == ShadowAlertDialog.getLatestDialog()); // no second prompt over the first
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling lets the posted click work run before isFinishing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		// Destroying sends the closing cmd 2 report. The wait matches any report rather than a
		// count, since extra heartbeats may have arrived first.
		controller.pause().stop().destroy();
		waitFor(() -> reports().stream().anyMatch(report -> report.optInt("cmd") == 2));
	}

	@Test
	public void aMissingFileIsToldAndNotReported() {
		// The stub has no file under 999999, so the download fails with a toast and no open report
		// is sent.
		open("https://res.example/course/999999/");
		waitFor(() -> "获取文档资源失败！".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(reports().isEmpty());
	}
}
