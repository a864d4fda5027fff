// Stand-in for android-pdf-viewer's scroll handle (the served library needs native pdfium): draws nothing.
package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;

public class DefaultScrollHandle implements ScrollHandle {
	public DefaultScrollHandle(Context context) {
	}
}
