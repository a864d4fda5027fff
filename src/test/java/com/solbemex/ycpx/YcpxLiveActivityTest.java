/*
 * Tests YcpxLiveActivity. open builds the activity with a room id, a title and chat and intro page
 * addresses, then waits for liveEntity from the server. The tests cover a playing room that ends,
 * an ended room's cover, a room without a stream, a lost network and the two-step first-run guide.
 */
package com.solbemex.ycpx;

import static com.solbemex.AppTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alvilix.mlearning.R;
import com.solbemex.AppTests;
import com.tencent.liteav.demo.superplayer.SuperPlayerDef;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class YcpxLiveActivityTest {
	@Before
	public void logIn() throws Exception {
		AppTests.logIn(AppTests.server());
	}

	private static YcpxLiveActivity open(String rid) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), YcpxLiveActivity.class).putExtra("title", "直播课堂")
				.putExtra("rid", rid).putExtra("url_chat", "https://web.example/live/chat.html?rid=" + rid)
				.putExtra("url_web", "https://web.example/live/intro.html?rid=" + rid);
		YcpxLiveActivity activity = Robolectric.buildActivity(YcpxLiveActivity.class, intent).setup().get();
		// A set liveEntity means the room lookup has answered; whether the player starts and which
		// dialog shows follow from it.
		waitFor(() -> activity.liveEntity != null);
		return activity;
	}

	private static String dialogMessage() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void liveRoomPlaysItsStreamUntilItEnds() {
		YcpxLiveActivity activity = open("R1001");
		assertEquals("安全生产直播课", ((TextView) activity.findViewById(R.id.et_url)).getText().toString());
		assertEquals(SuperPlayerDef.PlayerState.PLAYING, activity.playerView.getPlayerState());
		assertEquals("聊天", activity.pagerAdapter.getPageTitle(0));
		assertEquals("简介", activity.pagerAdapter.getPageTitle(1));

		// Idling for SuperPlayerView.clipDuration runs the stream to its end, which raises the
		// live-stopped dialog. Confirming it finishes the activity once the looper idles.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(com.tencent.liteav.demo.superplayer.SuperPlayerView.clipDuration));
		assertEquals("直播已经停止！", dialogMessage());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void endedRoomShowsTheCoverAndNoStream() {
		YcpxLiveActivity activity = open("R1002");
		waitFor(() -> activity.backgroundDrawable != null);
		// For the ended room R1002, the cover drawable is loaded after open, hence the wait. The
		// cover becomes playerView's background, and the player does not play.
		assertEquals(activity.backgroundDrawable, activity.playerView.getBackground());
		assertNotEquals(SuperPlayerDef.PlayerState.PLAYING, activity.playerView.getPlayerState());
	}

	@Test
	public void aRoomWithoutAStreamAndALostNetworkAreTold() {
		YcpxLiveActivity activity = open("R1003");
		// Room R1003 yields no stream, so a dialog reports that receiving it failed.
		assertEquals("接收直播源失败！", dialogMessage());

		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the active network and broadcasting CONNECTIVITY_ACTION reaches the activity's
		// receiver; the toast appears after the looper idles.
		shadowOf(cm).setActiveNetworkInfo(null);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("当前网络连接异常!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void firstRunGuideShowsTwoStepsOnce() {
		YcpxLiveActivity activity = open("R1002");
		// Step one shows first, its button moves the guide to step two, and step two's button
		// hides it.
		assertEquals(View.VISIBLE, activity.maskOneLayout.getVisibility());
		activity.btnOne.performClick();
		assertEquals(View.VISIBLE, activity.maskTwoLayout.getVisibility());
		activity.btnTwo.performClick();
		assertEquals(View.GONE, activity.maskTwoLayout.getVisibility());

		// A second instance shows no mask at all, so the guide's seen state outlives the first
		// activity.
		YcpxLiveActivity again = open("R1002");
		assertEquals(View.GONE, again.maskOneLayout.getVisibility());
		assertEquals(View.GONE, again.maskTwoLayout.getVisibility());
		assertEquals(View.GONE, again.titleMask.getVisibility());
	}
}
