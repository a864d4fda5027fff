/*
 * Tests the course detail screen against the stub server. The screen shows the duration, hides an
 * empty description, loads comments, and shows a newly posted comment first. A like is sent, and a
 * comment submitted while the like is in flight stays in the text box. Other tests load an older
 * comment page, check that like and comment do nothing without a login, and check the extras sent
 * to the player and transfer screens. `course` builds the intent the screen reads from.
 */
package com.alvilix.learning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvilix.global.AppContext;
import com.alvilix.mlearning.R;
import com.alvilix.player.PlayerActivity;
import com.alvilix.transfer.TransferActivity;
import com.solbemex.AppTests;

import java.net.URL;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.LegacyApi;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LearningDetailActivityTest {
	/** The extras a tap on this course in the course list puts. */
	public static Intent course(String cid, String name, String type, int duration) {
		// Only the id, name, type and duration vary; the media path and image url are built from
		// the id, and all other extras are fixed.
		return new Intent(RuntimeEnvironment.getApplication(), LearningDetailActivity.class).putExtra("courseid", cid)
				.putExtra("name", name).putExtra("teacher", "未知").putExtra("description", "").putExtra("duration", duration)
				.putExtra("ranger", "").putExtra("playcount", 10).putExtra("commentcount", 1).putExtra("lovecount", 0)
				.putExtra("type", type).putExtra("path", "http://media.example/public/" + cid + "/").putExtra("label", "新员工培训")
				.putExtra("imgurl", "http://portal.example/picture.axd?imageid=" + cid + "&type=0&m=1&d=l");
	}

	private static Intent course() {
		return course("C101", "消防器材的使用", "VIDEO", 20);
	}

	@Test
	public void postsACommentThatThenAppearsAndAddsALike() throws Exception {
		StubServer server = AppTests.server();
		AppContext.getAppContext().setLoginInfo(1001, "S1001", "110101199003071233", "张伟", "dev", "k");
		LearningDetailActivity detail = Robolectric.buildActivity(LearningDetailActivity.class, course()).setup().get();
		// The duration extra of 20 is shown with a minutes suffix, and the empty description hides
		// its view.
		assertEquals("20分钟", ((TextView) detail.findViewById(R.id.learning_detail_times)).getText().toString());
		assertEquals(View.GONE, detail.findViewById(R.id.learning_detail_description).getVisibility());
		ListView comments = detail.findViewById(R.id.learn_commentitem_List);
		// The stub holds one comment for this course at the start.
		AppTests.waitFor(() -> comments.getAdapter().getCount() == 1);

		detail.findViewById(R.id.learning_detail_img_show_comment).performClick();
		// Submitting with an empty box is refused by a toast before any request.
		detail.findViewById(R.id.learning_detail_submit).performClick();
		assertEquals("评论内容不能为空!", ShadowToast.getTextOfLatestToast());
		((EditText) detail.findViewById(R.id.learn_detail_comments_text)).setText("讲解清楚 & 实用");
		// The text holds an ampersand, which must reach the stub unchanged, as the assertion below
		// checks.
		detail.findViewById(R.id.learning_detail_submit).performClick();
		AppTests.waitFor(() -> comments.getAdapter().getCount() == 2);
		assertEquals(Arrays.asList("讲解清楚 & 实用"), LegacyApi.postedComments(server, "C101"));
		// The new comment comes first and carries the logged-in user's name.
		View newest = comments.getAdapter().getView(0, null, comments);
		assertEquals("讲解清楚 & 实用", ((TextView) newest.findViewById(R.id.learn_comment)).getText().toString());
		assertEquals("张伟", ((TextView) newest.findViewById(R.id.learn_comment_username)).getText().toString());

		detail.findViewById(R.id.learning_detail_img_lovely).performClick();
		// a comment sent while the like is on its way stays in the box
		detail.findViewById(R.id.learning_detail_img_show_comment).performClick();
		((EditText) detail.findViewById(R.id.learn_detail_comments_text)).setText("再看一遍");
		detail.findViewById(R.id.learning_detail_submit).performClick();
		// The text is still there, so this submit was not carried out while the like was pending.
		assertEquals("再看一遍", ((EditText) detail.findViewById(R.id.learn_detail_comments_text)).getText().toString());
		AppTests.waitFor(() -> "增加最爱成功！".equals(ShadowToast.getTextOfLatestToast()));
		// The like request completes once, and the stub counts exactly one like.
		assertEquals(1, LegacyApi.likeCount(server, "C101"));
	}

	@Test
	public void moreCommentsBringTheOlderPage() throws Exception {
		AppTests.server();
		// Adds 21 comments as another user through the stub's add-comment request before the
		// screen opens.
		for (int i = 1; i <= 21; i++)
			new URL("http://portal.example/mobile/fetchdata.ashx?cmd=addcomment&cmt=c" + i + "&cid=C101&uid=1002&unm=x").openStream().close();
		AppContext.getAppContext().setLoginInfo(1001, "S1001", "110101199003071233", "张伟", "dev", "k");
		LearningDetailActivity detail = Robolectric.buildActivity(LearningDetailActivity.class, course()).setup().get();
		ListView comments = detail.findViewById(R.id.learn_commentitem_List);
		// The first page shows 20 comments.
		AppTests.waitFor(() -> comments.getCount() == 20);
		((LearningCommentAdapter) comments.getAdapter()).more();
		AppTests.waitFor(() -> comments.getAdapter().getCount() > 20);
		assertEquals(22, comments.getCount());
		assertEquals("讲得很清楚", ((LearningCommentEntity) comments.getItemAtPosition(21)).getPost());
	}

	@Test
	public void withoutALoginLikeAndCommentDoNothing() {
		AppTests.server();
		LearningDetailActivity detail = Robolectric.buildActivity(LearningDetailActivity.class, course()).setup().get();
		assertEquals("您还没有登录!", ShadowToast.getTextOfLatestToast());
		// Without a login, like and submit start nothing, so the progress bar stays hidden.
		detail.findViewById(R.id.learning_detail_img_lovely).performClick();
		((EditText) detail.findViewById(R.id.learn_detail_comments_text)).setText("很好");
		detail.findViewById(R.id.learning_detail_submit).performClick();
		assertEquals(View.GONE, detail.findViewById(R.id.learning_progressbar).getVisibility());
	}

	@Test
	public void playAndDownloadOpenTheirScreensWithTheCourse() {
		AppTests.server();
		AppContext.getAppContext().setLoginInfo(1001, "S1001", "110101199003071233", "张伟", "dev", "k");
		LearningDetailActivity detail = Robolectric.buildActivity(LearningDetailActivity.class, course()).setup().get();
		// Tapping the image opens the player with the course id, type 1 for the "VIDEO" type
		// string, and the duration in minutes.
		detail.findViewById(R.id.learning_detail_image).performClick();
		Intent play = shadowOf(detail).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("C101", play.getStringExtra("id"));
		assertEquals(1, play.getIntExtra("type", 0));
		assertEquals(20, play.getIntExtra("duration", 0));

		// The detail screen's download sends command 1 and a name built from the course name.
		detail.findViewById(R.id.learning_detail_img_download).performClick();
		Intent down = shadowOf(detail).getNextStartedActivity();
		assertEquals(TransferActivity.class.getName(), down.getComponent().getClassName());
		assertEquals(1, down.getIntExtra("command", 0));
		assertTrue(down.getStringExtra("name").contains("消防"));
	}
}
