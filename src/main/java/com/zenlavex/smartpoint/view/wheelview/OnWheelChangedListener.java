package com.zenlavex.smartpoint.view.wheelview;

/**
 * Told when the current item of a {@link WheelView} changes; both values are item indexes.
 */
public interface OnWheelChangedListener {
	/**
	 * Called after the wheel's current item is already newValue, and only when it differs from
	 * oldValue.
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
