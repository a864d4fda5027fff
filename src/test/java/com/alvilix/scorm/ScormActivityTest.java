package com.alvilix.scorm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.alvilix.mlearning.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ScormActivityTest {
	private ScormActivity open(int type, String url) {
		Intent intent = new Intent().putExtra("id", "77").putExtra("type", type).putExtra("local", false).putExtra("name", "安全课程").putExtra("url", url);
		return Robolectric.buildActivity(ScormActivity.class, intent).setup().get();
	}

	@Test
	public void loadsTheCourseWithTheScormApi() {
		ScormActivity activity = open(5, "http://media.example/public/000/000077/index.htm");
		ShadowWebView web = shadowOf(activity.webView);
		assertEquals("http://media.example/public/000/000077/index.htm", web.getLastLoadedUrl());
		assertEquals("安全课程", ((TextView) activity.findViewById(R.id.scorm_title)).getText().toString());
		assertTrue(web.getJavascriptInterface("API") == activity.api);
		assertTrue(web.getLastLoadedUrl() != null && activity.webView.getSettings().getJavaScriptEnabled());

		ScormActivity image = open(7, "http://media.example/public/000/000077/1/sd/");
		assertTrue(shadowOf(image.webView).getLastLoadDataWithBaseURL().data.contains("<img src=\"http://media.example/public/000/000077/1/sd/file.jpg\""));
		assertEquals("http://media.example/public/000/000077/1/sd/file.txt", shadowOf(open(6, "http://media.example/public/000/000077/1/sd/").webView).getLastLoadedUrl());
	}

	@Test
	public void lastErrorReadsAsItsStringOnceThenClears() {
		ScormApi api = new ScormApi();
		api.errorCode = 301;
		assertEquals("Not initialized", api.LMSGetErrorString(api.LMSGetLastError()));
		assertEquals("No error", api.LMSGetErrorString(api.LMSGetLastError()));
		assertEquals("Unknown Error", api.LMSGetErrorString("999"));
		assertEquals("", api.LMSInitialize(""));
	}
}
