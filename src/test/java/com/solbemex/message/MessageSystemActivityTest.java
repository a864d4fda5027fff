/*
 * Tests the system-message list. The list binds to LearningService by action, reads stored
 * messages through MessageManager and shows them newest first in a pull-to-refresh list.
 * bindService creates a real LearningService and registers its binder with the shadow application,
 * so the fragment's bind by action reaches it. push stores numbered messages by sending start
 * commands to that service, and open builds the activity and waits for the adapter. The tests
 * cover ordering and read marking, paging in twenties with new arrivals at the top, and the
 * release of receivers and bindings.
 */
package com.solbemex.message;

import static com.solbemex.AppTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.alvilix.mlearning.R;
import com.alvilix.service.LearningService;
import com.alvilix.service.MessageEntity;
import com.alvilix.service.MessageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MessageSystemActivityTest {
	private LearningService service;
	private MessageSystemActivity activity;
	private ListView list;

	/** The system's part: binding the service's action gives the running service's binder. */
	@Before
	public void bindService() {
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(LearningService.class).create().get();
		// This must match the fragment's bind intent, action and package both, or the shadow has
		// no service to return for it.
		Intent bind = new Intent("com.alvilix.service.LEARNINGSERVICE").setPackage(app.getPackageName());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, LearningService.class), service.onBind(bind));
	}

	private void push(int from, int to) {
		// i serves as both the start id and the number in the content, so the order of rows can be
		// read from the text.
		for (int i = from; i <= to; i++)
			service.onStartCommand(new Intent().putExtra("content", "消息" + i), 0, i);
	}

	private void open() {
		activity = Robolectric.buildActivity(MessageSystemActivity.class, new Intent().putExtra("title", "系统消息")).setup().get();
		list = activity.messageFragment.refreshListView.getRefreshableView();
		// The adapter appears only after the service connects, so open waits for it before any
		// assertion.
		waitFor(() -> activity.messageFragment.adapter != null);
	}

	/** The row at this list position (the list's first row is the pull-to-refresh header). */
	private String row(int position) {
		// One is added to skip the header row, so position 0 is the newest message.
		return ((MessageEntity) list.getAdapter().getItem(position + 1)).content;
	}

	@Test
	public void showsStoredMessagesNewestFirstAndOpensOneAsRead() {
		push(1, 3);
		open();
		assertEquals(3, activity.messageFragment.adapter.getCount());
		assertEquals("消息3", row(0));
		assertEquals("消息1", row(2));

		// List position 2 is adapter position 1, the second newest message, 消息2.
		list.performItemClick(null, 2, 0);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(MessageSystemDetailActivity.class.getName(), detail.getComponent().getClassName());
		MessageManager messages = activity.messageFragment.messageManager;
		// The query returns messages newest first, so index 1 is 消息2, just opened and now read,
		// while 消息3 at index 0 is still unread.
		assertTrue(messages.query(-1, 3, 1).get(1).isread);
		assertFalse(messages.query(-1, 3, 1).get(0).isread);

		MessageSystemDetailActivity shown = Robolectric.buildActivity(MessageSystemDetailActivity.class, detail).setup().get();
		assertEquals("系统消息", ((TextView) shown.findViewById(R.id.message_title)).getText().toString());
		assertEquals("消息2", ((TextView) shown.findViewById(R.id.message_content)).getText().toString());
	}

	@Test
	public void pagesOfTwentyLoadOlderAtTheBottomAndArrivingOnesAtTheTop() {
		push(1, 25);
		open();
		// Twenty-five messages are stored but the first page holds twenty, from 消息25 down to 消息6.
		assertEquals(20, activity.messageFragment.adapter.getCount());
		assertEquals("消息25", row(0));
		assertEquals("消息6", row(19));

		// Scrolls near the bottom and records the first visible row, to check that loading more
		// does not make the list jump.
		list.setSelection(15);
		shadowOf(Looper.getMainLooper()).idle();
		int first = list.getFirstVisiblePosition();
		// Reporting a scroll that reaches the last row, then going idle, loads the next page,
		// which holds the remaining five older messages.
		activity.messageFragment.refreshListView.onScroll(list, 2, 20, list.getCount());
		activity.messageFragment.refreshListView.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(25, activity.messageFragment.adapter.getCount());
		assertEquals("消息5", row(20));
		assertEquals("消息1", row(24));
		shadowOf(Looper.getMainLooper()).idle();
		// Appending older rows at the bottom keeps the view where it was.
		assertEquals(first, list.getFirstVisiblePosition());

		// Messages pushed through the running service reach the open list without a refresh and
		// are inserted above the existing rows.
		push(26, 27);
		waitFor(() -> activity.messageFragment.adapter.getCount() == 27);
		assertEquals("消息27", row(0));
		assertEquals("消息26", row(1));
		assertEquals("消息25", row(2));
	}

	/**
	 * Counts only the fragment's NotifyReceiver registrations, so receivers registered by anything
	 * else do not affect the count.
	 */
	private static long receivers(ShadowApplication app) {
		return app.getRegisteredReceivers().stream().filter(w -> w.broadcastReceiver instanceof MessageSystemFragment.NotifyReceiver).count();
	}

	@Test
	public void aRebuiltViewKeepsOneReceiverAndBindingAndClosingReleasesThem() {
		ActivityController<MessageSystemActivity> controller = Robolectric.buildActivity(MessageSystemActivity.class,
				new Intent().putExtra("title", "系统消息")).setup();
		FragmentManager fm = controller.get().getSupportFragmentManager();
		// Detach then attach tears down and rebuilds the fragment's view. A receiver or binding
		// added each time the view is created would show up twice here.
		fm.beginTransaction().detach(controller.get().messageFragment).commitNow();
		fm.beginTransaction().attach(controller.get().messageFragment).commitNow();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		assertEquals(1, receivers(app));
		assertEquals(1, app.getBoundServiceConnections().size());
		// Destroying the activity must unregister the receiver and unbind the service, leaving no
		// leftovers in the shadow application.
		controller.destroy();
		assertEquals(0, receivers(app));
		assertTrue(app.getBoundServiceConnections().isEmpty());
	}
}
