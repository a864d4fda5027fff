/*
 * Checks TransferService through its binder, with no activity involved. start builds and binds a
 * fresh service, and the After hook destroys whichever controller is current, so a test that
 * destroys it mid-way must set the field to null. Progress is polled with AppTests.waitFor, and
 * has matches a course id and status within a query result. Restarts destroy the controller and
 * call start again, showing that task states come back from storage, not from the old service
 * object. Two tests rewrite a task's stored file record through TransferDao to point its download
 * at a special server.
 */
package com.alvilix.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import com.solbemex.AppTests;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import stubserver.ClassApi;
import stubserver.StubServer;

/** Download rules: files by type, the two-slot queue, stop and start, states kept over a restart. */
@RunWith(RobolectricTestRunner.class)
public class TransferServiceTest {
	/**
	 * Replaced on each start, so after a restart the hook destroys only the newest service.
	 */
	private ServiceController<TransferService> controller;

	private TransferService.TransferBinder start() {
		controller = Robolectric.buildService(TransferService.class).create();
		return (TransferService.TransferBinder) controller.get().onBind(new Intent());
	}

	@After
	public void stop() {
		if (controller != null)
			controller.destroy();
	}

	/**
	 * Linear scan: true at the first task whose id and status both match, false for an empty list.
	 */
	private static boolean has(List<TransferTask> tasks, String id, int status) {
		for (TransferTask task : tasks)
			if (task.courseid.equals(id) && task.status == status)
				return true;
		return false;
	}

	@Test
	public void csfCourseDownloadsItsThreeFilesAndStaysCompletedAfterRestart() throws Exception {
		AppTests.server();
		TransferService.TransferBinder binder = start();
		assertTrue(binder.appendTask("C102", "安全用电常识", 2));
		// A second append of the same course is refused, and type 4 is refused too; the count of
		// one below shows neither added a task.
		assertFalse(binder.appendTask("C102", "安全用电常识", 2));
		assertFalse(binder.appendTask("C110", "no such type", 4));
		assertEquals(1, binder.queryTask(TransferService.QUERYTYPE_ALL).size());
		// Waits for the completed state and then compares each of the three files byte for byte
		// with what the stub serves.
		AppTests.waitFor(() -> has(binder.queryTask(TransferService.QUERYTYPE_COMPLETED), "C102", TransferTask.TASKSTATUS_COMPLETED));
		File dir = new File(Environment.getExternalStorageDirectory(), "ZYWY/DOWNLOAD/00C102/1/sd");
		for (String name : new String[] { "index.xml", "video.mp4", "screen.mp4" })
			assertArrayEquals(ClassApi.content("/public/00C/00C102/1/sd/" + name), Files.readAllBytes(new File(dir, name).toPath()));

		controller.destroy();
		// A new service instance must report C102 as completed from storage alone.
		TransferService.TransferBinder again = start();
		assertTrue(has(again.queryTask(TransferService.QUERYTYPE_COMPLETED), "C102", TransferTask.TASKSTATUS_COMPLETED));
	}

	@Test
	public void clearingRunningTasksFreesTheirSlotsAndStoppedTasksWaitForStart() throws Exception {
		AppTests.server();
		TransferService.TransferBinder binder = start();
		binder.appendTask("C101", "a", 1);
		binder.appendTask("C105", "b", 1);
		binder.appendTask("C109", "c", 1);
		// Query type 2 covers running, waiting and stopped tasks, as the START, WAIT and later
		// STOP checks on it show.
		AppTests.waitFor(() -> has(binder.queryTask(2), "C101", TransferTask.TASKSTATUS_START));
		// two slots: the third waits
		assertTrue(has(binder.queryTask(2), "C105", TransferTask.TASKSTATUS_START));
		assertTrue(has(binder.queryTask(2), "C109", TransferTask.TASKSTATUS_WAIT));
		binder.stopTask("C109");
		// removeTask(false) leaves no task in any state, the stopped C109 included, so query ALL
		// comes back empty.
		binder.removeTask(false);
		assertEquals(0, binder.queryTask(TransferService.QUERYTYPE_ALL).size());
		// C202 completing shows the cleared running tasks no longer hold either of the two slots.
		binder.appendTask("C202", "e", 1); // a freed slot takes it
		AppTests.waitFor(() -> has(binder.queryTask(1), "C202", TransferTask.TASKSTATUS_COMPLETED));

		binder.appendTask("C201", "d", 1);
		binder.stopTask("C201");
		// Restart while C201 is stopped: it must come back stopped and not be started by the
		// scheduler until startTask.
		controller.destroy();
		TransferService.TransferBinder again = start();
		assertTrue(has(again.queryTask(2), "C201", TransferTask.TASKSTATUS_STOP));
		again.startTask("C201");
		AppTests.waitFor(() -> has(again.queryTask(1), "C201", TransferTask.TASKSTATUS_COMPLETED));
	}

	@Test
	public void aResumedFileFromAServerThatIgnoresTheRangeIsWrittenWhole() throws Exception {
		AppTests.server();
		TransferService.TransferBinder binder = start();
		binder.appendTask("C201", "d", 1);
		binder.stopTask("C201"); // before the first pass of the scheduler
		// 10 bytes kept from before, the rest on a server that answers any range with the whole file
		TransferDao dao = new TransferDao(controller.get());
		// Record 0 of the task gives the local path the download writes to.
		String name = dao.find_info("C201", 0).filename;
		// Ten zero bytes sit in the file as a partial download, and the record written next marks
		// them as kept.
		Files.write(new File(name).toPath(), new byte[10]);
		dao.update_info(new TransferItem("C201", 0, "http://web.example/web/app/img/tab_home.png", name, 0, 10, -1));
		binder.startTask("C201");
		AppTests.waitFor(() -> has(binder.queryTask(1), "C201", TransferTask.TASKSTATUS_COMPLETED));
		try (InputStream icon = StubServer.class.getResourceAsStream("/tabs/tab_home.png")) {
			// Equality with the whole icon shows the old ten bytes were replaced, not kept as a
			// prefix before a full reply.
			assertArrayEquals(icon.readAllBytes(), Files.readAllBytes(new File(name).toPath()));
		}
	}

	@Test
	public void stoppingTheServiceWhileAFileIsAskedForLeavesTheThreadItsDao() throws Exception {
		// No stub server is started; the download's URL is pointed at a local socket below.
		TransferService.TransferBinder binder = start();
		binder.appendTask("C201", "d", 1);
		binder.stopTask("C201");
		TransferDao dao = new TransferDao(controller.get());
		TransferItem item = dao.find_info("C201", 0);
		List<Throwable> crashes = new ArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions thrown on any background thread are collected instead of ending the run; the
		// previous handler comes back in finally.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		// a server that answers only after the service has stopped
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// accept gives up after 15 s if the download thread never connects.
			server.setSoTimeout(15000);
			item.url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getLocalPort() + "/video.mp4";
			dao.update_info(item);
			binder.startTask("C201");
			try (Socket request = server.accept()) {
				// The service is destroyed while the request is held open, and nulling the field
				// keeps the After hook from destroying it twice.
				controller.destroy();
				controller = null;
				// Answering only now means the download thread reads its reply and records it
				// after the service is gone.
				request.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 3\r\n\r\nabc".getBytes());
				// Gives the thread time to finish its work, and to throw if it would, before
				// crashes is checked.
				Thread.sleep(1000);
			}
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		// An empty list means no thread died with an uncaught exception.
		assertEquals(new ArrayList<Throwable>(), crashes);
	}
}
