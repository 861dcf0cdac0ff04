package com.zenlavex.smartpoint.applicaion;

import android.content.Context;
import android.util.Log;

import com.zenlavex.smartpoint.utils.LogUtil;

/**
 * The default uncaught-exception handler of the app: logs the failure, then hands it on to the
 * handler that was installed before, so a crash still ends the process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "CrashHandler";
	/**
	 * Created eagerly; getInstance always returns this one.
	 */
	private static final CrashHandler INSTANCE = new CrashHandler();
	private Thread.UncaughtExceptionHandler defaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public void setCustomCrashHanler(Context context) {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Installing twice must not make this handler its own predecessor.
		if (current != this) {
			// Null when no handler was installed before.
			defaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		LogUtil.e(TAG, "uncaughtException()-thread=" + thread.getName() + "\n" + Log.getStackTraceString(ex));
		// With no earlier handler, the failure is only logged.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
