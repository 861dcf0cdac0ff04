package com.integrity_project.smartconfiglib;

import com.integrity_project.smartconfiglib.FirstTimeConfigListener.FtcEvent;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for com.integrity_project.smartconfiglib.FirstTimeConfig of an outside smart-config
 * library that no registry serves. Own code, written from the app's callers (activity.Config,
 * SmartConfig, SmartConfigNew), not from the maker's.
 *
 * transmitSettings() sends the Wi-Fi settings every 500 ms until stopTransmitting(), for at most
 * TIMEOUT ms, and reports FTC_SUCCESS for each outlet that answers, FTC_TIMEOUT when none answered
 * in that time, FTC_ERROR when sending fails. The encryption key, gateway ip and device name the
 * callers pass are not used (the app passes no key).
 *
 * Wire format (plain UDP, UTF-8 text; the same as com.lsd.smartconfig.lib.SmartConfigActivity's
 * stand-in, and standin.UnconfiguredOutlet answers it):
 *   settings "SETUP\n" + ssid + "\n" + key      to ADDRESS:PORT
 *   answer   "READY\n" + mac (12 hex digits)    from the outlet to the sender's address and port
 * ADDRESS is the system property smartpoint.smartconfig, else smartpoint.broadcast, else
 * 255.255.255.255.
 */
public class FirstTimeConfig {
	public static final int PORT = 10005;
	public static final long TIMEOUT = 60000;

	private final FirstTimeConfigListener listener;
	private final byte[] settings;
	private volatile DatagramSocket socket;

	public FirstTimeConfig(FirstTimeConfigListener listener, String key, byte[] encryptionKey, String ip,
			String ssid, String deviceName) throws Exception {
		this.listener = listener;
		this.settings = ("SETUP\n" + ssid + "\n" + (key == null ? "" : key)).getBytes(StandardCharsets.UTF_8);
	}

	public void transmitSettings() throws Exception {
		stopTransmitting();
		final DatagramSocket s = new DatagramSocket();
		s.setBroadcast(true);
		socket = s;
		new Thread(() -> run(s), "first time config").start();
	}

	public void stopTransmitting() throws Exception {
		DatagramSocket s = socket;
		socket = null;
		if (s != null) {
			s.close();
		}
	}

	private void run(DatagramSocket s) {
		Set<String> macs = new HashSet<>();
		long end = System.currentTimeMillis() + TIMEOUT;
		try {
			InetAddress to = InetAddress.getByName(System.getProperty("smartpoint.smartconfig",
					System.getProperty("smartpoint.broadcast", "255.255.255.255")));
			byte[] buf = new byte[256];
			long next = 0;
			for (long now = System.currentTimeMillis(); now < end; now = System.currentTimeMillis()) {
				if (now >= next) {
					s.send(new DatagramPacket(settings, settings.length, to, PORT));
					next = now + 500;
				}
				s.setSoTimeout((int) Math.max(1, Math.min(next, end) - now));
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				try {
					s.receive(p);
				} catch (SocketTimeoutException e) {
					continue;
				}
				String[] a = new String(buf, 0, p.getLength(), StandardCharsets.UTF_8).split("\n");
				if (a.length == 2 && a[0].equals("READY") && macs.add(a[1]) && socket == s) {
					listener.onFirstTimeConfigEvent(FtcEvent.FTC_SUCCESS, null);
				}
			}
			if (macs.isEmpty() && socket == s) {
				listener.onFirstTimeConfigEvent(FtcEvent.FTC_TIMEOUT, null);
			}
		} catch (IOException e) {
			if (socket == s) {
				listener.onFirstTimeConfigEvent(FtcEvent.FTC_ERROR, e);
			}
		}
		s.close();
	}
}
