// Stand-in for the JsBridge library's BridgeWebView (not served by Maven Central): a plain
// WebView with the DEBUG_UNLOCK switch the app sets; no JavaScript bridge.
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class BridgeWebView extends WebView {
	public static boolean DEBUG_UNLOCK = false;

	public BridgeWebView(Context context) {
		super(context);
	}

	public BridgeWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
