package com.zenlavex.smartpoint.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.PopupWindow;

import com.zenlavex.smartpoint.R;

/**
 * Dialog-style popups: focusable, so their buttons take touches and Back closes them.
 */
public class PopupWindowUtil {

	public static void initPopup(PopupWindow popup, Drawable background) {
		// On older Android versions, a popup without a background does not close on Back or on a
		// touch outside.
		popup.setBackgroundDrawable(background);
		popup.setFocusable(true);
		popup.setTouchable(true);
	}

	/** As above, on the dimmed background of the progress popups. */
	public static void initPopup(PopupWindow popup, Context context) {
		initPopup(popup, context.getResources().getDrawable(R.drawable.black_bg));
	}

	/** Closes the popup if there is one and it shows. */
	public static void disPopup(PopupWindow popup) {
		if (popup != null && popup.isShowing()) {
			popup.dismiss();
		}
	}

	/** Closes the popup on the handler's thread. */
	public static void dismiss(Handler handler, final PopupWindow popup) {
		// Without a handler, the popup closes at once on the calling thread.
		if (handler == null) {
			disPopup(popup);
			return;
		}
		// If the popup is already gone when this runs, disPopup does nothing.
		handler.post(new Runnable() {
			@Override
			public void run() {
				disPopup(popup);
			}
		});
	}
}
