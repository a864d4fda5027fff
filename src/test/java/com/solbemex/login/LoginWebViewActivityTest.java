/*
 * Checks LoginWebViewActivity. It shows its title and a refresh button in a custom action bar,
 * loads the login page with the param extra encoded as one query value plus a Referer header, and
 * hides the bar when no title is given.
 */
package com.solbemex.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alvilix.mlearning.R;
import com.solbemex.common.BaseConstant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LoginWebViewActivityTest {
	@Test
	public void loadsTheLoginPageWithItsParamAndReloadsOnRefresh() {
		Intent intent = new Intent().putExtra("title", "统一登录").putExtra("showrefresh", true).putExtra("param", "a=1");
		LoginWebViewActivity activity = Robolectric.buildActivity(LoginWebViewActivity.class, intent).setup().get();
		View bar = activity.getSupportActionBar().getCustomView();
		assertEquals("统一登录", ((TextView) bar.findViewById(R.id.common_title_name)).getText().toString());

		// The web view is reached through the activity's webViewFragment, and its shadow records
		// every load.
		ShadowWebView web = shadowOf(activity.webViewFragment.webView);
		// "a=1" arrives as a%3D1, so its equals sign stays inside the param value and does not
		// start a new query parameter.
		assertEquals(BaseConstant.URL_LOGIN_PAGE + "?param=a%3D1", web.getLastLoadedUrl());
		assertEquals("https://app.example", web.getLastAdditionalHttpHeaders().get("Referer"));

		bar.findViewById(R.id.common_title_refresh).performClick();
		// Refresh calls reload on the web view and does not load the address again, hence exactly
		// one reload invocation.
		assertEquals(1, web.getReloadInvocations());
	}

	@Test
	public void noTitleHidesTheActionBar() {
		// showrefresh without a title still hides the action bar, and the login page is loaded all
		// the same.
		LoginWebViewActivity activity = Robolectric.buildActivity(LoginWebViewActivity.class, new Intent().putExtra("showrefresh", true)).setup().get();
		assertFalse(activity.getSupportActionBar().isShowing());
		assertTrue(shadowOf(activity.webViewFragment.webView).getLastLoadedUrl().startsWith(BaseConstant.URL_LOGIN_PAGE));
	}
}
