/*
 * Draws one note key as a centred label on a solid background and switches that background between
 * three looks. setIsPlaying and setIsNotPlaying animate the colour change, while setNoteEnabled
 * switches at once and cancels any animation. noteDisabled is set only by setNoteEnabled and makes
 * the overridden setEnabled refuse to enable the key. So enabling all keys leaves the scale's
 * unused ones off.
 */
package com.belritia.common.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * One note key of the player. Its states show as solid colours: idle, playing (also
 * {@link #isSelected()}) and disabled by the scale (also not enabled, not clickable).
 */
public class NoteView extends TextView {

	private static final int IDLE_COLOR = 0xFFE0E0E0;
	private static final int PLAYING_COLOR = 0xFFFFC107;
	private static final int DISABLED_COLOR = 0xFF616161;
	private static final int TEXT_COLOR = 0xFF212121;
	private static final int DISABLED_TEXT_COLOR = 0xFFBDBDBD;

	/** Whether the current scale leaves this key unused; it then stays not enabled. */
	private boolean noteDisabled;
	/** Set when the position moved while this key sounded: its next tap plays, not stops. */
	private boolean tmpNoteView;
	private ObjectAnimator colorAnimator;
	/** The height setNoteSize asks for; the row may leave less. */
	private int noteSize = Integer.MAX_VALUE;

	public NoteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setTextColor(TEXT_COLOR);
		setBackgroundColor(IDLE_COLOR);
	}

	public void setTitle(String title) {
		setText(title);
	}

	/** Makes the key at most size px high within its row; its width is its share of the row. */
	public void setNoteSize(int size) {
		noteSize = size;
		requestLayout();
	}

	/** The height the row leaves, at most noteSize; the text 0.4 of the key's smaller side. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Example: width 120 px, row height 200 px and noteSize 150 give height 150 and text 0.4 ×
		// 120 = 48 px. Until setNoteSize is called, MAX_VALUE leaves the row's height.
		int height = Math.min(noteSize, MeasureSpec.getSize(heightMeasureSpec));
		setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(MeasureSpec.getSize(widthMeasureSpec), height) * 0.4f);
		// The capped height is forced with EXACTLY, so the TextView does not size itself to its
		// text.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	/** Turns to the playing look over ms. */
	public void setIsPlaying(int ms) {
		setSelected(true);
		animateBackground(PLAYING_COLOR, ms);
	}

	/** Turns to the idle look over ms; a key the scale does not use keeps its disabled look. */
	public void setIsNotPlaying(int ms) {
		setSelected(false);
		animateBackground(noteDisabled ? DISABLED_COLOR : IDLE_COLOR, ms);
	}

	public void setIsTmpNoteView(boolean tmp) {
		tmpNoteView = tmp;
	}

	public boolean isTmpNoteView() {
		return tmpNoteView;
	}

	/** false for a key the scale does not use: disabled look, not enabled, not clickable. */
	public void setNoteEnabled(boolean enabled) {
		noteDisabled = !enabled;
		// Cancelled first, so a running playing or idle animation cannot repaint over the colour
		// set below.
		if (colorAnimator != null) {
			colorAnimator.cancel();
		}
		if (!enabled) {
			// A key that is turned off also loses its playing (selected) mark.
			setSelected(false);
		}
		super.setEnabled(enabled);
		setClickable(enabled);
		setTextColor(enabled ? TEXT_COLOR : DISABLED_TEXT_COLOR);
		setBackgroundColor(enabled ? IDLE_COLOR : DISABLED_COLOR);
	}

	/** A key the scale does not use stays not enabled. */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled && !noteDisabled);
	}

	private void animateBackground(int toColor, int ms) {
		if (colorAnimator != null) {
			colorAnimator.cancel();
		}
		Drawable background = getBackground();
		// Starts from the current solid colour, so an interrupted animation continues from where
		// it stopped. Any other kind of background starts from the idle colour.
		int fromColor = background instanceof ColorDrawable
				? ((ColorDrawable) background).getColor() : IDLE_COLOR;
		// ofArgb blends the colours channel by channel and drives setBackgroundColor through the
		// "backgroundColor" property name. A negative ms becomes 0.
		colorAnimator = ObjectAnimator.ofArgb(this, "backgroundColor", fromColor, toColor);
		colorAnimator.setDuration(Math.max(0, ms));
		colorAnimator.start();
	}
}
