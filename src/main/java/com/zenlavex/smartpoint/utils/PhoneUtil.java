package com.zenlavex.smartpoint.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class PhoneUtil {

	/** @return {width, height} of the screen in pixels */
	public static int[] getScreenPixels(Context context) {
		// Follows the current orientation, so width and height swap on rotation.
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new int[] { dm.widthPixels, dm.heightPixels };
	}
}
