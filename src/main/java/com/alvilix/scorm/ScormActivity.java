/*
 * Shows web-based course types in a WebView with JavaScript and DOM storage on, exposing a
 * ScormApi object to the page as window.API. For text and image courses, onCreate first resolves a
 * folder URL to the file inside it; images are wrapped in a small HTML page, and everything else
 * is loaded by URL. The back key walks the WebView's history before leaving the screen.
 */
package com.alvilix.scorm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.alvilix.mlearning.R;

/**
 * Plays the web-based course types in a WebView: 3 web, 4 online, 5 SCORM (the page finds the
 * SCORM 1.2 API as window.API), 6 text and 7 image. Extras "id", "type", "local", "name", "url"
 * (the course path). Text and image courses given by their folder play its file.txt / file.jpg;
 * a local one plays the downloaded copy.
 */
public class ScormActivity extends Activity {
	public static final String PATH_DOWNLOAD = "/ZYWY/DOWNLOAD";
	/**
	 * Used with String.format: %% yields a literal percent sign in the CSS, and %s receives the
	 * image URL.
	 */
	public static final String IMAGE_HTML = "<!DOCTYPE HTML><html><head><meta name=\"viewport\" content=\"width=device-width\">"
			+ "<style>img{width:100%%;}</style></head><body style=\"margin:0pt;\"><img src=\"%s\" /></body></html>";

	public WebView webView;
	/**
	 * Lives as long as the activity; the page reaches this same instance through the "API" name
	 * given to addJavascriptInterface.
	 */
	public ScormApi api = new ScormApi();

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scorm_layout);
		Bundle extras = getIntent().getExtras();
		String id = extras.getString("id", "");
		int type = extras.getInt("type", 0);
		String url = extras.getString("url", "");
		((TextView) findViewById(R.id.scorm_title)).setText(extras.getString("name", ""));

		webView = (WebView) findViewById(R.id.scorm_webview);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.addJavascriptInterface(api, "API");

		// The local download path applies only to text and image courses; other types always load
		// the url extra.
		if (type == 6 || type == 7) {
			String file = type == 6 ? "file.txt" : "file.jpg";
			if (extras.getBoolean("local", false)) // where the download service keeps it: id padded to 6 digits
				url = "file://" + Environment.getExternalStorageDirectory() + PATH_DOWNLOAD + "/"
						+ (id.length() < 6 ? ("000000" + id).substring(id.length()) : id) + "/1/sd/";
			// Only a folder URL ending in "/" gets the file name appended; a URL already naming a
			// file is kept as given.
			if (url.endsWith("/"))
				url += file;
		}
		// The image is wrapped in HTML so it is scaled to the screen width, and is loaded with a
		// null base URL.
		if (type == 7)
			webView.loadDataWithBaseURL(null, String.format(IMAGE_HTML, url), "text/html", "utf-8", null);
		else
			webView.loadUrl(url);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to the previous page while the WebView has history, and closes the screen only
		// when it has none.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		webView.destroy();
		super.onDestroy();
	}
}
