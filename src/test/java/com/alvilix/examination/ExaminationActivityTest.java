/*
 * Takes an exam end to end against the stub server. The paper list and module drawer load,
 * choosing a module filters the papers, and one paper is answered, checked and submitted. The
 * ranking screen then pages its results. Each step builds on the last: the paper opened is the one
 * left by the module choice, and the score on the server and in the ranking comes from the answers
 * given. A second test checks the drawer of a group with no modules of its own.
 */
package com.alvilix.examination;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.alvilix.global.AppContext;
import com.alvilix.mlearning.R;
import com.alvilix.ui.XListView;
import com.solbemex.AppTests;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ClassApi;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ExaminationActivityTest {
	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** A second of the display's frames, as a device draws the screen while the drawer slides. */
	private static void frames(View screen) {
		// Sixty steps of 16 ms make about one second. Each step draws the whole decor view into an
		// offscreen ARGB bitmap the size of the screen.
		Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			screen.draw(canvas);
		}
	}

	@Test
	public void moduleChosenPaperTakenScoredAndRanked() {
		StubServer server = AppTests.server();
		AppContext.getAppContext().setLoginInfo(1001, "S1001", "110101199003071233", "张伟", "dev", "k");
		Intent start = new Intent(RuntimeEnvironment.getApplication(), ExaminationActivity.class).putExtra("aid", 11).putExtra("mtype", 0);
		ExaminationActivity exams = Robolectric.buildActivity(ExaminationActivity.class, start).setup().get();
		ListView papers = exams.findViewById(R.id.examination_listview);
		// Two papers before any module is chosen; the drawer then has three rows, the first being
		// the all-modules entry.
		AppTests.waitFor(() -> papers.getAdapter().getCount() == 2);
		ListView modules = (ListView) exams.getFragmentManager().findFragmentById(R.id.examination_module_drawer).getView();
		AppTests.waitFor(() -> modules.getAdapter() != null && modules.getAdapter().getCount() == 3);
		// Rows are built straight from the adapter, so their texts can be read without laying out
		// or scrolling the list.
		View all = modules.getAdapter().getView(0, null, modules);
		assertEquals("所有模块", ((TextView) all.findViewById(R.id.examination_module_name)).getText().toString());
		assertEquals("试卷数：1", ((TextView) modules.getAdapter().getView(1, null, modules).findViewById(R.id.examination_module_info)).getText().toString());

		assertEquals("所有模块", exams.getActionBar().getTitle().toString());
		View screen = exams.getWindow().getDecorView();
		((DrawerLayout) exams.findViewById(R.id.examination_drawer_layout)).openDrawer(GravityCompat.START);
		frames(screen);
		// Choosing the second row narrows the papers to one and changes the action bar title to
		// that module's name.
		modules.performItemClick(modules.getAdapter().getView(1, null, modules), 1, 1);
		AppTests.waitFor(() -> papers.getAdapter().getCount() == 1);
		frames(screen); // the drawer closes
		assertEquals("安全知识", exams.getActionBar().getTitle().toString());
		View paper = papers.getAdapter().getView(0, null, papers);
		assertEquals("安全知识测验", ((TextView) paper.findViewById(R.id.examination_paper_name)).getText().toString());
		assertEquals("3题，10分", ((TextView) paper.findViewById(R.id.examination_paper_point)).getText().toString());
		paper.performClick();
		// Robolectric does not launch the started activity, so the test screen is built from the
		// intent the paper click started.
		ExaminationTestActivity test = Robolectric.buildActivity(ExaminationTestActivity.class, shadowOf(exams).getNextStartedActivity()).setup().get();
		AppTests.waitFor(() -> text(test, R.id.examination_question_info).equals("第1题/共3题"));
		assertEquals("灭火器压力表的指针应在哪个区域", text(test, R.id.examination_question_content));

		// Submitting with only the first of three questions answered is refused with the
		// not-finished toast.
		test.findViewById(R.id.examination_question_layout_2).performClick(); // right
		shadowOf(test).clickMenuItem(R.id.examination_submit);
		assertEquals("您尚未完成试卷，请完成后再提交！", ShadowToast.getTextOfLatestToast());
		test.findViewById(R.id.examination_question_next).performClick();
		test.findViewById(R.id.examination_question_layout_1).performClick(); // multiple: 1,2 is wrong (1,3)
		test.findViewById(R.id.examination_question_layout_2).performClick();
		test.findViewById(R.id.examination_question_next).performClick();
		// With all three answered, submit asks for confirmation in a dialog instead of a toast.
		test.findViewById(R.id.examination_question_layout_1).performClick(); // right
		shadowOf(test).clickMenuItem(R.id.examination_submit);
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("提交试卷", shadowOf(confirm).getTitle().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTests.waitFor(() -> "试卷已经提交，您可以预览你的答题结果".equals(ShadowToast.getTextOfLatestToast()));
		// The stub server recorded a score of 6 for paper 401 and learner 1001 from these answers.
		assertEquals(6, ClassApi.examScore(server, 401, 1001));
		// the login parameters go over TLS: modules and papers, questions and answers, ranking below
		assertTrue(server.overTls("ml.example/interfaces/op_exam.ashx") && server.overTls("learning.example/interfaces/op_exam.ashx"));
		// After submitting, each question shows its result: the first is right, and the second
		// names the correct options.
		assertEquals("回答正确！", text(test, R.id.examination_question_result));
		test.findViewById(R.id.examination_question_next).performClick();
		assertEquals("回答错误，正确答案是：A,C", text(test, R.id.examination_question_result));
		shadowOf(test).clickMenuItem(R.id.examination_submit);
		// A second submit is refused with a toast instead of sending the answers again.
		assertEquals("您已提交，无需重复提交！", ShadowToast.getTextOfLatestToast());

		shadowOf(exams).clickMenuItem(R.id.examination_ranking);
		Intent rank = shadowOf(exams).getNextStartedActivity();
		assertEquals(21, rank.getIntExtra("mid", -1));
		ExaminationRankingActivity ranking = Robolectric.buildActivity(ExaminationRankingActivity.class, rank).setup().get();
		XListView list = ranking.findViewById(R.id.examination_ranking_listview);
		// The ranking list wraps its adapter for header and footer, so rows are counted on the
		// wrapped adapter: 10 at first, 12 after loading more.
		AppTests.waitFor(() -> list.getAdapter() != null && ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 10);
		// The last row of the outer adapter is the footer, and clicking it loads the next page.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick(); // load more
		AppTests.waitFor(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 12);
		// Row 5 belongs to the logged-in learner, with score 6 and rank 6.
		View mine = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(5, null, list);
		assertEquals("张伟", ((TextView) mine.findViewById(R.id.examination_ranking_name)).getText().toString());
		assertEquals("6", ((TextView) mine.findViewById(R.id.examination_ranking_score)).getText().toString());
		assertEquals("6", ((TextView) mine.findViewById(R.id.examination_ranking_num)).getText().toString());
		assertTrue(server.overTls("learning.example/interfaces/op_exam.ashx"));
	}

	@Test
	public void aGroupWithoutModulesListsAllModulesOnce() {
		AppTests.server();
		AppContext.getAppContext().setLoginInfo(1001, "S1001", "110101199003071233", "张伟", "dev", "k");
		// Group 99 has no modules of its own, yet the drawer shows exactly one row, the
		// all-modules entry, with no duplicate.
		Intent start = new Intent(RuntimeEnvironment.getApplication(), ExaminationActivity.class).putExtra("aid", 99).putExtra("mtype", 0);
		ExaminationActivity exams = Robolectric.buildActivity(ExaminationActivity.class, start).setup().get();
		ListView modules = (ListView) exams.getFragmentManager().findFragmentById(R.id.examination_module_drawer).getView();
		AppTests.waitFor(() -> modules.getAdapter() != null && modules.getAdapter().getCount() > 0);
		assertEquals(1, modules.getAdapter().getCount());
	}
}
