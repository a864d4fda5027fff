/*
 * Robolectric tests of YcpxCourseCommentFregment against a logged-in StubServer. Setup hosts the
 * fragment for lesson L01 through YcpxClassTest.host and waits for the first page of ten comments.
 * Each test then drives paging or posting and polls with waitFor until the adapter and the request
 * state settle.
 */
package com.solbemex.ycpx;

import static com.solbemex.AppTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.solbemex.AppTests;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import stubserver.YcpxApi;

@RunWith(RobolectricTestRunner.class)
public class YcpxCourseCommentFregmentTest {
	private StubServer server;
	private YcpxCourseCommentFregment fragment;

	@Before
	public void open() throws Exception {
		server = AppTests.server();
		AppTests.logIn(server);
		YcpxCourseEntity course = new YcpxCourseEntity();
		course.classid = "B01";
		course.lessonid = "L01";
		fragment = YcpxCourseCommentFregment.newInstance(course);
		YcpxClassTest.host(fragment);
		// A count of exactly 10 means a full first page. The highest-numbered seeded comment sits
		// at position 0, so the list runs newest first.
		waitFor(() -> fragment.adapter.getCount() == 10);
	}

	private String comment(int position) {
		return ((YcpxCourseCommentEntity) fragment.adapter.getItem(position)).content;
	}

	@Test
	public void listsPagesOfTenAndStopsAfterAShortPage() {
		assertEquals("学习心得第12条", comment(0));
		fragment.request_server_data(YcpxCourseCommentFregment.REQUEST_TYPE_MORE);
		// Twelve rows after one more-request means the second page held two. Waiting for request
		// to go idle as well keeps the next call from overlapping this one.
		waitFor(() -> fragment.adapter.getCount() == 12 && !fragment.request.isRequesting());
		assertEquals("学习心得第1条", comment(11));
		fragment.request_server_data(YcpxCourseCommentFregment.REQUEST_TYPE_MORE);
		// A page shorter than ten ends paging, so this more-request starts nothing and request is
		// still idle right after the call.
		assertFalse(fragment.request.isRequesting());
	}

	@Test
	public void postsACommentThatComesBackFirstAndRefusesAnEmptyOne() throws Exception {
		fragment.inputContent.setText("!! ... ?");
		fragment.getView().findViewById(com.alvilix.mlearning.R.id.discuess_input_submit).performClick();
		// Text of only punctuation and spaces counts as empty: a toast appears and submitRequest
		// never starts.
		assertEquals("回复内容不可为空！", ShadowToast.getTextOfLatestToast());
		assertFalse(fragment.submitRequest.isRequesting());

		fragment.inputContent.setText("讲得好, 很实用!");
		fragment.getView().findViewById(com.alvilix.mlearning.R.id.discuess_input_submit).performClick();
		waitFor(() -> "评论发送成功！".equals(ShadowToast.getTextOfLatestToast()) && !fragment.request.isRequesting());
		// The stored content has the comma and exclamation mark removed. The list then reloads
		// with the new comment at position 0, and the input box is cleared.
		assertEquals("讲得好 很实用", YcpxApi.comments(server, "L01").get(0).getString("content"));
		assertEquals("张伟", YcpxApi.comments(server, "L01").get(0).getString("uname"));
		assertEquals("讲得好 很实用", comment(0));
		assertEquals("", fragment.inputContent.getText().toString());
	}
}
