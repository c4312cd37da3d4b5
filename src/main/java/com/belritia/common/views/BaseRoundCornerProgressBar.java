/*
 * Abstract view that draws a rounded track in the background colour, with a rounded fill over it
 * whose width follows progress. Subclasses only supply the two colours.
 */
package com.belritia.common.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A bar with round ends, filled to its progress (0..100). setProgress(float) makes it animatable
 * as the "progress" property.
 */
public abstract class BaseRoundCornerProgressBar extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private final int backgroundColor;
	private final int progressColor;
	private float progress;

	protected BaseRoundCornerProgressBar(Context context, AttributeSet attrs, int backgroundColor, int progressColor) {
		super(context, attrs);
		this.backgroundColor = backgroundColor;
		this.progressColor = progressColor;
	}

	public float getProgress() {
		return progress;
	}

	public void setProgress(float progress) {
		// Example: -5 becomes 0 and 150 becomes 100. invalidate schedules the redraw.
		this.progress = Math.max(0f, Math.min(100f, progress));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float radius = getHeight() / 2f;
		rect.set(0, 0, getWidth(), getHeight());
		paint.setColor(backgroundColor);
		canvas.drawRoundRect(rect, radius, radius, paint);
		// A half-height radius makes the ends round. The fill keeps the track's left edge and
		// height; for example, width 200 at progress 25 ends at x 50.
		rect.right = getWidth() * progress / 100f;
		paint.setColor(progressColor);
		canvas.drawRoundRect(rect, radius, radius, paint);
	}
}
