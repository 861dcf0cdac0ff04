package com.zenlavex.smartpoint.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Network state, and the phone's Wi-Fi as SmartConfig needs it.
 */
public class WifiUtil {
	private WifiManager wifiManager;

	public WifiUtil(Context context) {
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * @return -1 无网络，1 wifi，2 其它网络
	 */
	public static int checkNet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No ConnectivityManager counts as no network.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return -1;
		}
		// Any connected network that is not Wi-Fi, mobile data for one, gives 2.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}

	public static String getWiFiPassword(Context context) {
		// Stored in the "wiwo" preferences, the file the first-run guide flag also lives in; ""
		// until a password is saved.
		return context.getSharedPreferences("wiwo", Context.MODE_PRIVATE).getString("wifiPassword", "");
	}

	public static void saveWiFiPassword(Context context, String password) {
		// commit writes synchronously, so a read right after sees the new password.
		context.getSharedPreferences("wiwo", Context.MODE_PRIVATE).edit().putString("wifiPassword", password).commit();
	}

	/** SSID of the Wi-Fi the phone is on, without quotes; null when there is none. */
	public String getCurrentSSID() {
		WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
		String ssid = info == null ? null : info.getSSID();
		if (ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID)) {
			return null;
		}
		// Android reports a readable SSID wrapped in quotes. The length check keeps a lone quote
		// from being cut to an invalid range.
		if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	/** Gateway of the current Wi-Fi as a dotted quad. */
	public String getGatewayIpAddress() {
		int ip = wifiManager.getDhcpInfo().gateway;
		// DhcpInfo holds the address low byte first: 0x0101A8C0 reads as 192.168.1.1.
		return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
	}
}
