/*
 * Opens room 501's question list and waits until the stub server's two questions fill the wrapped
 * adapter. It then checks that the add button opens the ask screen for the same room and that the
 * back button closes the list.
 */
package com.alvilix.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.alvilix.global.AppContext;
import com.alvilix.mlearning.R;
import com.alvilix.questionanswer.QuestionAddActivity;
import com.alvilix.questionanswer.QuestionAnswerEntity;
import com.alvilix.ui.XListView;
import com.solbemex.AppTests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GroupQuestionActivityTest {
	@Test
	public void listsTheRoomsQuestionsAndAsksInTheRoom() {
		AppTests.server();
		AppContext.getAppContext().setLoginInfo(1001, "S1001", "110101199003071233", "张伟", "dev", "k");
		GroupQuestionActivity activity = Robolectric.buildActivity(GroupQuestionActivity.class,
				new Intent().putExtra("roomid", 501)).setup().get();
		XListView list = activity.findViewById(R.id.qa_xListView);
		// XListView wraps the adapter for its header and footer, so questions are counted on the
		// wrapped adapter.
		AppTests.waitFor(() -> list.getAdapter() != null && ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 2);
		ListAdapter questions = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		assertEquals("培训期间住宿怎么安排", ((QuestionAnswerEntity) questions.getItem(0)).getQtitle());

		activity.findViewById(R.id.qa_img_addquestion).performClick();
		Intent ask = shadowOf(activity).getNextStartedActivity();
		assertEquals(QuestionAddActivity.class.getName(), ask.getComponent().getClassName());
		// The default of 0 makes a missing roomid extra fail here, so the question is asked in
		// room 501.
		assertEquals(501, ask.getIntExtra("roomid", 0));
		activity.findViewById(R.id.qa_back).performClick();
		assertTrue(activity.isFinishing());
	}
}
