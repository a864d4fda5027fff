/*
 * ListView with pull-to-refresh via a header added in code and load-more via a footer.
 * onTouchEvent grows the header while the list is dragged down at its top. Releasing it past the
 * threshold sets refreshing and calls onRefresh. A tap on the footer, or a quick upward drag at
 * the end of the list, calls onLoadMore. Each flag blocks repeat calls until the owner calls
 * stopRefresh or stopLoadMore.
 */
package com.alvilix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with pull-down refresh (a header that shows the last refresh time) and load-more (a
 * footer tapped, or the list pulled up at its end). The owner's listener does the loading and
 * calls stopRefresh() / stopLoadMore() when it ends.
 */
public class XListView extends ListView {
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/**
	 * The header grows by the finger's travel divided by this, e.g. a 270 px drag adds 150 px.
	 */
	private static final float PULL_RATIO = 1.8f;

	private IXListViewListener listener;
	private final LinearLayout header;
	private final TextView headerHint;
	private final TextView headerTime;
	private final TextView footer;
	/**
	 * 60 dp in pixels, e.g. 120 px at density 2. A header taller than this on release starts a
	 * refresh, and it also sets the footer padding and the load-more drag distance.
	 */
	private final int threshold;
	private boolean refreshEnabled = true, loadEnabled = false;
	private boolean refreshing, loading, footerAdded;
	private float lastY = -1;

	public XListView(Context context) {
		this(context, null);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		threshold = (int) (60 * getResources().getDisplayMetrics().density);
		header = new LinearLayout(context);
		header.setOrientation(LinearLayout.VERTICAL);
		header.setGravity(Gravity.CENTER);
		headerHint = new TextView(context);
		headerHint.setText("下拉刷新");
		headerTime = new TextView(context);
		header.addView(headerHint);
		header.addView(headerTime);
		// A height of 1 is the collapsed state; setHeaderHeight never goes below it.
		header.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, 1));
		// Added as non-selectable, so tapping it does not act as an item click.
		addHeaderView(header, null, false);
		footer = new TextView(context);
		footer.setGravity(Gravity.CENTER);
		footer.setPadding(0, threshold / 4, 0, threshold / 4);
		footer.setText("查看更多");
		footer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The footer is added only once, however many times an adapter is set; its visibility
		// follows loadEnabled each time.
		if (!footerAdded) {
			addFooterView(footer, null, false);
			footerAdded = true;
		}
		footer.setVisibility(loadEnabled ? VISIBLE : GONE);
		super.setAdapter(adapter);
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		refreshEnabled = enable;
	}

	public void setPullLoadEnable(boolean enable) {
		loadEnabled = enable;
		footer.setVisibility(enable ? VISIBLE : GONE);
	}

	public void setRefreshTime(String time) {
		headerTime.setText(time);
	}

	public void stopRefresh() {
		refreshing = false;
		headerHint.setText("下拉刷新");
		setHeaderHeight(1);
	}

	public void stopLoadMore() {
		loading = false;
		footer.setText("查看更多");
	}

	private void startLoadMore() {
		// Returns early while disabled or while a load is running, so taps and drags cannot start
		// a second load before stopLoadMore.
		if (!loadEnabled || loading)
			return;
		loading = true;
		footer.setText("正在加载...");
		if (listener != null)
			listener.onLoadMore();
	}

	private void setHeaderHeight(int height) {
		header.getLayoutParams().height = Math.max(1, height);
		header.requestLayout();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A move that arrives without a preceding DOWN (lastY -1) counts as no movement.
			float delta = lastY < 0 ? 0 : ev.getRawY() - lastY;
			lastY = ev.getRawY();
			int height = header.getLayoutParams().height;
			// Resizes the header only at the top of the list when pulling down or when the header
			// is already open, and returns true so the list itself does not scroll meanwhile.
			if (refreshEnabled && !refreshing && getFirstVisiblePosition() == 0 && (height > 1 || delta > 0)) {
				height += (int) (delta / PULL_RATIO);
				setHeaderHeight(height);
				headerHint.setText(height > threshold ? "松开刷新数据" : "下拉刷新");
				return true;
			}
			// Needs an upward move of more than half the threshold in a single event, e.g. over 60
			// px at density 2, while the last row is visible.
			if (delta < -threshold / 2f && getLastVisiblePosition() == getCount() - 1)
				startLoadMore();
			break;
		// Up, cancel and any other action end the gesture and reset lastY.
		default:
			lastY = -1;
			// While refreshing, the header stays at the threshold height and further pulls are
			// ignored until stopRefresh collapses it.
			if (refreshEnabled && !refreshing && header.getLayoutParams().height > threshold) {
				refreshing = true;
				headerHint.setText("正在加载...");
				setHeaderHeight(threshold);
				if (listener != null)
					listener.onRefresh();
			} else if (!refreshing) {
				setHeaderHeight(1);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
