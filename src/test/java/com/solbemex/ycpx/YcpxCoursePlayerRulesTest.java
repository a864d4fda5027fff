/*
 * Checks small rules of clip handling: PlayerEntity's video-profile test and resolution names,
 * YcpxCourseClipEntity's type labels, and whether YcpxCourseDetailActivity.onPlayEnd offers a next
 * clip.
 */
package com.solbemex.ycpx;

import static com.solbemex.AppTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import com.alvilix.player.PlayerEntity;
import com.solbemex.AppTests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class YcpxCoursePlayerRulesTest {
	@Test
	public void profileNamesKeepOnlyVideoQualities() {
		// Profile matching ignores surrounding spaces and letter case: " sd" and "HD" pass, while
		// "MP3" is not a video profile.
		assertTrue(PlayerEntity.isVideoProfile(" sd"));
		assertTrue(PlayerEntity.isVideoProfile("HD"));
		assertFalse(PlayerEntity.isVideoProfile("MP3"));
		assertEquals("高清", PlayerEntity.translateResolutionName("HD"));
		// A name with no translation, such as PDF, comes back unchanged; an unlisted type such as
		// 9 still gets a label.
		assertEquals("PDF", PlayerEntity.translateResolutionName("PDF"));
		assertEquals("音频", YcpxCourseClipEntity.getTypeString(2));
		assertEquals("课件", YcpxCourseClipEntity.getTypeString(9));
	}

	@Test
	public void openingStartsTheFirstClipAndTheEndOffersTheNextButNotAfterTheLast() throws Exception {
		AppTests.logIn(AppTests.server());
		YcpxCourseEntity course = new YcpxCourseEntity();
		course.classid = "B01";
		course.lessonid = "L01";
		course.lessonname = "入职第一课";
		YcpxCourseDetailActivity activity = Robolectric.buildActivity(YcpxCourseDetailActivity.class,
				new Intent().putExtra("course_entity", course)).setup().get();
		waitFor(() -> activity.chapterFragment.getItemCount() == 5 && ShadowDialog.getLatestDialog() != null);
		ShadowDialog.getLatestDialog().dismiss();

		activity.playerView.performClick();
		waitFor(() -> !activity.isOpening && activity.clip_index == 0);
		// With playback stopped, onPlayEnd can be called directly with a chosen clip_index.
		activity.stopPlayback();

		Dialog before = ShadowDialog.getLatestDialog();
		// Of five clips, index 4 is the last, so onPlayEnd shows no new dialog; index 3 has a
		// successor and gets the offer.
		activity.clip_index = 4;
		activity.onPlayEnd();
		assertSame(before, ShadowDialog.getLatestDialog());
		activity.clip_index = 3;
		activity.onPlayEnd();
		assertNotSame(before, ShadowDialog.getLatestDialog());
	}
}
