package com.zenlavex.smartpoint.ap.util;

/**
 * Settings of the hotspot (AP) mode setup.
 */
public class Constants {
	/** The outlet's own hotspot name; LoadActivity sets it from R.string.default_ssid at start-up. */
	public static String DEFAULT_SSID;
	/** UDP port on which an outlet in hotspot mode takes the AT commands of WifiActivity. */
	public static final int PORT = 10002;
}
