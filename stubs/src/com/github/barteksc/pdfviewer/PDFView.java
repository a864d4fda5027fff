// Stand-in for android-pdf-viewer's PDFView (the served fork needs native pdfium, which cannot load
// here): reads the real file, counts its pages and reads its information fields, reports the load
// and page changes through the listeners; renders nothing.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.scroll.ScrollHandle;
import com.shockwave.pdfium.PdfDocument;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends RelativeLayout {
	private final Handler main = new Handler(Looper.getMainLooper());
	private PdfDocument.Meta meta = new PdfDocument.Meta();
	private int pageCount, currentPage;
	private OnPageChangeListener pageListener;

	public PDFView(Context context, AttributeSet set) {
		super(context, set);
	}

	public Configurator fromFile(File file) {
		return new Configurator(file);
	}

	public int getPageCount() {
		return pageCount;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	/** Shows that page (as scrolling there would) and reports the change. */
	public void jumpTo(int page) {
		if (pageCount == 0)
			return;
		currentPage = Math.max(0, Math.min(page, pageCount - 1));
		if (pageListener != null)
			pageListener.onPageChanged(currentPage, pageCount);
	}

	public PdfDocument.Meta getDocumentMeta() {
		return meta;
	}

	public List<PdfDocument.Bookmark> getTableOfContents() {
		// Always empty; the library returns the document outline.
		return new ArrayList<PdfDocument.Bookmark>();
	}

	private static String field(String text, String name) {
		// Takes the raw text between parentheses, so escapes, hex and UTF-16 strings, nested
		// parentheses and fields in compressed streams come out wrong or empty; pdfium decodes
		// them.
		Matcher m = Pattern.compile("/" + name + "\\s*\\(([^)]*)\\)").matcher(text);
		return m.find() ? m.group(1) : "";
	}

	public class Configurator {
		private final File file;
		private int defaultPage;
		private OnPageChangeListener onPageChange;
		private OnLoadCompleteListener onLoad;

		Configurator(File file) {
			this.file = file;
		}

		public Configurator defaultPage(int page) { defaultPage = page; return this; }
		public Configurator onPageChange(OnPageChangeListener l) { onPageChange = l; return this; }
		public Configurator enableAnnotationRendering(boolean enable) { return this; }
		public Configurator onLoad(OnLoadCompleteListener l) { onLoad = l; return this; }
		public Configurator scrollHandle(ScrollHandle handle) { return this; }
		public Configurator spacing(int dp) { return this; }

		/** Reads the file on a worker thread; the listeners are called on the main thread. */
		public void load() {
			new Thread(new Runnable() {
				public void run() {
					final String text;
					try {
						text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
					} catch (Exception e) {
						// Failures are only logged, with no onError listener as the library has.
						Log.e("PDFView", "load failed", e);
						return;
					}
					if (!text.startsWith("%PDF")) {
						Log.e("PDFView", "not a PDF file: " + file);
						return;
					}
					int pages = 0;
					// Pages in compressed object streams go uncounted and rewritten ones count
					// twice; pdfium reads the page tree.
					Matcher m = Pattern.compile("/Type\\s*/Page(?![A-Za-z])").matcher(text);
					while (m.find())
						pages++;
					final int count = pages;
					main.post(new Runnable() {
						public void run() {
							PdfDocument.Meta info = new PdfDocument.Meta();
							info.title = field(text, "Title");
							info.author = field(text, "Author");
							info.subject = field(text, "Subject");
							info.keywords = field(text, "Keywords");
							info.creator = field(text, "Creator");
							info.producer = field(text, "Producer");
							info.creationDate = field(text, "CreationDate");
							info.modDate = field(text, "ModDate");
							meta = info;
							pageCount = count;
							pageListener = onPageChange;
							if (onLoad != null)
								onLoad.loadComplete(count);
							jumpTo(defaultPage);
						}
					});
				}
			}).start();
		}
	}
}
