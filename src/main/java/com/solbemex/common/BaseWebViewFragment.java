/*
 * Creates a BridgeWebView in onCreateView with JavaScript and DOM storage on, and takes its zoom
 * setting, cache setting and first page from the arguments set by newInstance. Every URL load
 * passes through open, which handles the blank page, the login fields, the param query value and
 * the Referer header. loadUrl and loadData may be called before onCreateView. In that case they
 * keep one pending task, and onCreateView runs it instead of loading the argument url.
 */
package com.solbemex.common;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.github.lzyzsd.jsbridge.BridgeWebView;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * A web page: loads its url (with the login's {stuid}-style fields filled in, "blank" = empty
 * page), the param as a query value and the referer header. Content given by loadUrl/loadData
 * before the view exists is loaded once it does.
 */
public class BaseWebViewFragment extends Fragment {
	public WebView webView;
	/**
	 * Only the last call made before the view exists is kept, because a newer call replaces the
	 * older task.
	 */
	private Runnable pending;

	/**
	 * @param zoom  page zoom controls on
	 * @param cache the page may come from the cache (tabs and embedded pages); false loads it fresh
	 */
	public static BaseWebViewFragment newInstance(String url, String param, String referer, boolean zoom, boolean cache) {
		BaseWebViewFragment fragment = new BaseWebViewFragment();
		Bundle args = new Bundle();
		args.putString("url", url);
		args.putString("param", param);
		args.putString("referer", referer);
		args.putBoolean("zoom", zoom);
		args.putBoolean("cache", cache);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Missing arguments are read as an empty Bundle: no zoom, cache on and no url.
		Bundle args = getArguments() == null ? new Bundle() : getArguments();
		webView = new BridgeWebView(getActivity());
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setBuiltInZoomControls(args.getBoolean("zoom", false));
		// cache true gives LOAD_DEFAULT and false gives LOAD_NO_CACHE. When the argument is
		// absent, the cache stays on.
		settings.setCacheMode(args.getBoolean("cache", true) ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_NO_CACHE);
		// This switch is static, so it applies to every WebView in the process.
		WebView.setWebContentsDebuggingEnabled(BaseConstant.DEBUG_WEBVIEW);
		// A plain WebViewClient keeps navigation to links inside this view.
		webView.setWebViewClient(new WebViewClient());

		// A pending load wins over the argument url, which is then not loaded at all. The task is
		// cleared so it runs only once.
		if (pending != null) {
			pending.run();
			pending = null;
		} else if (args.getString("url") != null) {
			open(args.getString("url"), args.getString("param"), args.getString("referer"));
		}
		return webView;
	}

	private void open(String url, String param, String referer) {
		// The check comes before the login fields are filled in, so only the exact word "blank"
		// gives the empty page.
		if ("blank".equals(url)) {
			webView.loadUrl("about:blank");
			return;
		}
		url = BaseApplication.getInstance().getLoginEntity().replaceUrl(url);
		if (param != null) {
			try {
				// The value is form-encoded and joined with & or ?. For example, url "page?a=1"
				// with param "x y" becomes "page?a=1&param=x+y". If encoding fails, the url is
				// used without param.
				url += (url.contains("?") ? "&" : "?") + "param=" + URLEncoder.encode(param, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Map<String, String> headers = new HashMap<String, String>();
		// The header map stays empty when there is no referer.
		if (referer != null)
			headers.put("Referer", referer);
		webView.loadUrl(url, headers);
	}

	public void loadUrl(final String url) {
		// Before the view exists the load is deferred to onCreateView. Either way it uses no param
		// and no referer.
		if (webView == null)
			pending = new Runnable() { public void run() { open(url, null, null); } };
		else
			open(url, null, null);
	}

	public void loadData(final String baseUrl, final String html) {
		// The deferred task calls loadData again. By then it finds the view and loads the html
		// with baseUrl as its base and no history url.
		if (webView == null)
			pending = new Runnable() { public void run() { loadData(baseUrl, html); } };
		else
			webView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
	}

	public void reloadUrl() {
		// Does nothing before the view exists, and nothing is deferred.
		if (webView != null)
			webView.reload();
	}

	/** Back goes back in the page's history; true when it did. */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Other keys, or a page with no history, return false so that the activity handles them.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return false;
	}
}
