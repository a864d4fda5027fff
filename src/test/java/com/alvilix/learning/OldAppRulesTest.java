/*
 * Pins down helper rules the older list screens rely on. ComConvert must produce the right
 * relative time text. LearningActivityAdapter must build a tag tree with an all-entry heading each
 * level. ImageLoader must serve a picture from its file cache until that cache is cleared. The
 * time test changes the default time zone and restores it in finally, so later tests see the saved
 * zone.
 */
package com.alvilix.learning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.alvilix.cache.ImageLoader;
import com.alvilix.global.ComConvert;
import com.solbemex.AppTests;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.LegacyApi;
import stubserver.StubServer;

/** The rules the older tab app's lists rest on. */
@RunWith(RobolectricTestRunner.class)
public class OldAppRulesTest {
	@Test
	public void relativeTimeTextCountsLocalDays() {
		TimeZone saved = TimeZone.getDefault();
		try {
			// an offset ahead of UTC that puts a UTC midnight between local midnight and now
			long utcOfDay = System.currentTimeMillis() % 86400000L;
			int minutes = (int) Math.max(1, (86400000L - utcOfDay) / 120000L);
			TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+%02d:%02d", minutes / 60, minutes % 60)));
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Today's date in the new default zone, at its local midnight.
			String midnight = new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " 00:00:00";
			assertEquals("今天上午 00:00", ComConvert.FormatRelativeDate(midnight));
			// Exactly 24 hours back lands on the previous local day.
			String yesterday = format.format(new Date(System.currentTimeMillis() - 86400000L));
			assertTrue(ComConvert.FormatRelativeDate(yesterday).startsWith("昨天"));
			// A date long past is returned as given.
			String older = "2020-01-02 20:30:00";
			assertEquals(older, ComConvert.FormatRelativeDate(older));
		} finally {
			TimeZone.setDefault(saved);
		}
		// ShowTimeCompareCurrent takes seconds counted from Date(101, 0, 1) in the default zone. A
		// value of 0 gives the month text, and 30 seconds back gives the just-now text.
		assertEquals("1月前", ComConvert.ShowTimeCompareCurrent(0));
		int now = (int) ((System.currentTimeMillis() - new Date(101, 0, 1).getTime()) / 1000);
		assertEquals("刚刚", ComConvert.ShowTimeCompareCurrent(now - 30));
		assertEquals("1小时前", ComConvert.ShowTimeCompareCurrent(now - 2 * 3600));
	}

	@Test
	public void tagTreeStartsEachLevelWithItsAllEntry() {
		LearningActivityAdapter adapter = new LearningActivityAdapter(RuntimeEnvironment.getApplication());
		// Level one gets an all-categories entry carrying the activity's tid 100, with its own all
		// child. Each real tag then gets a first child named after it that carries the parent tid
		// 110, followed by its real children.
		List<LearningActivityEntity> list = adapter._parse_data("{\"errcode\":0,\"items\":[{\"aid\":1,\"aname\":\"A\",\"aimage\":\"\",\"tid\":100,"
				+ "\"tagitems\":[{\"tid\":110,\"tname\":\"安全\",\"tagitems\":[{\"tid\":111,\"tname\":\"消防\"}]}]}]}");
		List<LearningTagEntity> tags = list.get(0).tagitems;
		assertEquals("所有分类", tags.get(0).name);
		assertEquals(100, tags.get(0).tid);
		assertEquals("全部分类", tags.get(0).chlidList.get(0).name);
		assertEquals("安全", tags.get(1).name);
		assertEquals("全部安全", tags.get(1).chlidList.get(0).name);
		assertEquals(110, tags.get(1).chlidList.get(0).tid);
		assertEquals(111, tags.get(1).chlidList.get(1).tid);
		// A nonzero errcode, or an item lacking the other fields, makes the whole parse return
		// null.
		assertNull(adapter._parse_data("{\"errcode\":-1}"));
		assertNull(adapter._parse_data("{\"errcode\":0,\"items\":[{\"aid\":1}]}"));
	}

	@Test
	public void picturesComeFromTheFileCacheUntilItIsCleared() {
		StubServer server = AppTests.server();
		String url = "http://portal.example/picture.axd?imageid=C102&type=0&m=1&d=l";
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		ImageLoader first = new ImageLoader(RuntimeEnvironment.getApplication(), "/learning");
		// Clearing first keeps files left by earlier runs from answering the first load.
		first.clearCache();
		first.DisplayImage(url, view);
		AppTests.waitFor(() -> view.getDrawable() instanceof BitmapDrawable);
		assertEquals(1, LegacyApi.pictureRequests(server, "/picture.axd?imageid=C102&type=0&m=1&d=l"));

		ImageView again = new ImageView(RuntimeEnvironment.getApplication());
		// A new loader on the same directory is served from the file cache, so the request count
		// stays 1.
		new ImageLoader(RuntimeEnvironment.getApplication(), "/learning").DisplayImage(url, again);
		AppTests.waitFor(() -> again.getDrawable() instanceof BitmapDrawable);
		assertEquals(1, LegacyApi.pictureRequests(server, "/picture.axd?imageid=C102&type=0&m=1&d=l"));

		// After clearing, the same url is fetched again and the count rises to 2.
		first.clearCache();
		ImageView cleared = new ImageView(RuntimeEnvironment.getApplication());
		first.DisplayImage(url, cleared);
		AppTests.waitFor(() -> cleared.getDrawable() instanceof BitmapDrawable);
		assertEquals(2, LegacyApi.pictureRequests(server, "/picture.axd?imageid=C102&type=0&m=1&d=l"));
	}
}
