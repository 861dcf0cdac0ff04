package com.zenlavex.smartpoint.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * The horizontal strip of outlets on the device tab; DeviceActivity snaps it to the nearest outlet
 * itself once the finger lifts.
 */
public class RateHScrollView extends HorizontalScrollView {

	/**
	 * The two-argument constructor is the one layout inflation calls.
	 */
	public RateHScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
