/*
 * Checks that BaseWebViewActivity builds its title bar and loaded URL from intent extras and the
 * stored login.
 */
package com.solbemex.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alvilix.mlearning.R;
import com.solbemex.login.LoginEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BaseWebViewActivityTest {
	@Test
	public void loadsTheUrlWithTheLoginsFieldsParamAndReferer() {
		LoginEntity login = new LoginEntity();
		login.stuid = "S1001";
		// Only stuid is set, which is all the {stuid} placeholder in the URL needs.
		BaseApplication.getInstance().setLoginEntity(login);
		Intent intent = new Intent().putExtra("title", "重置密码").putExtra("url", "https://web.example/p.html?u={stuid}")
				.putExtra("referer", "https://portal.example").putExtra("param", "a b").putExtra("showclose", true);
		BaseWebViewActivity activity = Robolectric.buildActivity(BaseWebViewActivity.class, intent).setup().get();

		View bar = activity.getSupportActionBar().getCustomView();
		assertEquals("重置密码", ((TextView) bar.findViewById(R.id.common_title_name)).getText().toString());
		assertEquals(View.VISIBLE, bar.findViewById(R.id.common_title_close).getVisibility());
		ShadowWebView web = shadowOf(activity.webViewFragment.webView);
		// {stuid} is replaced by the login's id and param is appended form-encoded, its space
		// turned into +.
		assertEquals("https://web.example/p.html?u=S1001&param=a+b", web.getLastLoadedUrl());
		// The referer extra is sent as a Referer header with the load.
		assertEquals("https://portal.example", web.getLastAdditionalHttpHeaders().get("Referer"));

		// The close button, shown because showclose is true, finishes the screen.
		bar.findViewById(R.id.common_title_close).performClick();
		assertEquals(true, activity.isFinishing());
	}
}
