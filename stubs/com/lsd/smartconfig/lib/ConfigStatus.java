package com.lsd.smartconfig.lib;

/**
 * Stand-in for com.lsd.smartconfig.lib.ConfigStatus of an outside smart-config library that no
 * registry serves (own code, written from the app's callers): the result that
 * SmartConfigActivity.onSuccess reports.
 */
public class ConfigStatus {
	/** mac of the outlet that answered first (12 hex digits), null if none did */
	public String mac;
	/** number of different outlets that answered (multiple mode) */
	public int successAmount;
}
