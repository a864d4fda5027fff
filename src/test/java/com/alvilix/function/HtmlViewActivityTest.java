/*
 * Checks the web page screen's three ways in. Title and url extras load the url. An empty url with
 * a content extra loads that HTML as data. A VIEW intent loads its link under a fixed title with
 * file access turned off. The second test checks that up in the action bar finishes the screen.
 */
package com.alvilix.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.alvilix.mlearning.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HtmlViewActivityTest {
	private HtmlViewActivity open(Intent intent) {
		return Robolectric.buildActivity(HtmlViewActivity.class, intent).setup().get();
	}

	private WebView web(HtmlViewActivity activity) {
		return activity.findViewById(R.id.function_htmlview_webbrower);
	}

	@Test
	public void showsItsUrlOrContentOrData() {
		HtmlViewActivity page = open(new Intent().putExtra("title", "通知公告").putExtra("url", "http://portal.example/notice/1"));
		assertEquals("通知公告", page.getTitle().toString());
		assertEquals("http://portal.example/notice/1", shadowOf(web(page)).getLastLoadedUrl());

		HtmlViewActivity content = open(new Intent().putExtra("title", "说明").putExtra("url", "").putExtra("content", "<p>课程说明</p>"));
		// An empty url is not loaded at all; the content goes through loadDataWithBaseURL instead.
		assertNull(shadowOf(web(content)).getLastLoadedUrl());
		assertEquals("<p>课程说明</p>", shadowOf(web(content)).getLastLoadDataWithBaseURL().data);

		HtmlViewActivity link = open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/qr?id=5")));
		assertEquals("二维码页面", link.getTitle().toString());
		assertEquals("https://app.example/qr?id=5", shadowOf(web(link)).getLastLoadedUrl());
		// A page opened from an outside link cannot read local files.
		assertTrue(!web(link).getSettings().getAllowFileAccess());
	}

	@Test
	public void upInTheActionBarCloses() {
		HtmlViewActivity page = open(new Intent().putExtra("title", "通知公告").putExtra("url", "http://portal.example/notice/1"));
		// The home item is the action bar's up arrow.
		shadowOf(page).clickMenuItem(android.R.id.home);
		assertTrue(page.isFinishing());
	}
}
