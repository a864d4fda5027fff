/*
 * Drives the download screen end to end under Robolectric. The download helper logs in, creates a
 * TransferService and registers its binder on the application shadow, so the screen's bindService
 * reaches that same instance. It then clicks download on a course detail screen and builds
 * TransferActivity from the intent that click started. The tests poll with AppTests.waitFor until
 * list rows and the binder's task states change, then check the bytes written under external
 * storage. Each test destroys the activity before the service it is bound to.
 */
package com.alvilix.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alvilix.global.AppContext;
import com.alvilix.learning.LearningDetailActivity;
import com.alvilix.learning.LearningDetailActivityTest;
import com.alvilix.mlearning.R;
import com.alvilix.player.PlayerActivity;
import com.solbemex.AppTests;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import stubserver.ClassApi;

@RunWith(RobolectricTestRunner.class)
public class TransferActivityTest {
	/**
	 * Set by download; each test destroys it last, after the activity has unbound.
	 */
	private ServiceController<TransferService> service;
	/**
	 * The same binder object serves the screen's bind and the test's direct queries, so both see
	 * one service state.
	 */
	private TransferService.TransferBinder binder;

	/** The download screen as the course detail's download button opens it, bound to the service. */
	private ActivityController<TransferActivity> download(String cid, String name) {
		// Starts and resets the stub server, so course and file requests get replies that start
		// from a known state.
		AppTests.server();
		Application app = RuntimeEnvironment.getApplication();
		AppContext.getAppContext().setLoginInfo(1001, "S1001", "110101199003071233", "张伟", "dev", "k");
		service = Robolectric.buildService(TransferService.class).create();
		// This intent has to match the one the screen binds with, action and package, or the
		// shadow will not hand it this binder.
		Intent bind = new Intent("com.alvilix.transfer.TRANSFERSERVICE").setPackage(app.getPackageName());
		// onBind is called directly rather than through bindService, so the test keeps its own
		// reference to the binder.
		binder = (TransferService.TransferBinder) service.get().onBind(bind);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, TransferService.class), binder);

		Intent course = LearningDetailActivityTest.course(cid, name, "VIDEO", 40);
		LearningDetailActivity detail = Robolectric.buildActivity(LearningDetailActivity.class, course).setup().get();
		detail.findViewById(R.id.learning_detail_img_download).performClick();
		// The transfer screen is built from the intent the detail screen started, so its extras
		// are exactly those the download button sets.
		return Robolectric.buildActivity(TransferActivity.class, shadowOf(detail).getNextStartedActivity()).setup();
	}

	@Test
	public void downloadFromTheCourseDetailCompletesAndPlaysLocally() {
		ActivityController<TransferActivity> controller = download("C105", "火灾逃生演练");
		TransferActivity transfer = controller.get();
		// The list fills only after the service answers the bind and the looper runs, hence the
		// wait before reading the tab label and the row.
		AppTests.waitFor(() -> ((ListView) transfer.findViewById(R.id.task_listview)).getCount() == 1);
		assertEquals("正在下载(1)", ((TextView) transfer.findViewById(R.id.txt_downing)).getText().toString());
		ListView list = transfer.findViewById(R.id.task_listview);
		// A fresh view from the adapter shows the row's state at this moment, when the task has
		// not yet reported progress.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("火灾逃生演练", ((TextView) row.findViewById(R.id.course_title)).getText().toString());
		assertEquals("0%", ((TextView) row.findViewById(R.id.course_percent)).getText().toString());

		// Where the service is expected to write the video for course C105.
		File video = new File(Environment.getExternalStorageDirectory(), "ZYWY/DOWNLOAD/00C105/1/sd/video.mp4");
		// progress reaches the shown row
		AppTests.waitFor(() -> list.getChildCount() == 1 && "100%".equals(((TextView) list.getChildAt(0).findViewById(R.id.course_percent)).getText().toString()));
		// The row reaching 100% on screen does not by itself mean the binder lists the task under
		// query type 1, so that is awaited too before the size check.
		AppTests.waitFor(() -> binder.queryTask(1).size() == 1);
		// 40000 bytes is the full length the stub serves for this file, so a short file shows up
		// here.
		assertEquals(40000, video.length());
		// Switching to the downloaded tab rebinds the same ListView to finished tasks, so position
		// 0 is now the completed course.
		transfer.findViewById(R.id.imgview_down).performClick();
		assertEquals("已下载(1)", ((TextView) transfer.findViewById(R.id.txt_down)).getText().toString());
		row = list.getAdapter().getView(0, null, list);
		assertEquals("火灾逃生演练", ((TextView) row.findViewById(R.id.course_title)).getText().toString());
		row.findViewById(R.id.course_play).performClick();
		// The player gets the course id, name, type 1 as appended, and local true because the file
		// is already on the device.
		Intent play = shadowOf(transfer).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("C105", play.getStringExtra("id"));
		assertEquals("火灾逃生演练", play.getStringExtra("name"));
		assertEquals(1, play.getIntExtra("type", 0));
		assertTrue(play.getBooleanExtra("local", false));
		controller.pause().stop().destroy();
		service.destroy();
	}

	@Test
	public void closedBeforeTheServiceAnswersTheScreenUnbinds() {
		Application app = RuntimeEnvironment.getApplication();
		// No binder is registered here, so the bind never gets an answer; destroying must still
		// release the connection, which the shadow records as one unbound connection.
		Robolectric.buildActivity(TransferActivity.class).create().destroy();
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void pausedDownloadKeepsItsBytesAndStatusAndCompletesWhenStarted() throws Exception {
		ActivityController<TransferActivity> controller = download("C109", "灭火器操作");
		ListView list = controller.get().findViewById(R.id.task_listview);
		AppTests.waitFor(() -> list.getChildCount() == 1);
		// Button is taken from the shown child, not a fresh adapter view, so its label changes as
		// the screen updates it.
		Button button = list.getChildAt(0).findViewById(R.id.course_start);
		assertEquals("暂停", button.getText().toString());
		// Pausing is only tested once the task is really running; a click while it still waits
		// would not exercise stopping an active download.
		AppTests.waitFor(() -> binder.findTask("C109").status == TransferTask.TASKSTATUS_START);
		button.performClick();
		assertEquals("开始", button.getText().toString());
		Thread.sleep(1500); // a pass of the scheduler: the task is not started again
		assertEquals(TransferTask.TASKSTATUS_STOP, binder.findTask("C109").status);

		// Starting again resumes the same task, and the byte compare below shows the kept part and
		// the new part join without gap or overlap.
		button.performClick();
		assertEquals("暂停", button.getText().toString());
		AppTests.waitFor(() -> binder.findTask("C109").status == TransferTask.TASKSTATUS_COMPLETED);
		// the bytes kept at the pause and those fetched after it make the whole file
		File video = new File(Environment.getExternalStorageDirectory(), "ZYWY/DOWNLOAD/00C109/1/sd/video.mp4");
		assertArrayEquals(ClassApi.content("/public/00C/00C109/1/sd/video.mp4"), Files.readAllBytes(video.toPath()));
		controller.pause().stop().destroy();
		service.destroy();
	}
}
