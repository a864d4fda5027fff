/*
 * Shows the login web page in a single web-view fragment, with an optional custom action bar.
 * onCreate reads the "title" and "showrefresh" extras. It either hides the action bar (no title)
 * or builds the custom one, then calls initFragment, which reuses a fragment already in the
 * container or adds a new one for the login page URL. The fragment is kept in webViewFragment so
 * the refresh button and key handling can forward to it. Rotation toggles fullscreen in landscape
 * and a visible status bar in portrait.
 */
package com.solbemex.login;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;

import com.solbemex.common.BaseActivity;
import com.solbemex.common.BaseConstant;
import com.solbemex.common.BaseWebViewFragment;
import com.alvilix.mlearning.R;

public class LoginWebViewActivity extends BaseActivity {
	public BaseWebViewFragment webViewFragment = null;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Returns false, changing nothing, when context has no support action bar. Otherwise it shows
	 * webview_actionbar with the back button hidden, the refresh button shown only when showfresh
	 * is true, and the given title, then returns true. The refresh handler reloads this activity's
	 * fragment, whatever activity is passed as context.
	 */
	public boolean initCommonActionBar(BaseActivity context, String title, boolean showfresh) {
		ActionBar actionbar = context.getSupportActionBar();
		if (actionbar == null)
			return false;
		// setDisplayOptions replaces every display flag, so the default title and home views are
		// switched off and only the custom view is shown.
		actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionbar.setDisplayShowCustomEnabled(true);
		actionbar.setCustomView(R.layout.webview_actionbar);
		actionbar.getCustomView().findViewById(com.alvilix.common.R.id.common_button_back).setOnClickListener(new View.OnClickListener() {
			@Override
	        public void onClick(View v) {
        	}
        });
		actionbar.getCustomView().findViewById(com.alvilix.common.R.id.common_button_back).setVisibility(View.GONE);
		actionbar.getCustomView().findViewById(R.id.common_title_refresh).setVisibility(showfresh?View.VISIBLE:View.GONE);
		
		actionbar.getCustomView().findViewById(R.id.common_title_refresh).setOnClickListener(new View.OnClickListener() {
			@Override
	        public void onClick(View v) {
				// onCreate builds the action bar before initFragment assigns webViewFragment, so
				// the fragment is checked before reloading.
				if(getWebViewFragment(LoginWebViewActivity.this)!=null) {
					getWebViewFragment(LoginWebViewActivity.this).reloadUrl();
				}
			}});
		TextView view = (TextView)actionbar.getCustomView().findViewById(com.alvilix.common.R.id.common_title_name);
        view.setText(title);
        return true;
	}
	
	/**
	 * Expects the launching intent to carry extras; "param" may be absent and is then passed on as
	 * null.
	 */
	public void initFragment() {
		Bundle bundle = getIntent().getExtras();
		String url = BaseConstant.URL_LOGIN_PAGE;
		String param = bundle.getString("param", null);
		String originurl = "https://app.example";
		FragmentManager fm = getSupportFragmentManager();
		webViewFragment = (BaseWebViewFragment) fm.findFragmentById(com.alvilix.common.R.id.id_fragment_container);
		
		// When the activity is recreated, the FragmentManager already holds the restored fragment
		// and it is reused here. Adding unconditionally would stack a second web view in the same
		// container.
		if (webViewFragment == null) {
			webViewFragment = BaseWebViewFragment.newInstance(url, param, originurl, false, false);
			fm.beginTransaction().add(com.alvilix.common.R.id.id_fragment_container, webViewFragment).commit();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.alvilix.common.R.layout.common_activity_single_fragment);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		Bundle bundle = getIntent().getExtras();
		String title = bundle.getString("title", null);
		boolean showfresh = bundle.getBoolean("showrefresh", false);
		// A missing or empty title hides the action bar entirely; the refresh button then has no
		// place to appear, whatever "showrefresh" says.
		if (title == null || title.isEmpty()) {
			ActionBar actionbar = getSupportActionBar();
			if (actionbar != null)
				actionbar.hide();
		}else{
			initCommonActionBar(this, title, showfresh);
		}
		

		initFragment();
	}
	
	/**
	 * The fragment gets the first chance at every key; only keys it does not consume reach the
	 * default activity handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(webViewFragment!=null) {
			if(webViewFragment.onKeyDown(keyCode, event)) 
				return true;
		}
        return super.onKeyDown(keyCode, event);
		
	}

	/**
	 * Runs only for configuration changes the activity declares it handles itself; other changes
	 * recreate the activity instead.
	 */
	@Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        switch (config.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                //显示状态栏
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                //全屏样式
            	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
        }
    }
	
	
	/**
	 * Static accessor used by the anonymous refresh listener to reach the current fragment.
	 */
	public static BaseWebViewFragment getWebViewFragment(LoginWebViewActivity context) {
		return context.webViewFragment;
	}

	
}
