/*
 * Tests ScormActivity as it is reached from a course row in LearningDetailActivity, where tapping
 * the picture starts it. It loads web courses by URL with a JavaScript object bound as API, images
 * as HTML data, and text files by URL. A second test drives ScormApi's error-code handling
 * directly, without an activity.
 */
package com.alvilix.scorm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.alvilix.learning.LearningDetailActivity;
import com.alvilix.learning.LearningDetailActivityTest;
import com.alvilix.mlearning.R;
import com.solbemex.AppTests;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ScormActivityTest {
	/** Opens what a tap on the picture of this course row starts, with LearningDetailActivity's extras. */
	private ScormActivity open(String cid, String name, String type) {
		// The stub server must be running before the detail screen reads the course. The Intent
		// the image click produced is the next one started on the detail's shadow.
		AppTests.server();
		Intent row = LearningDetailActivityTest.course(cid, name, type, 30);
		LearningDetailActivity detail = Robolectric.buildActivity(LearningDetailActivity.class, row).setup().get();
		detail.findViewById(R.id.learning_detail_image).performClick();
		return Robolectric.buildActivity(ScormActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
	}

	@Test
	public void loadsTheCoursePageWithTheScormApi() throws Exception {
		ScormActivity activity = open("C103", "邮政普遍服务", "WEB");
		ShadowWebView web = shadowOf(activity.webView);
		assertEquals("http://media.example/public/C103/", web.getLastLoadedUrl());
		assertEquals("邮政普遍服务", ((TextView) activity.findViewById(R.id.scorm_title)).getText().toString());
		// The same ScormApi instance is bound as API, and JavaScript is enabled so the course page
		// can reach it.
		assertTrue(web.getJavascriptInterface("API") == activity.api);
		assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
		// Fetching the loaded URL over HTTP confirms the stub serves a page that contains the
		// course name.
		HttpURLConnection page = (HttpURLConnection) new URL(web.getLastLoadedUrl()).openConnection();
		assertEquals(200, page.getResponseCode());
		assertTrue(new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("邮政普遍服务"));

		ScormActivity image = open("C113", "营业厅布局", "IMAGE");
		// IMAGE wraps file.jpg from the course folder in an img tag, and TXT loads file.txt
		// directly.
		assertTrue(shadowOf(image.webView).getLastLoadDataWithBaseURL().data.contains("<img src=\"http://media.example/public/C113/file.jpg\""));
		assertEquals("http://media.example/public/C114/file.txt", shadowOf(open("C114", "服务用语", "TXT").webView).getLastLoadedUrl());
	}

	@Test
	public void lastErrorReadsAsItsStringOnceThenClears() {
		ScormApi api = new ScormApi();
		// Error 301 reads once as its string; LMSGetLastError then clears it, so the second read
		// gives no error. An unknown code such as 999 reads as unknown, and LMSInitialize answers
		// an empty string.
		api.errorCode = 301;
		assertEquals("Not initialized", api.LMSGetErrorString(api.LMSGetLastError()));
		assertEquals("No error", api.LMSGetErrorString(api.LMSGetLastError()));
		assertEquals("Unknown Error", api.LMSGetErrorString("999"));
		assertEquals("", api.LMSInitialize(""));
	}
}
