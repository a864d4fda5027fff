/*
 * Progress bar that records which parts of a time range were watched. setValue loads saved
 * coverage into a boolean array; setCompletePoint marks parts as the play position advances;
 * onDraw paints watched parts green with a white marker at the current point; getPercent counts
 * them. setRanger keeps the existing parts, and both setters reset the point, so the next
 * setCompletePoint marks only its own part.
 */
package com.alvilix.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A bar of how much of a clip has been watched. The range (setRanger) is cut into scale parts
 * (setValue, 100 unless set); the coverage string holds one character per part, '1' for watched.
 * setCompletePoint moves the current point and marks the parts played since the last point when it
 * moved forward (a jump back starts again from the new point); getPercent is the watched share.
 */
public class MeasureProgressView extends View {
	private long min, max;
	private long point = -1;
	/**
	 * 100 parts until setValue sets another scale.
	 */
	private boolean[] parts = new boolean[100];
	private final Paint paint = new Paint();

	public MeasureProgressView(Context context) {
		super(context);
	}

	public MeasureProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRanger(long min, long max) {
		this.min = min;
		this.max = max;
		point = -1;
		invalidate();
	}

	/** Coverage as the status server keeps it ('1' per watched part), cut into scale parts. */
	public void setValue(String coverage, int scale) {
		// A scale of 0 or less becomes a single part. Coverage shorter than the scale leaves the
		// remaining parts unwatched, and extra characters are ignored.
		parts = new boolean[Math.max(1, scale)];
		for (int i = 0; coverage != null && i < coverage.length() && i < parts.length; i++)
			parts[i] = coverage.charAt(i) == '1';
		point = -1;
		invalidate();
	}

	public void setCompletePoint(long current) {
		// Ignored until a non-empty range has been set.
		if (max <= min)
			return;
		int to = part(current);
		// Example: range 0..60000 with 100 parts and point 12000 (part 20); current 15000 (part
		// 25) marks parts 20 to 25. If current were 5000, only part 8 would be marked.
		int from = point >= 0 && current >= point ? part(point) : to;
		for (int i = from; i <= to; i++)
			parts[i] = true;
		point = current;
		invalidate();
	}

	public int getPercent() {
		int n = 0;
		for (boolean watched : parts)
			if (watched)
				n++;
		// Integer division: 1 of 3 parts gives 33.
		return n * 100 / parts.length;
	}

	private int part(long value) {
		// Clamping to max - 1 keeps the index below parts.length even for a value of max or more,
		// and values below min map to part 0.
		long v = Math.max(min, Math.min(value, max - 1));
		// The product is taken in long before dividing, so large millisecond ranges times the part
		// count do not overflow an int.
		return (int) ((v - min) * parts.length / (max - min));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float w = getWidth() / (float) parts.length;
		canvas.drawColor(Color.DKGRAY);
		paint.setColor(Color.rgb(0x4c, 0xaf, 0x50));
		for (int i = 0; i < parts.length; i++)
			if (parts[i])
				canvas.drawRect(i * w, 0, (i + 1) * w, getHeight(), paint);
		if (point >= 0 && max > min) {
			paint.setColor(Color.WHITE);
			// The marker is a 4-pixel bar centred on the point's share of the view width.
			float x = (point - min) * getWidth() / (float) (max - min);
			canvas.drawRect(x - 2, 0, x + 2, getHeight(), paint);
		}
	}
}
