package com.integrity_project.smartconfiglib;

/**
 * Stand-in for com.integrity_project.smartconfiglib.FirstTimeConfigListener of an outside
 * smart-config library that no registry serves (own code, written from the app's callers): receives
 * the events of a FirstTimeConfig.
 */
public interface FirstTimeConfigListener {
	enum FtcEvent {
		/** an outlet took the settings (once per outlet) */
		FTC_SUCCESS,
		/** sending failed; error says why */
		FTC_ERROR,
		/** no outlet answered in time */
		FTC_TIMEOUT
	}

	/** Called on the sending thread; error is null except for FTC_ERROR. */
	void onFirstTimeConfigEvent(FtcEvent event, Exception error);
}
