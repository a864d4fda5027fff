/*
 * Checks the news screen and its adapter against the stub server. The list fills with three
 * grouped entries, each row holding a nested list of items, and a row click opens the article
 * screen with its url. Restarting the screen refills the list from the cache file without waiting.
 * A second test drives the adapter directly through a Handler to see the start index it reports
 * when more entries arrive. A third builds the article screen from inline content and checks that
 * a refresh starts no load of its empty url.
 */
package com.alvilix.information;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alvilix.global.AppContext;
import com.alvilix.mlearning.R;
import com.alvilix.ui.XListView;
import com.solbemex.AppTests;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InformationActivityTest {
	/**
	 * The XListView wraps its adapter in a HeaderViewListAdapter for its header and footer, so the
	 * inner BaseAdapter is unwrapped to count data rows only.
	 */
	private static BaseAdapter adapter(InformationActivity activity) {
		XListView list = activity.findViewById(R.id.infoxListView);
		return (BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	@Test
	public void listsTheServersNewsFromTheCacheAgainAndOpensAnArticle() {
		AppTests.server();
		AppContext.getAppContext().setLoginInfo(1001, "S1001", "110101199003071233", "张伟", "dev", "k");
		ActivityController<InformationActivity> controller = Robolectric.buildActivity(InformationActivity.class).setup();
		InformationActivity activity = controller.get();
		AppTests.waitFor(() -> adapter(activity).getCount() == 3);

		// The row is built with the XListView as parent. Its nested list is filled inside getView,
		// since its count is read straight after.
		View row = adapter(activity).getView(0, null, activity.findViewById(R.id.infoxListView));
		assertEquals("春季安全生产检查启动", ((TextView) row.findViewById(R.id.information_frame_title)).getText().toString());
		ListView nested = row.findViewById(R.id.information_frame_list);
		assertEquals(2, nested.getAdapter().getCount());
		View item = nested.getAdapter().getView(0, null, nested);
		assertEquals("新版业务系统上线", ((TextView) item.findViewById(R.id.information_item_title)).getText().toString());

		// Clicking the group row itself opens the first item's article.
		row.performClick();
		Intent article = shadowOf(activity).getNextStartedActivity();
		assertEquals(InformationNewsActivity.class.getName(), article.getComponent().getClassName());
		assertEquals("http://ml.example/news/1000.html", article.getStringExtra("url"));

		// a new start reads the cache file at once, before any reply
		controller.stop();
		controller.start();
		assertEquals(3, adapter(activity).getCount());

		// The article screen loads the url it was started with, and the back button finishes it.
		InformationNewsActivity news = Robolectric.buildActivity(InformationNewsActivity.class, article).setup().get();
		WebView web = news.findViewById(R.id.information_webbrower);
		assertEquals("http://ml.example/news/1000.html", shadowOf(web).getLastLoadedUrl());
		news.findViewById(R.id.information_btn_back).performClick();
		assertTrue(news.isFinishing());
	}

	@Test
	public void loadingMoreTellsWhereTheNewEntriesStart() {
		AppTests.server();
		final List<Integer> starts = new ArrayList<>();
		InformationAdapter adapter = new InformationAdapter(RuntimeEnvironment.getApplication());
		// The Handler records msg.arg2 for messages whose arg1 is HANDLER_NOTIFY_MORE and -1 for
		// any other. The list therefore shows both the order and the kind of notifications.
		Handler owner = new Handler(Looper.getMainLooper(), msg -> starts.add(msg.arg1 == InformationAdapter.HANDLER_NOTIFY_MORE ? msg.arg2 : -1));
		// The format string takes the student id, page size and a time value; the cache directory
		// and student id follow as separate arguments.
		adapter.init(owner, 1, "http://ml.example/mobile/themedata.ashx?stuid=%s&cmd=getlist&pi=0&ps=%d&atime=%d&oncallback=?",
				RuntimeEnvironment.getApplication().getCacheDir().getPath(), "S1001");
		AppTests.waitFor(() -> adapter.getCount() == 3);
		// more() reports that another page was requested. The second notification then carries 3:
		// the new entries start right after the three already held.
		assertTrue(adapter.more());
		AppTests.waitFor(() -> starts.size() == 2);
		assertEquals(3, (int) starts.get(1));
	}

	@Test
	public void refreshOnAPageFromContentLoadsNoEmptyUrl() {
		// An empty url with HTML content makes the page come from the content alone.
		Intent content = new Intent(RuntimeEnvironment.getApplication(), InformationNewsActivity.class).putExtra("url", "").putExtra("content", "<p>通知</p>");
		InformationNewsActivity news = Robolectric.buildActivity(InformationNewsActivity.class, content).setup().get();
		news.findViewById(R.id.information_btn_refresh).performClick();
		// The test takes the absence of any dialog after the refresh click to mean that no load
		// was started.
		assertNull(ShadowDialog.getLatestDialog());
	}
}
