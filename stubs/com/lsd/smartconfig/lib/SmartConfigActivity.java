package com.lsd.smartconfig.lib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for com.lsd.smartconfig.lib.SmartConfigActivity, the base screen of an outside
 * smart-config library that no registry serves. Own code, written from the app's callers
 * (activity.SmartConfigNew, Config, SmartConfigActivityDemo), not from the maker's.
 *
 * onCreate calls renderView, which sets the layout, binds connectBtn, ssidEt, pwdEt, showPwd,
 * deviceCountGroup and may set SMART_CONFIG_TIMEOUT and the TIP_* texts. The SSID field gets the
 * current Wi-Fi, showPwd shows the password, and connectBtn hands SSID and password to the outlets
 * waiting to be set up: off Wi-Fi onShowWifiNotConnectedMsg(); else onShowConfigDialog(), then the
 * settings go out every 500 ms until SMART_CONFIG_TIMEOUT while answers are collected. Single mode
 * (deviceCountMode 1; the first radio button of deviceCountGroup) ends at the first answer with
 * onSuccess(mac), or with onSingleConfigTimeout(); multiple mode (-1) reports
 * onSuccess(successAmount) at the timeout. Leaving the screen (onPause) stops it, with no callback.
 *
 * Wire format (plain UDP, UTF-8 text; the same for FirstTimeConfig's stand-in, and
 * standin.UnconfiguredOutlet answers it):
 *   settings "SETUP\n" + ssid + "\n" + password   to ADDRESS:PORT
 *   answer   "READY\n" + mac (12 hex digits)      from the outlet to the sender's address and port
 * ADDRESS is the system property smartpoint.smartconfig, else smartpoint.broadcast, else
 * 255.255.255.255.
 */
public abstract class SmartConfigActivity extends Activity {
	public static final int PORT = 10005;

	protected int SMART_CONFIG_TIMEOUT = 60000;
	protected String TIP_CONFIGURING_DEVICE = "Setting up...";
	protected String TIP_DEVICE_CONFIG_SUCCESS = "Set up";
	protected String TIP_WIFI_NOT_CONNECTED = "No Wi-Fi";
	protected Button connectBtn;
	protected TextView ssidEt;
	protected EditText pwdEt;
	protected CheckBox showPwd;
	protected RadioGroup deviceCountGroup;
	/** 1: one outlet, -1: several */
	protected int deviceCountMode = 1;

	private final Handler ui = new Handler(Looper.getMainLooper());
	private volatile DatagramSocket socket;
	private ProgressDialog dialog;

	protected abstract void renderView(Bundle savedInstanceState);

	protected abstract void onSuccess(ConfigStatus status);

	protected abstract void onSingleConfigTimeout();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		renderView(savedInstanceState);
		WifiInfo info = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
		String ssid = info == null ? null : info.getSSID();
		if (ssidEt != null && ssid != null && !ssid.equals("<unknown ssid>")) {
			ssidEt.setText(ssid.replaceAll("^\"|\"$", ""));
		}
		if (showPwd != null && pwdEt != null) {
			showPwd.setOnCheckedChangeListener((b, checked) -> showPassword(checked));
			showPassword(showPwd.isChecked());
		}
		if (connectBtn != null) {
			connectBtn.setOnClickListener(v -> start());
		}
	}

	private void showPassword(boolean show) {
		pwdEt.setTransformationMethod(show ? null : PasswordTransformationMethod.getInstance());
		pwdEt.setSelection(pwdEt.length());
	}

	private void start() {
		NetworkInfo net = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (net == null || !net.isConnected() || net.getType() != ConnectivityManager.TYPE_WIFI) {
			onShowWifiNotConnectedMsg();
			return;
		}
		if (deviceCountGroup != null && deviceCountGroup.getCheckedRadioButtonId() != -1) {
			deviceCountMode = deviceCountGroup.getChildAt(0).getId() == deviceCountGroup.getCheckedRadioButtonId() ? 1 : -1;
		}
		String ssid = ssidEt == null ? "" : ssidEt.getText().toString();
		String pwd = pwdEt == null ? "" : pwdEt.getText().toString();
		final byte[] settings = ("SETUP\n" + ssid + "\n" + pwd).getBytes(StandardCharsets.UTF_8);
		final int mode = deviceCountMode;
		final long end = System.currentTimeMillis() + SMART_CONFIG_TIMEOUT;
		stop();
		onShowConfigDialog();
		try {
			final DatagramSocket s = new DatagramSocket();
			socket = s;
			new Thread(() -> run(s, settings, mode, end), "smart config").start();
		} catch (IOException e) {
			finish(null, new LinkedHashSet<String>(), mode);
		}
	}

	private void run(DatagramSocket s, byte[] settings, int mode, long end) {
		Set<String> macs = new LinkedHashSet<>();
		try {
			InetAddress to = InetAddress.getByName(System.getProperty("smartpoint.smartconfig",
					System.getProperty("smartpoint.broadcast", "255.255.255.255")));
			s.setBroadcast(true);
			byte[] buf = new byte[256];
			long next = 0;
			while (mode != 1 || macs.isEmpty()) {
				long now = System.currentTimeMillis();
				if (now >= end) {
					break;
				}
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
				if (a.length == 2 && a[0].equals("READY") && macs.add(a[1])) {
					final String ip = p.getAddress().getHostAddress();
					ui.post(() -> {
						if (socket == s) {
							onShowDeviceConfigSuccessMsg(ip);
						}
					});
				}
			}
		} catch (IOException e) {
			// closed by stop(), or no route: ends as if nobody answered
		}
		s.close();
		finish(s, macs, mode);
	}

	private void finish(final DatagramSocket s, final Set<String> macs, final int mode) {
		ui.post(() -> {
			if (socket != s) {
				return;
			}
			socket = null;
			onDismissConfigDialog();
			ConfigStatus status = new ConfigStatus();
			status.mac = macs.isEmpty() ? null : macs.iterator().next();
			status.successAmount = macs.size();
			if (mode == 1 && macs.isEmpty()) {
				onSingleConfigTimeout();
			} else {
				onSuccess(status);
			}
		});
	}

	private void stop() {
		DatagramSocket s = socket;
		socket = null;
		if (s != null) {
			s.close();
		}
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		stop();
	}

	protected void onShowConfigDialog() {
		dialog = ProgressDialog.show(this, null, TIP_CONFIGURING_DEVICE, true);
	}

	protected void onDismissConfigDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	protected void onShowDeviceConfigSuccessMsg(String deviceIpAddress) {
		Toast.makeText(this, TIP_DEVICE_CONFIG_SUCCESS + " " + deviceIpAddress, Toast.LENGTH_SHORT).show();
	}

	protected void onShowWifiNotConnectedMsg() {
		Toast.makeText(this, TIP_WIFI_NOT_CONNECTED, Toast.LENGTH_LONG).show();
	}
}
