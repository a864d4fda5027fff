/*
 * Tests the question-and-answer screens against the stub server. QuestionAnswerActivity lists
 * questions in hot, new and all tabs through QuestionAnswerHelper. QuestionAddActivity posts a
 * question after a confirm dialog, and QuestionAnswerDetailActivity lists and posts answers. Lists
 * load twenty rows at a time, and the footer row loads more. The helper keeps a cache file per tab
 * and reports to its Handler through msg.arg1. Login is set in AppContext before each test, so
 * requests carry S1001 unless a test replaces it.
 */
package com.alvilix.questionanswer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alvilix.global.AppContext;
import com.alvilix.mlearning.R;
import com.alvilix.ui.XListView;
import com.solbemex.AppTests;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.QaApi;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class QuestionAnswerTest {
	/**
	 * List request template: the format slots take bqid, aqid, roomid and the order type, and ps
	 * fixes the page at twenty rows.
	 */
	private static final String LIST_URL = "http://qa-server.example/qacenter/fetch.ashx?stuid=S1001&cmd=getquestions&ps=20&bqid=%d&aqid=%d&roomid=%d&order_type=%s";
	private StubServer server;
	/**
	 * List activity under test; questions() and loadMore() read it, so each test sets it before
	 * calling them.
	 */
	private QuestionAnswerActivity tab;

	@Before
	public void logIn() {
		server = AppTests.server();
		AppContext.getAppContext().setLoginInfo(1001, "S1001", "110101199003071233", "张伟", "dev", "k");
	}

	/**
	 * Returns the list's own adapter from inside the XListView's header/footer wrapper, or null
	 * while no adapter is set.
	 */
	private ListAdapter questions() {
		XListView list = tab.findViewById(R.id.qa_xListView);
		return list.getAdapter() == null ? null : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** Waits for count rows and returns the qids of the first and the last. */
	private String firstAndLast(int count) {
		// Positions are wrapped-adapter positions, so header and footer are not counted; with 20
		// rows the items read are 0 and 19.
		AppTests.waitFor(() -> questions() != null && questions().getCount() == count);
		return ((QuestionAnswerEntity) questions().getItem(0)).getQid() + ".." + ((QuestionAnswerEntity) questions().getItem(count - 1)).getQid();
	}

	/**
	 * The last position of the wrapping adapter is the footer, and clicking it requests the next
	 * page.
	 */
	private void loadMore() {
		XListView list = tab.findViewById(R.id.qa_xListView);
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
	}

	@Test
	public void eachTabListsTheServersQuestionsInItsOrderAndPagesFurther() {
		tab = Robolectric.buildActivity(QuestionAnswerActivity.class).setup().get();
		assertEquals("13..21", firstAndLast(20)); // hot: by access count
		View row = questions().getView(0, null, tab.findViewById(R.id.qa_xListView));
		assertEquals("安全用电要注意什么", ((TextView) row.findViewById(R.id.qa_txttitle)).getText().toString());
		assertEquals("李娜", ((TextView) row.findViewById(R.id.qa_txtusername)).getText().toString());
		loadMore();
		assertEquals("13..1", firstAndLast(23)); // the rest: below the smallest qid shown
		// Resetting makes the wait see a new toast rather than a stale one; the third page finds
		// nothing more.
		ShadowToast.reset();
		loadMore();
		AppTests.waitFor(() -> "没有更多数据了噢！".equals(ShadowToast.getTextOfLatestToast()));

		// Switching to the new tab reloads from the server and marks the tab selected with its
		// highlight color and selected icon.
		tab.findViewById(R.id.qa_img_new).performClick();
		assertEquals("23..4", firstAndLast(20));
		assertEquals(0xFFFF6000, ((TextView) tab.findViewById(R.id.qa_text_new)).getCurrentTextColor());
		assertEquals(R.drawable.default_icon_finish_f, shadowOf(((ImageView) tab.findViewById(R.id.qa_img_new)).getDrawable()).getCreatedFromResId());
		loadMore();
		assertEquals("23..1", firstAndLast(23));
		// Here the all tab gives the same first page as new, from 23 down to 4.
		tab.findViewById(R.id.qa_img_all).performClick();
		assertEquals("23..4", firstAndLast(20));
		tab.findViewById(R.id.qa_img_hot).performClick(); // from the hot tab's cache file: its first page
		assertEquals("13..21", firstAndLast(20));
	}

	@Test
	public void askingStoresTheQuestionOnceAndRefusesEmptyFields() throws Exception {
		tab = Robolectric.buildActivity(QuestionAnswerActivity.class).setup().get();
		// The ask button starts QuestionAddActivity with roomid -1, which the stored question
		// keeps.
		tab.findViewById(R.id.qa_img_addquestion).performClick();
		Intent ask = shadowOf(tab).getNextStartedActivity();
		assertEquals(-1, ask.getIntExtra("roomid", 0));
		ActivityController<QuestionAddActivity> controller = Robolectric.buildActivity(QuestionAddActivity.class, ask).setup();
		QuestionAddActivity add = controller.get();
		EditText title = add.findViewById(R.id.qa_editortitle);
		EditText detail = add.findViewById(R.id.qa_editordetail);
		// Sending refuses an empty title, then an empty detail, each with its own toast.
		add.findViewById(R.id.qa_img_send).performClick();
		assertEquals("标题是空的哦!", ShadowToast.getTextOfLatestToast());
		// The title and detail contain %, ?, & and spaces, and the stored record must match them
		// exactly, so these characters must survive the request.
		title.setText("EMS 100% 能到?");
		add.findViewById(R.id.qa_img_send).performClick();
		assertEquals("内容是空的哦!", ShadowToast.getTextOfLatestToast());

		detail.setText("寄往 A&B 区");
		add.findViewById(R.id.qa_img_send).performClick();
		// With both fields filled, sending first asks for confirmation, and the positive button
		// posts the question.
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTests.waitFor(() -> "添加成功！".equals(ShadowToast.getTextOfLatestToast()));
		// On success the title field is cleared.
		assertEquals("", title.getText().toString());
		JSONObject stored = QaApi.askedQuestion(server, "EMS 100% 能到?");
		assertEquals("寄往 A&B 区", stored.getString("qinfo"));
		assertEquals("S1001", stored.getString("stuid"));
		assertEquals(-1, stored.getInt("roomid"));

		controller.pause().stop().restart().start().resume(); // the user leaves and comes back
		title.setText("EMS 100% 能到?");
		detail.setText("再问一次");
		// After the restart, the same title is refused by the server with the duplicate-name
		// toast.
		add.findViewById(R.id.qa_img_send).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTests.waitFor(() -> "已存在相同名称问题！".equals(ShadowToast.getTextOfLatestToast()));

		// The new tab then lists the stored question first, still twenty rows to a page.
		tab.findViewById(R.id.qa_img_new).performClick();
		AppTests.waitFor(() -> questions() != null && questions().getCount() == 20
				&& "EMS 100% 能到?".equals(((QuestionAnswerEntity) questions().getItem(0)).getQtitle()));
	}

	@Test
	public void theDetailListsTheAnswersAndAPostedAnswerRaisesTheCount() throws Exception {
		tab = Robolectric.buildActivity(QuestionAnswerActivity.class).setup().get();
		firstAndLast(20);
		View row = questions().getView(4, null, tab.findViewById(R.id.qa_xListView)); // qid 23
		ImageView head = row.findViewById(R.id.qa_imghead);
		// The row's head image must have loaded, since the click passes it to the detail screen as
		// a parcelable extra.
		AppTests.waitFor(() -> head.getDrawable() != null);
		row.performClick();
		Intent open = shadowOf(tab).getNextStartedActivity();
		// account carries the answer count as text: 2 here, which the detail screen shows and
		// raises to 3 after a post.
		assertEquals("2", open.getStringExtra("account"));
		assertNotNull(open.getParcelableExtra("imghead"));

		QuestionAnswerDetailActivity detail = Robolectric.buildActivity(QuestionAnswerDetailActivity.class, open).setup().get();
		assertEquals("如何报名技能竞赛", ((TextView) detail.findViewById(R.id.qa_txttitle_detail)).getText().toString());
		ListView answers = detail.findViewById(R.id.qa_contensitem_List);
		AppTests.waitFor(() -> answers.getAdapter().getCount() == 2);
		View first = answers.getAdapter().getView(0, null, answers);
		assertEquals("向所在分公司培训部报名。", ((TextView) first.findViewById(R.id.qa_coment_contents)).getText().toString());
		assertEquals("李娜", ((TextView) first.findViewById(R.id.qa_comment_username)).getText().toString());

		// The comment button reveals the input panel, and sending it empty is refused with a
		// toast.
		detail.findViewById(R.id.qa_img_comment).performClick();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.qa_comment_scanner).getVisibility());
		detail.findViewById(R.id.qa_imgbtnsend_detail).performClick();
		assertEquals("评论内容不能为空!", ShadowToast.getTextOfLatestToast());
		((EditText) detail.findViewById(R.id.qa_scannercomments_detail)).setText("我也想报名 (2人)");
		// A posted answer is appended, the count goes from 2 to 3, the panel hides, and the
		// progress dialog is dismissed.
		detail.findViewById(R.id.qa_imgbtnsend_detail).performClick();
		AppTests.waitFor(() -> answers.getAdapter().getCount() == 3);
		assertEquals("3", ((TextView) detail.findViewById(R.id.qa_txtcommentscount)).getText().toString());
		assertEquals(View.GONE, detail.findViewById(R.id.qa_comment_scanner).getVisibility());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The server keeps the answers in posting order, ending with the new one.
		assertEquals(Arrays.asList("向所在分公司培训部报名。", "报名通知会发在资讯里。", "我也想报名 (2人)"), QaApi.answerTexts(server, 23));
	}

	@Test
	public void withoutAKnownUserNothingIsStoredAndTheErrorsShow() throws Exception {
		// S1009 is unknown to the stub, so the question post fails and nothing is stored.
		AppContext.getAppContext().setLoginInfo(1009, "S1009", "", "", "dev", "k");
		QuestionAddActivity add = Robolectric.buildActivity(QuestionAddActivity.class).setup().get();
		((EditText) add.findViewById(R.id.qa_editortitle)).setText("无人认领");
		((EditText) add.findViewById(R.id.qa_editordetail)).setText("内容");
		add.findViewById(R.id.qa_img_send).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTests.waitFor(() -> "添加失败！".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(QaApi.askedQuestion(server, "无人认领"));

		Intent open = new Intent().putExtra("qid", 23).putExtra("account", "2");
		// Opened directly with only qid and account, the detail screen's answer load for this user
		// also ends in the network-error toast.
		QuestionAnswerDetailActivity detail = Robolectric.buildActivity(QuestionAnswerDetailActivity.class, open).setup().get();
		AppTests.waitFor(() -> "网络异常!".equals(ShadowToast.getTextOfLatestToast()));
		detail.findViewById(R.id.qa_img_comment).performClick();
		((EditText) detail.findViewById(R.id.qa_scannercomments_detail)).setText("匿名回答");
		// Resetting makes the wait below see the error from posting, not the one from loading.
		ShadowToast.reset();
		detail.findViewById(R.id.qa_imgbtnsend_detail).performClick();
		AppTests.waitFor(() -> "网络异常!".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// A failed post leaves the count at the account value, 2.
		assertEquals("2", ((TextView) detail.findViewById(R.id.qa_txtcommentscount)).getText().toString());

		ShadowToast.reset(); // a status other than 200 shows too
		// Starts the detail's request thread directly against a path the stub does not serve.
		detail.new QADetailThreadTask(QuestionAnswerDetailActivity.QADetailHelper.METHOD_TYPE_GET, "http://qa.example/qacenter/none.ashx").start();
		AppTests.waitFor(() -> "网络异常!".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void theHelperStampsEachLoadAndReadsACacheFileOnlyWhenWhole() throws Exception {
		// Records msg.arg1 of each message the helper sends, in the order the main Looper delivers
		// them.
		List<Integer> notes = new ArrayList<>();
		Handler handler = new Handler(Looper.getMainLooper(), msg -> notes.add(msg.arg1));
		File dir = cacheDir();
		QuestionAnswerHelper helper = new QuestionAnswerHelper();
		helper.init(handler, 7, LIST_URL, dir.getPath(), -1);
		// Before any load the refresh time is empty.
		assertEquals("", helper.getrefresh_time());
		helper.refresh();
		AppTests.waitFor(() -> notes.contains(QuestionAnswerHelper.HANDLER_NOTIFY_SYNC));
		// A server load stamps the refresh time as year, month and day, then two spaces, then
		// hours, minutes and seconds.
		assertTrue(helper.getrefresh_time(), helper.getrefresh_time().matches("\\d{4}年\\d{2}月\\d{2}日  \\d{2}:\\d{2}:\\d{2}"));
		assertEquals(4, helper.getqid()); // hot: the smallest qid shown

		// A 100-byte file under the new tab's cache name is not taken as a cache. The tab loads
		// from the server (SYNC) and rewrites the file, which then exceeds 512 bytes.
		try (FileOutputStream out = new FileOutputStream(new File(dir, QuestionAnswerHelper.filename_new))) {
			out.write(new byte[100]); // shorter than the header: not a cache
		}
		notes.clear();
		helper.queary_tab_local(QuestionAnswerHelper.REQUEST_ORDER_TYPE_NEW);
		AppTests.waitFor(() -> notes.contains(QuestionAnswerHelper.HANDLER_NOTIFY_SYNC));
		assertEquals(23, helper.getList(0).get(0).getQid());
		assertTrue(new File(dir, QuestionAnswerHelper.filename_new).length() > 512);
		notes.clear();
		// The hot tab's file from the refresh above is whole, so switching to it sends only CACHE
		// and shows 13 first, with no request.
		helper.queary_tab_local(QuestionAnswerHelper.REQUEST_ORDER_TYPE_HOT);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(QuestionAnswerHelper.HANDLER_NOTIFY_CACHE), notes);
		assertEquals(13, helper.getList(0).get(0).getQid());
	}

	@Test
	public void aReplyForTheTabBeforeOrTheHelperBeforeFreeIsDropped() throws Exception {
		List<Integer> notes = new ArrayList<>();
		Handler handler = new Handler(Looper.getMainLooper(), msg -> notes.add(msg.arg1));
		File dir = cacheDir();
		QuestionAnswerHelper helper = new QuestionAnswerHelper();
		helper.init(handler, 7, LIST_URL, dir.getPath(), -1);
		// A tab switch made while the hot refresh is running takes over: only one SYNC arrives,
		// and the list shows the new tab with 23 first.
		helper.refresh(); // hot
		helper.queary_tab_local(QuestionAnswerHelper.REQUEST_ORDER_TYPE_NEW); // no cache file: loads
		AppTests.waitFor(() -> notes.contains(QuestionAnswerHelper.HANDLER_NOTIFY_SYNC));
		// The sleep and idle give a late hot reply time to be delivered, so that its absence is
		// really checked.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(QuestionAnswerHelper.HANDLER_NOTIFY_SYNC), notes);
		assertEquals(23, helper.getList(0).get(0).getQid());

		helper.refresh();
		// Freeing and re-initialising between refresh and its reply drops that reply: the list
		// stays empty and nothing is requesting.
		helper.free(0);
		helper.init(handler, 7, LIST_URL, dir.getPath(), -1);
		Thread.sleep(1000);
		assertTrue(helper.getList(0).isEmpty());
		assertFalse(helper.getRequesting());

		// a status other than 200 is retried, then reported once
		notes.clear();
		QuestionAnswerHelper missing = new QuestionAnswerHelper();
		missing.init(handler, 7, LIST_URL.replace("fetch.ashx", "none.ashx"), dir.getPath(), -1);
		missing.refresh();
		// Only once requesting has ended is the single NEWWORK_ERROR note checked; the sleep and
		// idle make sure no second note follows.
		AppTests.waitFor(() -> !missing.getRequesting());
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(QuestionAnswerHelper.HANDLER_NOTIFY_NEWWORK_ERROR), notes);
	}

	/**
	 * Cache directory under external storage that the helper is given; mkdirs makes it exist, so
	 * test files can be written before any load.
	 */
	private static File cacheDir() {
		File dir = new File(Environment.getExternalStorageDirectory(), "/ZYWY/QUESTIONANWSER");
		dir.mkdirs();
		return dir;
	}
}
