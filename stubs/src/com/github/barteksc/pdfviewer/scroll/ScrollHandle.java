// Stand-in for android-pdf-viewer's scroll handle type (the served library needs native pdfium).
package com.github.barteksc.pdfviewer.scroll;

public interface ScrollHandle {
}
