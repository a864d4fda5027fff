/*
 * Shows one article in a WebView with JavaScript enabled: the "url" extra is loaded, or, when it
 * is the empty string, the "content" extra is rendered as HTML. A progress dialog covers each URL
 * load and is dismissed in WebViewClientPage when the page finishes. The back button finishes the
 * activity, and the refresh button reloads the URL.
 */
package com.alvilix.information;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.alvilix.mlearning.R;

@SuppressLint("SetJavaScriptEnabled")
public class InformationNewsActivity extends Activity {
	private ProgressDialog mProgressDialog;
	private WebView mWebView;
	private String mUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.information_detail_layout);
		Bundle bundle = this.getIntent().getExtras();
		mUrl = bundle.getString("url");
		mWebView = (WebView) this.findViewById(R.id.information_webbrower);
		WebSettings websetting = mWebView.getSettings();
		websetting.setJavaScriptCanOpenWindowsAutomatically(true);
		websetting.setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClientPage());
		// The empty string selects the content branch, and no dialog is shown there, so
		// onPageFinished finding null is expected on that path.
		if ("".equals(mUrl)) {			
			String content = bundle.getString("content");
			mWebView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
		} else {			
			mWebView.loadUrl(mUrl);
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage("正在加载页面...");
			mProgressDialog.show();
		}

		ImageButton btn_back = (ImageButton) findViewById(R.id.information_btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InformationNewsActivity.this.finish();
			}
		});
		ImageButton btn_refresh = (ImageButton) findViewById(R.id.information_btn_refresh);
		btn_refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new dialog is made on each refresh. onPageFinished dismisses whichever one is
				// current and clears the field. A page built from content has no url to reload.
				if ("".equals(mUrl)) return;
				mProgressDialog = new ProgressDialog(InformationNewsActivity.this);
				mProgressDialog.setMessage("loading...");
				mProgressDialog.show();
				mWebView.loadUrl(mUrl);
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	private class WebViewClientPage extends WebViewClient {
		public boolean shouldOverideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (mProgressDialog != null) {				
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}

		}
	}
}
