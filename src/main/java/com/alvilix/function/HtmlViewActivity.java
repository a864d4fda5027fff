/*
 * Shows either a web address or an HTML string in a WebView with JavaScript turned on, titled from
 * the launching intent. A data URI on the intent is treated as an external link, which turns off
 * file and content access. Otherwise the url, content and title come from the intent extras, and a
 * non-empty url wins over the content. The action bar's up button finishes the activity.
 */
package com.alvilix.function;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alvilix.mlearning.R;

@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
public class HtmlViewActivity extends Activity {
	private WebView mWebView;
	private String mTitle;
	/*
	 * 提供带html内容展现
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.function_htmlview_layout);

		String url = null;
		String htmlcontent = null;
		boolean externalLink = false;

		final Intent intent = getIntent();
		intent.getScheme();
		final Uri intentData = intent.getData();
		// A data URI takes priority over any extras, gets a fixed title and is flagged as
		// external.
		if (intentData != null) {//二维码页面
			url = intentData.toString();
			mTitle="二维码页面";
			externalLink = true;

		} else {
			// Reads the extras "url", "content" and "title"; any of them may be absent, leaving
			// that value null.
			Bundle bundle = this.getIntent().getExtras();
			url = bundle.getString("url");
			htmlcontent = bundle.getString("content");
			mTitle=bundle.getString("title");
		}
		this.setTitle(mTitle);
		

		// 初始化
		mWebView = (WebView) findViewById(R.id.function_htmlview_webbrower);

		final WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setJavaScriptEnabled(true);
		// Only external links lose file and content access; content passed in by the app keeps the
		// WebView defaults.
		if (externalLink) {
			webSettings.setAllowFileAccess(false);
			webSettings.setAllowContentAccess(false);
		}
		// With a WebViewClient set, links clicked in the page load inside this WebView rather than
		// in another app.
		mWebView.setWebViewClient(this.new WebViewClientPage());

		// A null or empty url falls back to the HTML string, loaded as UTF-8 text/html with a null
		// base URL.
		if (url != null && !url.isEmpty())
			mWebView.loadUrl(url);
		else
			mWebView.loadDataWithBaseURL(null, htmlcontent, "text/html","utf-8",null);
		
		// Shows the up arrow without the app icon; pressing it arrives in onOptionsItemSelected as
		// android.R.id.home.
		ActionBar actions = getActionBar();
		actions.setDisplayHomeAsUpEnabled(true);
		actions.setDisplayShowHomeEnabled(false);
		actions.setHomeButtonEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item == null)
			super.onOptionsItemSelected(item);

		// The up item closes this screen rather than starting a parent activity.
		if (item.getItemId() == android.R.id.home) {
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 切面保持webView控制
	 * */
	private class WebViewClientPage extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

		}

		public boolean shouldOverideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

	}
}
