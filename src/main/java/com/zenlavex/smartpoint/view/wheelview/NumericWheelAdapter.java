/*
 * Maps wheel item indexes to the numbers minValue..maxValue and their display text, formatted when
 * a format string is given.
 */
package com.zenlavex.smartpoint.view.wheelview;

/**
 * Items of a {@link WheelView}: the numbers minValue..maxValue, item i showing minValue + i.
 */
public class NumericWheelAdapter {
	private final int minValue;
	private final int maxValue;
	private final String format;

	public NumericWheelAdapter(int minValue, int maxValue) {
		this(minValue, maxValue, null);
	}

	public NumericWheelAdapter(int minValue, int maxValue, String format) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	int getItemsCount() {
		// Inclusive range, so 0..59 gives 60 items; a maxValue below minValue gives 0 rather than
		// a negative count.
		return Math.max(0, maxValue - minValue + 1);
	}

	String getItem(int index) {
		int value = minValue + index;
		// With format "%02d", index 5 on a 0-based range shows "05".
		return format != null ? String.format(format, value) : Integer.toString(value);
	}
}
