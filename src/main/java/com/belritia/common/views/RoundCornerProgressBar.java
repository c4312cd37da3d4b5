/*
 * Concrete bar that only fixes the two colours given to the base class, which does the clamping
 * and drawing.
 */
package com.belritia.common.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

/**
 * The splash screen's progress bar: a light track with a dark gold fill.
 */
public class RoundCornerProgressBar extends BaseRoundCornerProgressBar {

	public RoundCornerProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs, Color.rgb(0xDD, 0xDD, 0xDD), Color.rgb(0xB8, 0x86, 0x0B));
	}
}
