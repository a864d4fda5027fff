// Stand-in for android-pdf-viewer's page listener (the served library needs native pdfium).
package com.github.barteksc.pdfviewer.listener;

public interface OnPageChangeListener {
	void onPageChanged(int page, int pageCount);
}
