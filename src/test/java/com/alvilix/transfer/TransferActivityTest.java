package com.alvilix.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvilix.global.AppContext;
import com.alvilix.learning.LearningDetailActivity;
import com.alvilix.mlearning.R;
import com.alvilix.player.PlayerActivity;
import com.solbemex.AppTests;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TransferActivityTest {
	@Test
	public void downloadFromTheCourseDetailCompletesAndPlaysLocally() {
		AppTests.server();
		Application app = RuntimeEnvironment.getApplication();
		AppContext.getAppContext().setLoginInfo(1001, "S1001", "110101199003071233", "张伟", "dev", "k");
		ServiceController<TransferService> service = Robolectric.buildService(TransferService.class).create();
		Intent bind = new Intent("com.alvilix.transfer.TRANSFERSERVICE").setPackage(app.getPackageName());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, TransferService.class), service.get().onBind(bind));

		Intent course = new Intent(app, LearningDetailActivity.class).putExtra("courseid", "C105").putExtra("name", "火灾逃生演练")
				.putExtra("teacher", "未知").putExtra("description", "").putExtra("duration", 40).putExtra("ranger", "")
				.putExtra("type", "VIDEO").putExtra("path", "http://media.example/public/C105/").putExtra("label", "新员工培训")
				.putExtra("imgurl", "http://portal.example/picture.axd?imageid=C105&type=0&m=1&d=l");
		LearningDetailActivity detail = Robolectric.buildActivity(LearningDetailActivity.class, course).setup().get();
		detail.findViewById(R.id.learning_detail_img_download).performClick();
		ActivityController<TransferActivity> controller = Robolectric.buildActivity(TransferActivity.class, shadowOf(detail).getNextStartedActivity()).setup();
		TransferActivity transfer = controller.get();
		AppTests.waitFor(() -> ((ListView) transfer.findViewById(R.id.task_listview)).getCount() == 1);
		assertEquals("正在下载(1)", ((TextView) transfer.findViewById(R.id.txt_downing)).getText().toString());
		ListView list = transfer.findViewById(R.id.task_listview);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("火灾逃生演练", ((TextView) row.findViewById(R.id.course_title)).getText().toString());
		assertEquals("0%", ((TextView) row.findViewById(R.id.course_percent)).getText().toString());

		File video = new File(Environment.getExternalStorageDirectory(), "ZYWY/DOWNLOAD/00C105/1/sd/video.mp4");
		// progress reaches the shown row
		AppTests.waitFor(() -> list.getChildCount() == 1 && "100%".equals(((TextView) list.getChildAt(0).findViewById(R.id.course_percent)).getText().toString()));
		AppTests.waitFor(() -> ((TransferService.TransferBinder) service.get().onBind(bind)).queryTask(1).size() == 1);
		assertEquals(40000, video.length());
		transfer.findViewById(R.id.imgview_down).performClick();
		assertEquals("已下载(1)", ((TextView) transfer.findViewById(R.id.txt_down)).getText().toString());
		row = list.getAdapter().getView(0, null, list);
		assertEquals("火灾逃生演练", ((TextView) row.findViewById(R.id.course_title)).getText().toString());
		row.findViewById(R.id.course_play).performClick();
		Intent play = shadowOf(transfer).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("C105", play.getStringExtra("id"));
		assertEquals(1, play.getIntExtra("type", 0));
		assertTrue(play.getBooleanExtra("local", false));
		controller.pause().stop().destroy();
		service.destroy();
	}
}
