package com.zenlavex.smartpoint.utils;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavex.smartpoint.R;

/**
 * 该类封装Toast<br/>
 * 
 */
public class ToastUtil {

	private static final int BG_ID = R.drawable.toast_bg;// 背景
	private static final int FONT_BG_COLOR = 0;// 字体背景

	private static final int FONT_SIZE = 18;// 字体大小
	private static final int FONT_COLOR = 0xFF373636;// 字体颜色

	/**
	 * A single Toast is shared and reused, so a new message replaces the view of the one already
	 * showing instead of stacking on it.
	 */
	private static Toast toast;

	/**
	 * 短时间显示Toast
	 * 
	 * @param context
	 * @param text
	 *            the text to show. Can be formatted text.
	 */
	public static void showToast(Context context, String text) {
		// A null context shows nothing and throws nothing.
		if (context != null) {
			TextView tView = getTextView(context);
			tView.setText(text);
			show(context, tView, Toast.LENGTH_SHORT);
		}

	}

	/**
	 * 短时间显示Toast
	 * 
	 * @param context
	 * @param resId
	 *            The resource id of the string resource to use. Can be
	 *            formatted text.
	 */
	public static void showToast(Context context, int resId) {
		if (context != null) {
			String text = context.getResources().getString(resId);
			TextView tView = getTextView(context);
			tView.setText(text);
			show(context, tView, Toast.LENGTH_SHORT);
		}

	}

	public static void show(Context context, int resId, int duration) {
		if (context != null) {
			String text = context.getResources().getString(resId);
			TextView tView = getTextView(context);
			tView.setText(text);
			show(context, tView, duration);
		}

	}

	public static void show(Context context, String text, int duration) {
		if (context != null) {
			TextView tView = getTextView(context);
			tView.setText(text);
			show(context, tView, duration);
		}

	}

	/**
	 * Does nothing if no toast has been shown yet.
	 */
	public static void dismissToast() {
		if (toast != null) {
			toast.cancel();
		}
	}

	/**
	 * The string resource needs one format argument. The caller must pass a non-null context,
	 * because context is not checked here.
	 */
	public static String getToastStr(Context context, int str_id, String first) {
		String str = context.getResources().getString(str_id);
		return String.format(str, first);
	}

	/**
	 * 获得TextView
	 * 
	 * @param context
	 * @return
	 */
	private static TextView getTextView(Context context) {
		TextView tView = new TextView(context);
		tView.setTextColor(FONT_COLOR);
		// setBackgroundResource below replaces this background color, so the drawable is what
		// appears.
		tView.setBackgroundColor(FONT_BG_COLOR);
		tView.setBackgroundResource(BG_ID);
		tView.setTextSize(FONT_SIZE);
		return tView;
	}
	
	/**
	 * The Toast is created from the application context of the first context that arrives and is
	 * kept in a static field after that.
	 */
	private static void show(Context context, TextView textView, int duration) {
		if (toast == null) {
			toast = new Toast(context.getApplicationContext());
		}
		toast.setView(textView);
		// A duration of 0 gives LENGTH_SHORT. Any other value, including other constants, gives
		// LENGTH_LONG.
		toast.setDuration(duration == 0 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
		toast.show();
	}
}
