/*
 * Drives the group questionnaire flow end to end against the stub server. The list screen shows
 * one survey, and a row click starts the detail screen with the survey id as "eid". The detail
 * screen refuses to submit until every question is answered. After a successful submit, the
 * answers stored by the stub are read back and a repeat submit is refused with a toast. A fresh
 * detail screen built from the same intent then shows the saved choice and refuses again. The
 * login is set first, before any screen is built.
 */
package com.alvilix.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alvilix.global.AppContext;
import com.alvilix.mlearning.R;
import com.solbemex.AppTests;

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
public class GroupQuestionnaireActivityTest {
	/**
	 * Inflates a new row view for the position each time and returns its radio group. The row is
	 * never attached to the list, so the test relies on the adapter recording a check made through
	 * this detached view.
	 */
	private static RadioGroup radios(ListView list, int position) {
		return list.getAdapter().getView(position, null, list).findViewById(R.id.questionnaire_radio);
	}

	@Test
	public void questionnaireIsAnsweredSubmittedAndThenShownAsAnswered() throws Exception {
		StubServer server = AppTests.server();
		AppContext.getAppContext().setLoginInfo(1001, "S1001", "110101199003071233", "张伟", "dev", "k");
		Intent start = new Intent(RuntimeEnvironment.getApplication(), GroupQuestionnaireActivity.class).putExtra("aid", 11);
		GroupQuestionnaireActivity surveys = Robolectric.buildActivity(GroupQuestionnaireActivity.class, start).setup().get();
		ListView names = surveys.findViewById(R.id.activity_questionnaire_list);
		AppTests.waitFor(() -> names.getAdapter().getCount() == 1);
		android.view.View row = names.getAdapter().getView(0, null, names);
		assertEquals("培训满意度调查", ((TextView) row.findViewById(R.id.questionnaire_name)).getText().toString());
		row.performClick();
		Intent open = shadowOf(surveys).getNextStartedActivity();
		assertEquals(301, open.getIntExtra("eid", -1));

		GroupQuestionnaireDetailActivity detail = Robolectric.buildActivity(GroupQuestionnaireDetailActivity.class, open).setup().get();
		ListView list = detail.findViewById(R.id.qa_xListView);
		AppTests.waitFor(() -> list.getAdapter().getCount() == 2);
		android.view.View first = list.getAdapter().getView(0, null, list);
		assertEquals("1. 您对本次培训的总体评价", ((TextView) first.findViewById(R.id.questionnaire_title)).getText().toString());
		// Option labels are read by child index: child 1 of the first question's group holds the
		// middle answer text.
		assertEquals("一般", ((RadioButton) radios(list, 0).getChildAt(1)).getText().toString());

		// Only question 1 is answered here, so the submit below must be refused with the
		// incomplete-survey dialog instead of sending anything.
		radios(list, 0).check(1);
		detail.findViewById(R.id.qa_submit).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("请完成调查问卷的所有题目再提交", shadowOf(dialog).getMessage().toString());
		dialog.dismiss();
		// The expected map below pairs question 1 with 1 and question 2 with 2, which are the ids
		// passed to check, so the checked id is what gets sent as the answer.
		radios(list, 1).check(2);
		detail.findViewById(R.id.qa_submit).performClick();
		AppTests.waitFor(() -> "问卷调查结果已经提交".equals(ShadowToast.getTextOfLatestToast()));
		// Reads what the stub stored for survey 301 under that identity number, keyed by question
		// number.
		assertEquals("{\"1\":1,\"2\":2}", ClassApi.surveyAnswers(server, 301, "110101199003071233").toString());
		// The refusal is asserted right after the click with no waiting, so the already-submitted
		// check happens on the main thread without a request.
		detail.findViewById(R.id.qa_submit).performClick();
		assertEquals("提交无效，您已经提交过问卷调查！", ShadowToast.getTextOfLatestToast());

		// A new screen from the same intent reloads the survey. Question 2's saved answer (id 2)
		// shows as its second button (child index 1) being checked.
		GroupQuestionnaireDetailActivity again = Robolectric.buildActivity(GroupQuestionnaireDetailActivity.class, open).setup().get();
		ListView shown = again.findViewById(R.id.qa_xListView);
		AppTests.waitFor(() -> shown.getAdapter().getCount() == 2);
		assertTrue(((RadioButton) radios(shown, 1).getChildAt(1)).isChecked());
		// The refusal holds for a new screen instance too, not only the one that submitted.
		again.findViewById(R.id.qa_submit).performClick();
		assertEquals("提交无效，您已经提交过问卷调查！", ShadowToast.getTextOfLatestToast());
	}
}
