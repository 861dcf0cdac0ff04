package com.zenlavex.smartpoint.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Root of the outlet settings screen. Its height shrinks while the soft keyboard is shown and grows
 * back when it is hidden; {@link #isHide} tells which (SetActivity sets it before opening the screen).
 */
public class ResizeLayout extends LinearLayout {

	/** True while the soft keyboard is hidden. */
	public static boolean isHide;

	public ResizeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// oldh of 0 is the first layout, not the keyboard; an unchanged height leaves isHide as it
		// was.
		if (oldh != 0 && h != oldh) {
			// Growing taller means the keyboard has just been hidden.
			isHide = h > oldh;
		}
	}
}
