/*
 * Locks an activity to portrait unless the screen size class is large or bigger.
 */
package com.zenlavex.smartpoint.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

public class CCX300Utils {

	public static boolean isScreenXLarge(Context context){
		// Masking screenLayout leaves only the size class, and the >= test makes both large and
		// xlarge screens return true.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	public static void setProtraitOrientationEnabled(Activity activity){
		if(!isScreenXLarge(activity)){
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
}
